/*
 * Runs one timed occurrence of a Schedule: the constructor puts the task on the schedule thread's
 * timer at next_time, and run marks the schedule working and starts a worker thread that picks a
 * dump, snapshot or mirror path by substrings of bu_type. Each of the three paths sets last_time
 * and then calls do_schedule_time to set up the next run. The snapshot and mirror paths also save
 * the schedule if the thread still holds it. They can also prune older BAT entries by the count
 * and age rules of the group's enabled schedules.
 */
package ndmp.data;

import autoraidclass.Device;
import autoraidclass.dataService.BAT;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimerTask;

import ndmpd.ScheduleThread;
import ndmpd.SnapshotHandle;

import org.apache.log4j.Logger;

import tool.Tool;

public class ScheduleTask extends TimerTask {

	static Logger log = Logger.getLogger("ndmp_log");

	public Schedule sche;
	
	ScheduleThread scheduleThread;
	
	public SnapshotHandle snapshotH;
	
	public Thread workThread;
	
	

	/**
	 * Registers itself on the timer at once, so a schedule's next_time must be set before this
	 * constructor runs.
	 */
	public ScheduleTask(ScheduleThread scheduleThread, Schedule schedule) {
		super();
		this.sche = schedule;
		this.scheduleThread = scheduleThread;
		this.scheduleThread.timer.schedule(this, new Date(sche.next_time));
		
	}
	
	public void doTask() {

		// The tape rewind flag is passed only on the first run; once count is above zero the
		// backup never rewinds.
		BackupTask task = new BackupTask("BackupSchedule_"+Long.toHexString(sche.uid),
				sche.bu_type,sche.bu_envs, sche.sourceIP, sche.targetIP, sche.targetTape,
				sche.sourceAuth, sche.targetAuth, sche.uid,(sche.count>0)?false:sche.rewindTape);
		try{
			sche.last_time = scheduledExecutionTime(); //record before backup task run
			//task starts here
			task.doTask();
			log.debug("My Schedule Task FINISH:" + sche + " on:"
					+ Rule.FORMAT_TIME2.format(Calendar.getInstance().getTime()));
			// count and the task record change only when the backup returns without an exception.
			sche.count++;
			this.scheduleThread.addScheduleTaskRecord(sche, task);
		}catch(Exception e){
			log.debug("My Schedule Task Error:" + sche,e);
		}
		// Outside the try, so the next occurrence is set up whether the backup succeeded or
		// failed.
		scheduleThread.do_schedule_time(sche, Calendar.getInstance(),true);
	}
	
	/**
	 * Linear search returning the first BAT whose uid matches, or null when none does or the list
	 * is empty.
	 */
	BAT getBATByUID(ArrayList bats, long BATUID){
		Iterator i = bats.iterator();
		while(i.hasNext()){
			BAT bat = (BAT)i.next();
			if(bat.getBATUid() == BATUID)
				return bat;
		}
		return null;
	}
	
	//schedule snapshot
	public void doTask_snapshot() {
		snapshotH = new SnapshotHandle(scheduleThread.server);
		String snapshot_str = "agent_"+sche.targetAuth.id+"_"+sche.targetAuth.pwd;
		// Unlike doTask, count goes up before the attempt, so failed snapshots are counted too.
		sche.count++;
		try{
			sche.last_time = scheduledExecutionTime(); //record before backup task run
			//task starts here
			snapshotH.makeSnapshot2(snapshot_str,sche);
			
		}catch(Exception e){
			log.debug("My Schedule Task Error:" + sche,e);
		}
		
		
		ArrayList prune_sches = scheduleThread.getPruneSchedules(sche.group);		
		// One prune list per snapshot set made by makeSnapshot2; each set is pruned and closed on
		// its own.
		ArrayList[] prune_bat_datas = new ArrayList[snapshotH.snap_bas_id.length]; 
		for(int xx=0; xx<snapshotH.snap_bas_id.length;xx++){
			try{
				prune_bat_datas[xx] = new ArrayList();
				
				//build the current list
				ArrayList tmpTasks = new ArrayList(snapshotH.schedules[xx].tasks);
				//try to prune snapshot
				Iterator iii = prune_sches.iterator();
				while(iii.hasNext()){
					Schedule prune_sche = (Schedule)iii.next();
					// Disabled schedules in the group add no prune rules.
					if(prune_sche.status == Schedule.STS_DISABLE)
						continue;
					
					Iterator i = prune_sche.rules.iterator();
					while(i.hasNext()){
						Rule rule = (Rule)i.next();
						if(rule.type == 3){
							// Count rule: tmpTasks is ordered oldest first, so removing from index
							// 0 keeps the newest every_time entries; e.g. 7 entries with
							// every_time 5 gives prune_c 2. A zero or negative prune_c prunes
							// nothing. tmpTasks is shared by all rules of the group, so later
							// rules see what earlier ones removed.
							int prune_c = tmpTasks.size() - rule.every_time;
							log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+" prune_sches tasks:"+tmpTasks   +", tmpTasks.size():"+tmpTasks.size()+", rule.every_time:"+rule.every_time+",prune_c:"+prune_c);
							for ( int c = 0; c < prune_c ; c++){
								long batid  = Long.parseLong(tmpTasks.remove(0).toString());
								// Reaching the BAT just made ends the loop, so the new snapshot is
								// never pruned.
								if(batid == snapshotH.snap_bat_id[xx])
									break;
								try{
									prune_bat_datas[xx].add(snapshotH.device.getBATData_raw(snapshotH.snap_sas_id[xx], snapshotH.snap_bas_id[xx], batid));
								}catch(Exception e){
									log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", failed getBATData_raw:"+Long.toHexString(batid),e);
								}
								
							}
						}else if(rule.type == 4){
							//now keep days less than rule.every_time
							int basetime = Tool.getInt(snapshotH.snap_bat_data[xx],40, 4);
							// Age rule: compares the 4-byte value at offset 40 of each BAT with
							// that of the new BAT.
							Iterator j = tmpTasks.iterator();
							while(j.hasNext()){
								long batuid = Long.parseLong(j.next().toString());
								if(batuid == snapshotH.snap_bat_id[xx])
									continue;
								byte[] bat_data = null;
								try {
									bat_data = snapshotH.device.getBATData_raw(snapshotH.snap_sas_id[xx], snapshotH.snap_bas_id[xx], batuid);
								}catch(Exception e){
									log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", failed getBATData_raw:"+Long.toHexString(batuid),e);
								}
								// An entry whose data cannot be read is dropped from the working
								// list without being pruned.
								if(bat_data == null){
									j.remove();
									continue;
								}
								int batub_time = Tool.getInt(bat_data,40, 4);
								// The limit is inclusive: with basetime 100 and every_time 7, a
								// BAT at 93 is pruned while one at 94 is kept.
								if((basetime - batub_time) >= rule.every_time){
									prune_bat_datas[xx].add(bat_data);
									j.remove();
								}
							}
						}
					}
				}
				
				log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", prune_bat_datas:"+prune_bat_datas[xx].size());
				snapshotH.snapshot_close(prune_bat_datas[xx],xx);
			}catch(Exception e){
				// A failure on one set is reported as an event and logged, and the loop goes on to
				// the next set.
				try {
					long idx = scheduleThread.server.evtMgr.issueEvent(3 ,"Schedule Name:"+((Rule)sche.rules.get(0)).name+" SS ID:"+Long.toHexString(snapshotH.snap_bas_id[xx])+" Prune Exception:"+ e.getMessage());
					scheduleThread.server.issueNewEvent(idx);				
				}catch(Exception ex){ }
				  
				log.debug("My Schedule Task Error:" + sche,e);	
			}
			
		}
		try{
			// The device is closed after all sets, even when some failed; close errors are
			// ignored.
			snapshotH.device.forceClose();
		}catch(Exception e){}
		
		
		log.debug("My Schedule Task FINISH:" + sche + " on:"
				+ Rule.FORMAT_TIME2.format(Calendar.getInstance().getTime()));
		scheduleThread.do_schedule_time(sche, Calendar.getInstance(),true);
		// The schedule is saved only if the schedule thread still holds it, so a schedule removed
		// while running is not written back.
		if(this.scheduleThread.containSchedule(sche))
			this.scheduleThread.saveSchedule(sche);
	}
	
	
	//schedule mirror
		public void doTask_mirror() {
			snapshotH = new SnapshotHandle(scheduleThread.server);
			String snapshot_str = "agent_"+sche.targetAuth.id+"_"+sche.targetAuth.pwd;
			sche.count++;
			try{
				sche.last_time = scheduledExecutionTime(); //record before backup task run
				//task starts here
				snapshotH.makeMirror(snapshot_str,sche);
				
			}catch(Exception e){
				log.debug("My Schedule Task Error:" + sche,e);
			}
			
			// Only the async-snapshot mirror type prunes; the other mirror types just run
			// makeMirror and close.
			if(sche.bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)){
				ArrayList prune_sches = scheduleThread.getPruneSchedules(sche.group);
				ArrayList[] prune_bat_datas = new ArrayList[2]; 
				ArrayList tmpTasks = new ArrayList();
				for(int xx=0; xx<2;xx++){
					
					Device selDevice = snapshotH.device;
					// Side 0 uses the local device and side 1 the remote one, falling back to the
					// local device when there is no remote.
					if(xx==1 && snapshotH.rDevice != null)
						selDevice = snapshotH.rDevice;
					
					//build the current list
					//get only batids for LOCAL or REMOTE
					tmpTasks.clear();
					Iterator sss = snapshotH.schedules[0].tasks.iterator();
					while(sss.hasNext()){
						String batidstr = sss.next().toString();
						// Task entries are strings of the form side:batid, and only those
						// containing this side's prefix are kept for pruning.
						if(batidstr.indexOf(xx+":")>=0){
							tmpTasks.add(batidstr);
						}
					}
					prune_bat_datas[xx] = new ArrayList();
					try{
						//try to prune snapshot
						Iterator iii = prune_sches.iterator();
						while(iii.hasNext()){
							Schedule prune_sche = (Schedule)iii.next();
							if(prune_sche.status == Schedule.STS_DISABLE)
								continue;
							Iterator i = prune_sche.rules.iterator();
							while(i.hasNext()){
								Rule rule = (Rule)i.next();
								if(rule.type == 3){
									int prune_c = tmpTasks.size() - rule.every_time;
									log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+" prune_sches tasks:"+tmpTasks   +", tmpTasks.size():"+tmpTasks.size()+", rule.every_time:"+rule.every_time+",prune_c:"+prune_c);
									for ( int c = 0; c < prune_c ; c++){
										// The BAT id is the part after the colon, e.g. "1:42"
										// gives 42.
										long batid  = Long.parseLong(tmpTasks.remove(0).toString().split("[:]")[1]);
										if(batid == snapshotH.snap_bat_id[xx])
											break;
										try{
											prune_bat_datas[xx].add(selDevice.getBATData_raw(snapshotH.snap_sas_id[xx], snapshotH.snap_bas_id[xx], batid));
										}catch(Exception e){
											log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", failed getBATData_raw:"+Long.toHexString(batid),e);
										}
										
									}
								}else if(rule.type == 4){
									//now keep days less than rule.every_time
									int basetime = Tool.getInt(snapshotH.snap_bat_data[xx],40, 4);
									Iterator j = tmpTasks.iterator();
									while(j.hasNext()){
										long batuid = Long.parseLong(j.next().toString().split("[:]")[1]);
										if(batuid == snapshotH.snap_bat_id[xx])
											continue;
										byte[] bat_data = null;
										try {
											bat_data = selDevice.getBATData_raw(snapshotH.snap_sas_id[xx], snapshotH.snap_bas_id[xx], batuid);
										}catch(Exception e){
											log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", failed getBATData_raw:"+Long.toHexString(batuid),e);
										}
										if(bat_data == null){
											j.remove();
											continue;
										}
										int batub_time = Tool.getInt(bat_data,40, 4);
										if((basetime - batub_time) >= rule.every_time){
											prune_bat_datas[xx].add(bat_data);
											j.remove();
										}
									}
								}
							}
						}
						
						log.debug("Schedule Name:"+((Rule)sche.rules.get(0)).name+" Snapshot Set:0x"+Long.toHexString(snapshotH.snap_bas_id[xx])+", prune_bat_datas:"+prune_bat_datas[xx].size());
						// Each side is closed with its own prune list, side 0 before side 1.
						snapshotH.async_snapshot_close(prune_bat_datas[xx],xx);
					}catch(Exception e){
						try {
							long idx = scheduleThread.server.evtMgr.issueEvent(3 ,"Schedule Name:"+((Rule)sche.rules.get(0)).name+" SS ID:"+Long.toHexString(snapshotH.snap_bas_id[xx])+" Prune Exception:"+ e.getMessage());
							scheduleThread.server.issueNewEvent(idx);				
						}catch(Exception ex){ }
						
						log.debug("My Schedule Task Error:" + sche,e);					
					}
			
				}
						
			}
			
			try{
				snapshotH.device.forceClose();
				// The remote device is closed only when there is one.
				if(snapshotH.rDevice != null)
					snapshotH.rDevice.forceClose();
			}catch(Exception e){}
			
			log.debug("My Schedule Task FINISH:" + sche + " on:"
					+ Rule.FORMAT_TIME2.format(Calendar.getInstance().getTime()));
			scheduleThread.do_schedule_time(sche, Calendar.getInstance(),true);
			if(this.scheduleThread.containSchedule(sche))
				this.scheduleThread.saveSchedule(sche);
		}




	public void run() {
		// the work runs on its own thread so the timer thread is not held up
		log.debug("My Schedule Task START:" + sche + " on:"
				+ Rule.FORMAT_TIME2.format(new Date(this.scheduledExecutionTime() )));
		// Marked working on the timer thread before the worker starts.
		this.sche.status = Schedule.STS_WORKING;
		workThread = new Thread(){
			public void run(){
				try{
					// Checks run in order, so a bu_type matching several substrings takes the
					// first matching path; one matching none runs nothing but still issues the
					// update below.
					if((sche.bu_type.indexOf(ScheduleThread.TYPE_DUMP)>=0) || (sche.bu_type.indexOf(ScheduleThread.TYPE_ZIP)>=0)) //it is based on dump command
						doTask();
					else if( sche.bu_type.indexOf(ScheduleThread.TYPE_CREATEBAT)>=0) //do snapshot
						doTask_snapshot(); 
					else if( (sche.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNC)>=0) ||  (sche.bu_type.indexOf(ScheduleThread.TYPE_STARTSPLIT)>=0)  ||  (sche.bu_type.indexOf(ScheduleThread.TYPE_VOLCOPY)>=0) || (sche.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCA)>=0) ||  (sche.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCASNAP)>=0) )
						doTask_mirror();

					// Reached only when the chosen path returns without an exception.
					scheduleThread.server.issueSchduleUpdate(sche);
				}catch(Exception e){
					log.debug("",e);
				}
			}
		};
		workThread.start();
	
	}

}
