/*
 * Runs snapshot and mirror schedules of group 7 through ScheduleThreadTest.runOnce against device
 * folders under a temporary autoraid.dir. It then checks which BAT files remain in a set folder
 * and which ids remain in the schedule's tasks after pruning.
 */
package ndmpd;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SnapshotHandleTest {

	@org.junit.Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ScheduleThread st;

	@Before
	public void setUp() throws Exception {
		System.setProperty("autoraid.dir", tmp.getRoot().getPath());
		st = new ScheduleThread(new NdmpServer(), tmp.newFolder("schedules").getPath());
	}

	Schedule schedule(String bu_type, Rule prune) {
		Schedule sche = ScheduleThreadTest.schedule(bu_type, "ab", new Rule[] { new Rule("snap", 0, 0, 0), prune });
		sche.group = 7;
		st.schedules.add(sche);
		return sche;
	}

	File set(String ip) {
		// Set folder 1_ab: SAS 1 and BAS ab in the device folder's naming.
		File set = new File(tmp.getRoot(), ip + "/1_ab");
		set.mkdirs();
		return set;
	}

	@Test
	public void keepsNewestSnapshotsAndSkipsDisabledPrune() throws Exception {
		File set = set("127.0.0.1");
		Schedule sche = schedule("CREATEBAT", new Rule("keep2", 3, 0, 2));
		Schedule disabled = schedule("CREATEBAT", new Rule("keep1", 3, 0, 1));
		disabled.status = Schedule.STS_DISABLE;

		// Three runs make BATs 1, 2 and 3, and keep2 deletes 1; the disabled keep1 schedule of the
		// same group would have left only 3.
		for (int i = 0; i < 3; i++)
			ScheduleThreadTest.runOnce(st, sche);
		assertEquals(Arrays.asList(new String[] { "2", "3" }), sortedNames(set));
		assertEquals(Arrays.asList(new String[] { "2", "3" }), sche.tasks);
		assertEquals(3, sche.count);
	}

	@Test
	public void prunesSnapshotsOlderThanAge() throws Exception {
		File set = set("127.0.0.1");
		// A BAT 1 already exists, with BAS ab, id 1 at offset 16 and a creation time of 1000
		// seconds, far older than the rule's hour, so the run deletes it and keeps the new BAT 2.
		Files.write(new File(set, "1").toPath(), ByteBuffer.allocate(44).putLong(0, 1).putLong(8, 0xab).putLong(16, 1).putInt(40, 1000).array());
		Schedule sche = schedule("CREATEBAT", new Rule("hour", 4, 0, 3600));
		sche.tasks.add("1");

		ScheduleThreadTest.runOnce(st, sche);
		assertEquals(Arrays.asList(new String[] { "2" }), sortedNames(set));
		assertEquals(Arrays.asList(new String[] { "2" }), sche.tasks);
	}

	@Test
	public void mirrorPrunesBothSides() throws Exception {
		File local = set("127.0.0.1"), remote = set("127.0.0.2");
		Schedule sche = schedule("STARTSYNCASNAP", new Rule("keep1", 3, 0, 1));
		// A different sourceIP gives the mirror a remote device on 127.0.0.2.
		sche.sourceIP = "127.0.0.2";

		ScheduleThreadTest.runOnce(st, sche);
		// Each run snapshots both sides, making BAT 1 and then BAT 2 on each; keep1 leaves 2, with
		// tasks 0:2 and 1:2.
		ScheduleThreadTest.runOnce(st, sche);
		assertEquals(Arrays.asList(new String[] { "2" }), sortedNames(local));
		assertEquals(Arrays.asList(new String[] { "2" }), sortedNames(remote));
		assertEquals(Arrays.asList(new String[] { "0:2", "1:2" }), sche.tasks);
		// One mirror operation line is appended per run.
		assertEquals(2, Files.readAllLines(new File(local.getPath() + ".ops").toPath()).size());
	}

	static List sortedNames(File folder) {
		String[] names = folder.list();
		// Sorting makes the comparison independent of the order File.list returns.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
