package ndmpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import ndmp.data.AuthData;
import ndmp.data.Rule;
import ndmp.data.Schedule;
import ndmp.data.ScheduleTask;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduleThreadTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static Schedule schedule(String bu_type, String pwd, Rule[] rules) {
		return new Schedule(new ArrayList(Arrays.asList(rules)), "127.0.0.1", "127.0.0.1", "tape0", bu_type, null,
				new AuthData("admin", pwd), new AuthData("admin", pwd), true);
	}

	/**
	 * Runs the schedule once through ScheduleTask on the thread's timer and waits for its work.
	 */
	public static void runOnce(ScheduleThread st, Schedule sche) throws Exception {
		// Makes the schedule due now before the ScheduleTask is built from it.
		sche.next_time = System.currentTimeMillis();
		ScheduleTask task = new ScheduleTask(st, sche);
		// Polls every 10 ms until the task has a workThread, then joins it; a run that never
		// starts keeps this loop waiting.
		while (task.workThread == null)
			Thread.sleep(10);
		task.workThread.join();
	}

	@Test
	public void startRunsSavedSchedulesOnTime() throws Exception {
		System.setProperty("autoraid.dir", tmp.newFolder().getPath());
		long now = System.currentTimeMillis();
		// Its start was a minute ago and type 0 has no later time, so loading finishes it.
		Schedule once = schedule("dump", "x", new Rule[] { new Rule("once", 0, now - 60000, 0) });
		Schedule repeating = schedule("CREATEBAT", "ab", new Rule[] { new Rule("every1s", 1, now, 1) });
		ScheduleThread st = new ScheduleThread(new NdmpServer(), tmp.newFolder().getPath());
		st.saveSchedule(once);
		st.saveSchedule(repeating);

		st.start();
		// Loaded just after now, the every-second rule is planned at now + 1000, + 2000 and +
		// 3000, all inside 3.5 s, hence count ≥ 2 and last_time ≥ now + 2000.
		Thread.sleep(3500);
		st.timer.cancel();
		// The list holds deserialized copies, which indexOf matches to the originals through
		// Schedule.equals.
		Schedule loaded_once = (Schedule) st.schedules.get(st.schedules.indexOf(once));
		Schedule loaded_repeating = (Schedule) st.schedules.get(st.schedules.indexOf(repeating));
		assertEquals(Schedule.STS_FINISH, loaded_once.status);
		// the snapshot set is missing, so each run fails and the schedule still runs again
		assertTrue(loaded_repeating.count >= 2);
		assertTrue(loaded_repeating.last_time >= now + 2000);
	}

	@Test
	public void timingRules() {
		ScheduleThread st = new ScheduleThread(null, tmp.getRoot().getPath());
		Calendar now = Calendar.getInstance();
		long t = now.getTimeInMillis();

		Schedule future = schedule("dump", "x", new Rule[] { new Rule("once", 0, t + 5000, 0) });
		// With reschedule false only next_time or status change, and the null server is never
		// used.
		st.do_schedule_time(future, now, false);
		assertEquals(t + 5000, future.next_time);

		Schedule past = schedule("dump", "x", new Rule[] { new Rule("once", 0, t - 5000, 0) });
		st.do_schedule_time(past, now, false);
		assertEquals(Schedule.STS_FINISH, past.status);

		Schedule repeating = schedule("dump", "x", new Rule[] { new Rule("every10s", 1, t - 25000, 10) });
		st.do_schedule_time(repeating, now, false);
		// For t - 25000 with a 10 s period: (25000/10000 + 1) × 10000 = 30000, so t + 5000.
		assertEquals(t + 5000, repeating.next_time);

		Schedule disabled = schedule("dump", "x", new Rule[] { new Rule("every10s", 1, t - 25000, 10) });
		disabled.status = Schedule.STS_DISABLE;
		st.do_schedule_time(disabled, now, false);
		assertEquals(Schedule.STS_DISABLE, disabled.status);
		assertEquals(0, disabled.next_time);
	}

	@Test
	public void pruneSchedulesOfGroup() {
		ScheduleThread st = new ScheduleThread(null, tmp.getRoot().getPath());
		Rule timing = new Rule("once", 0, 0, 0);
		Schedule keep = schedule("CREATEBAT", "ab", new Rule[] { timing, new Rule("keep", 3, 0, 2) });
		Schedule no_prune = schedule("CREATEBAT", "ab", new Rule[] { timing });
		Schedule other_group = schedule("CREATEBAT", "ab", new Rule[] { timing, new Rule("age", 4, 0, 60) });
		keep.group = no_prune.group = 5;
		other_group.group = 6;
		st.schedules.addAll(Arrays.asList(new Schedule[] { keep, no_prune, other_group }));
		// Only keep is in group 5 with a prune rule: no_prune has just its timing rule, and
		// other_group is in group 6.
		assertEquals(Arrays.asList(new Schedule[] { keep }), st.getPruneSchedules(5));
	}
}
