/*
 * run reads every file in dir as a serialized Schedule and adds it to schedules. It then sets the
 * schedule's next run from its first rule through do_schedule_time, which hands a runnable
 * schedule to a new ScheduleTask along with this thread. saveSchedule writes a schedule back under
 * its uid. addScheduleTaskRecord records a run and saves. getPruneSchedules picks a group's
 * schedules with prune rules from the same list.
 */
package ndmpd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;

import ndmp.data.BackupTask;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import ndmp.data.ScheduleTask;

import org.apache.log4j.Logger;

/**
 * Loads the schedules saved in its folder, one file per schedule named by its uid, and keeps each
 * on the timer.
 */
public class ScheduleThread extends Thread {

	static Logger log = Logger.getLogger("ndmp_log");

	public static final String TYPE_DUMP = "dump";

	public static final String TYPE_ZIP = "zip";

	public static final String TYPE_CREATEBAT = "CREATEBAT";

	public static final String TYPE_STARTSYNC = "STARTSYNC";

	public static final String TYPE_STARTSPLIT = "STARTSPLIT";

	public static final String TYPE_VOLCOPY = "VOLCOPY";

	public static final String TYPE_STARTSYNCA = "STARTSYNCA";

	public static final String TYPE_STARTSYNCASNAP = "STARTSYNCASNAP";

	public Timer timer = new Timer();

	public NdmpServer server;

	public File dir;

	public ArrayList schedules = new ArrayList();

	public ScheduleThread(NdmpServer server, String dir) {
		this.server = server;
		this.dir = new File(dir);
	}

	public void run() {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is missing or unreadable, and the loop then loads nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				// A file that fails to open or deserialize is logged and skipped; the rest still
				// load.
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[i]));
				Schedule sche = (Schedule) in.readObject();
				in.close();
				schedules.add(sche);
				log.debug("Schedule loaded:" + sche + " from:" + files[i]);
				do_schedule_time(sche, Calendar.getInstance(), true);
			} catch (Exception e) {
				log.debug("Schedule load failed:" + files[i], e);
			}
		}
	}

	/**
	 * Sets next_time to the first time after now that the schedule's timing rule gives, and puts
	 * the schedule on the timer when reschedule is true; with no such time the schedule finishes.
	 */
	public void do_schedule_time(Schedule sche, Calendar now, boolean reschedule) {
		if (sche.status == Schedule.STS_DISABLE)
			return;
		// Only the first rule times the schedule; for any type but 1, a start_time at or before
		// now finishes it.
		Rule rule = (Rule) sche.rules.get(0);
		long t = now.getTimeInMillis();
		long next = rule.start_time;
		if (next <= t && rule.type == 1) {
			// every_time is in seconds, and 1000L keeps the product in long arithmetic; it must be
			// positive, as 0 would divide by zero.
			long period = rule.every_time * 1000L;
			// Skips whole periods to the first one strictly after now: start t-25000 with period
			// 10000 gives (25000/10000+1)*10000 = 30000, so next is t+5000; a start exactly at now
			// gives now+period.
			next += ((t - next) / period + 1) * period;
		}
		if (next <= t) {
			sche.status = Schedule.STS_FINISH;
			log.debug("Schedule FINISH:" + sche);
			return;
		}
		// Set even when reschedule is false, so a caller can compute the time without queuing a
		// run.
		sche.next_time = next;
		if (reschedule) {
			sche.status = Schedule.STS_SCHEDULING;
			new ScheduleTask(this, sche);
			log.debug("Schedule next:" + sche + " on:" + Rule.FORMAT_TIME2.format(new Date(next)));
		}
	}

	public void saveSchedule(Schedule sche) {
		try {
			// mkdirs lets the first save create the folder; an existing file for the uid is
			// overwritten, and failures are only logged.
			dir.mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, Long.toString(sche.uid))));
			out.writeObject(sche);
			out.close();
		} catch (Exception e) {
			log.debug("Schedule save failed:" + sche, e);
		}
	}

	public boolean containSchedule(Schedule sche) {
		return schedules.contains(sche);
	}

	/**
	 * The schedules of the group that hold a prune rule (type 3 or 4).
	 */
	public ArrayList getPruneSchedules(long group) {
		ArrayList result = new ArrayList();
		Iterator i = schedules.iterator();
		while (i.hasNext()) {
			Schedule sche = (Schedule) i.next();
			Iterator j = sche.rules.iterator();
			// The group test sits in the loop condition, so schedules of other groups never scan
			// their rules; break adds a schedule once even with several prune rules.
			while (sche.group == group && j.hasNext()) {
				int type = ((Rule) j.next()).type;
				if (type == 3 || type == 4) {
					result.add(sche);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Records a finished backup: its planned time and the task's name.
	 */
	public void addScheduleTaskRecord(Schedule sche, BackupTask task) {
		// Uses last_time, the planned time of the run, not the moment of recording; saving then
		// rewrites the whole schedule in dir.
		sche.tasks.add(Rule.FORMAT_TIME2.format(new Date(sche.last_time)) + " " + task.name);
		saveSchedule(sche);
	}
}
