/*
 * Checks IftHelp.setWorkingHS on the helpsets under example/help. The ja and he requests return 0,
 * and the ja one loads a helpset titled Sample Help. A missing file, or a path with no language
 * folder, returns -1.
 */
package helpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IftHelpTest {

	@Test
	public void fallsBackToEnglishHelpset() {
		IftHelp help = new IftHelp();
		assertEquals(0, help.setWorkingHS("example/help/ja", "Sample.hs", "ja", "JP"));
		assertTrue(help.isLoadSucceeded());
		assertEquals("Sample Help", help.getHelpSet().getTitle());
		// "he" also begins "help"; only the language segment is swapped.
		assertEquals(0, help.setWorkingHS("example/help/he", "Sample.hs", "he", "IL"));
	}

	@Test
	public void missingHelpsetFails() {
		IftHelp help = new IftHelp();
		assertEquals(0, help.setWorkingHS("example/help/en", "Sample.hs", "en", ""));
		// en loads first, so this failure shows that isLoadSucceeded follows the latest call.
		assertEquals(-1, help.setWorkingHS("example/help/ja", "Missing.hs", "ja", "JP"));
		assertFalse(help.isLoadSucceeded());
		// No language segment in the path: no fallback, no exception.
		assertEquals(-1, help.setWorkingHS("example/help", "Sample.hs", "ja", "JP"));
	}
}
