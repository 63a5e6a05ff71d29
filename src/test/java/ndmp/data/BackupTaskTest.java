/*
 * Runs backups end to end against an NdmpAgent started once for the class on a daemon thread.
 * Tapes go to one temporary folder, and two small text files to back up sit in another. Each test
 * drives its schedule through ScheduleThreadTest.runOnce and checks the tape file and the
 * schedule's count, tasks, status and next_time.
 */
package ndmp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import ndmpagent.NdmpAgent;
import ndmpd.NdmpServer;
import ndmpd.ScheduleThread;
import ndmpd.ScheduleThreadTest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xdr.Data;

public class BackupTaskTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File tapes, files;

	@BeforeClass
	public static void startAgent() throws Exception {
		tapes = tmp.newFolder();
		files = tmp.newFolder();
		Files.write(new File(files, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(files, "b.txt").toPath(), "world".getBytes());
		Thread agent = new Thread() {
			public void run() {
				try {
					NdmpAgent.main(new String[] { tapes.getPath(), "admin", "secret" });
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, since NdmpAgent.main loops forever and would keep the JVM alive.
		agent.setDaemon(true);
		agent.start();
		// Gives the agent time to open its port before the first test connects.
		Thread.sleep(500);
	}

	Schedule schedule(String pwd, String tape, Rule rule) {
		Schedule sche = ScheduleThreadTest.schedule("dump", pwd, new Rule[] { rule });
		sche.targetTape = tape;
		// FILESYSTEM names the folder the agent zips.
		sche.bu_envs = new Data.ndmp_pval[] { new Data.ndmp_pval("FILESYSTEM", files.getPath()) };
		return sche;
	}

	@Test
	public void backupsAppendToRewoundTape() throws Exception {
		File tape = new File(tapes, "tape0");
		Files.write(tape.toPath(), "old data".getBytes());
		ScheduleThread st = new ScheduleThread(new NdmpServer(), tmp.newFolder().getPath());
		Schedule sche = schedule("secret", "tape0", new Rule("once", 0, 0, 0));

		ScheduleThreadTest.runOnce(st, sche);
		// The asserts below require the first run to replace "old data", leaving exactly one
		// image, and the second run to add one more image of the same size.
		long image = tape.length();
		ScheduleThreadTest.runOnce(st, sche);
		assertEquals(2, sche.count);
		assertEquals(2, sche.tasks.size());
		assertEquals(2 * image, tape.length());
		// The first image on the tape holds both text files.
		ZipInputStream zip = new ZipInputStream(new FileInputStream(tape));
		assertTrue(zip.getNextEntry().getName().endsWith(".txt"));
		assertTrue(zip.getNextEntry().getName().endsWith(".txt"));
		zip.close();
	}

	@Test
	public void refusedLoginMakesNoTapeAndRunsAgain() throws Exception {
		ScheduleThread st = new ScheduleThread(new NdmpServer(), tmp.newFolder().getPath());
		long now = System.currentTimeMillis();
		// The agent refuses the password wrong, so no tape is opened and count stays 0; with
		// start_time at now, the next run is now + 3600 × 1000 = now + 3,600,000 ms.
		Schedule sche = schedule("wrong", "tape1", new Rule("hourly", 1, now, 3600));

		ScheduleThreadTest.runOnce(st, sche);
		st.timer.cancel();
		assertFalse(new File(tapes, "tape1").exists());
		assertEquals(0, sche.count);
		assertEquals(Schedule.STS_SCHEDULING, sche.status);
		assertEquals(now + 3600000, sche.next_time);
	}
}
