/*
 * main starts one ScheduleThread on the folder named by its first argument. The server logs
 * events, looked up by their EventManager index, and schedule updates with status, count and last
 * and next times.
 */
package ndmpd;

import java.util.Date;

import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.apache.log4j.Logger;

/**
 * The daemon: runs the schedules saved in the folder given as its argument.
 */
public class NdmpServer {

	static Logger log = Logger.getLogger("ndmp_log");

	public EventManager evtMgr = new EventManager();

	public void issueNewEvent(long idx) {
		// idx must come from evtMgr.issueEvent; other values throw IndexOutOfBoundsException.
		log.debug("Event " + idx + " " + evtMgr.events.get((int) idx));
	}

	public void issueSchduleUpdate(Schedule sche) {
		log.debug("Schedule Update:" + sche + " status:" + sche.status + " count:" + sche.count + " last:"
				+ Rule.FORMAT_TIME2.format(new Date(sche.last_time)) + " next:"
				+ Rule.FORMAT_TIME2.format(new Date(sche.next_time)));
	}

	public static void main(String[] args) {
		new ScheduleThread(new NdmpServer(), args[0]).start();
	}
}
