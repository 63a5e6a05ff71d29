/*
 * Holds one recurring job's settings: the timing rules, source and target hosts, tape, backup type
 * with its environment values, credentials for both ends, and run state. Identity rests only on
 * the uid drawn in the constructor, so equals and hashCode treat two schedules with the same uid
 * as one, whatever their other fields.
 */
package ndmp.data;

import java.io.Serializable;
import java.util.ArrayList;

import xdr.Data;

public class Schedule implements Serializable {
	public static final int STS_FINISH = 0;

	public static final int STS_SCHEDULING = 1;
	
	public static final int STS_WORKING = 2;

	public static final int STS_ERROR = 3;
	
	public static final int STS_DISABLE = 4;
	
	public ArrayList rules = new ArrayList();

	public String sourceIP;

	public String targetIP;

	public String targetTape;

	public String bu_type;
	
	public Data.ndmp_pval[] bu_envs;

	public AuthData sourceAuth;

	public AuthData targetAuth;
	
	public ArrayList tasks = new ArrayList();
	
	public long uid;	//random ID for task
	
	/**
	 * Starts at -1; ScheduleTask passes it to getPruneSchedules to find the schedules whose prune
	 * rules apply to this one.
	 */
	public long group = -1;
	
	public boolean rewindTape = false;
	
	public int status = STS_FINISH;
	
	public int count = 0;

	public long last_time = 0;	//work record
	
	public long next_time = 0;	//work record

	public Schedule(ArrayList rules, String sourceIP, String targetIP,
			String targetTape, String bu_type, Data.ndmp_pval[] bu_envs, AuthData sourceAuth, AuthData targetAuth,
			boolean rewindTape) {
		// Copies the given rules into this schedule's own list, so later adds or removes on the
		// caller's list are not seen here.
		this.rules.addAll(rules);
		this.sourceIP = sourceIP;
		this.targetIP = targetIP;
		this.targetTape = targetTape;
		this.bu_type = bu_type;
		this.bu_envs = bu_envs;
		this.sourceAuth = sourceAuth;
		this.targetAuth = targetAuth;
		// Scales Math.random() over the positive long range, so the uid falls from 0 up to
		// Long.MAX_VALUE.
		this.uid = (long)(Math.random() * Long.MAX_VALUE);
		this.rewindTape = rewindTape;
		// A new schedule starts as scheduling, not the field's STS_FINISH default.
		this.status = Schedule.STS_SCHEDULING;
		
	}

	public String toString() {
		if (bu_type.indexOf("BAT") >= 0){
				return "Schedule Snapshot Task: Target IP=" + targetIP + " bu_type:" + bu_type +" BAS UID:"+targetAuth.pwd;
		}else if (bu_type.indexOf("SYNC")>=0 || bu_type.indexOf("SPLIT")>=0)
			return "Schedule Mirror Task: Target IP=" + targetIP + " bu_type:" + bu_type  +" SMP UID:"+targetAuth.pwd;
		else
			return "Schedule Backup Task: Target IP=" + targetIP + " bu_type:" + bu_type;
	}
	

	public boolean equals(Object obj) {
		if (obj instanceof Schedule) {
			if (((Schedule) obj).uid == this.uid) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public int hashCode() {
		return new Long(uid).hashCode();
	}
	
}
