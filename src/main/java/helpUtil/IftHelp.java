package helpUtil;

import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Locale;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * Wraps one JavaHelp HelpSet and its HelpBroker, loaded from a directory, and builds context-help
 * listeners that use the main window for any unknown presentation type.
 */
public class IftHelp extends CSH {
	public static String MAIN_WINDOW = "javax.help.MainWindow";

	public static String SECONDARY_WINDOW = "javax.help.SecondaryWindow";

	public static String POPUP_WINDOW = "javax.help.Popup";

	boolean loadSucceeded = false;

	String m_lang = "";

	URLClassLoader m_cl = null;

	HashMap m_hsMap = new HashMap();

	HashMap m_hbMap = new HashMap();

	HelpSet m_hs = null;

	HelpBroker m_hb = null;

	public IftHelp() {
		super();
	}

	/**
	 * Returns the status of the loading of the helpset.
	 * 
	 * @param path
	 *            This is path name.
	 * @param name
	 *            This is help source file name.
	 * @param lang
	 *            This is working language ID.
	 * @return 0 for OK, otherwise error detected.
	 */
	public int setWorkingHS(String path, String name, String lang, String country) {
		// Cleared first so that a failed reload reports false, even after an earlier load
		// succeeded.
		loadSucceeded = false;

		URL[] url = new URL[1];
		try {
			// The trailing separator matters because URLClassLoader treats a URL ending in a
			// separator as a directory and any other URL as a JAR file.
			if (path.endsWith(File.separator))
				url[0] = new URL("file:" + path);
			else
				url[0] = new URL("file:" + path + File.separatorChar);
			m_cl = new URLClassLoader(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// The lookup is locale-aware, so it tries names with language and country suffixes before
		// the plain name.
		URL helpsetURL = HelpSet.findHelpSet(m_cl, name.trim(), new Locale(lang, country));
		if (helpsetURL == null) {//use default English help when language help not found
			//process for default language en
			try {
				// Swaps the last path segment that is lang for "en", e.g. "/help/ja/" becomes
				// "/help/en/"; with no such segment there is no fallback.
				int at = (File.separator + path + File.separator).lastIndexOf(File.separator + lang + File.separator);
				if (at < 0)
					return -1;
				path=path.substring(0,at)+"en"+path.substring(at+lang.length());
				if (path.endsWith(File.separator))
					url[0] = new URL("file:" + path);
				else
					url[0] = new URL("file:" + path + File.separatorChar);
				m_cl = new URLClassLoader(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			helpsetURL=HelpSet.findHelpSet(m_cl, name.trim(), new Locale("en", ""));
			if(helpsetURL==null){
				return -1;	
			}
		}
		// Records the requested language even when the English fallback was loaded.
		m_lang = lang;
		int result;
		if ((result = loadHelpSet(helpsetURL)) < 0)
			return result;
		loadSucceeded = true;
		return 0;
	}

	/**
	 * Returns the status of the loading of the helpset.
	 * 
	 * @return true for loading OK, otherwise false.
	 */
	public boolean isLoadSucceeded() {
		return loadSucceeded;
	}

	/**
	 * Load specified helpset to memory
	 * 
	 * @param helpsetURL
	 *            This is the URL of the help file.
	 * @return 0 for OK, otherwise error detected.
	 */
	public int loadHelpSet(URL helpsetURL) {
		try {
			// Uses the same class loader, so names inside the helpset resolve against the chosen
			// directory.
			m_hs = new HelpSet(m_cl, helpsetURL);
		} catch (Exception ee) {
			ee.printStackTrace();
			System.out.println("HelpSet " + ee.getMessage());
			System.out.println("HelpSet URL " + helpsetURL + " not found");
			return -1;
		}

		m_hb = m_hs.createHelpBroker();

		return 0;
	}

	/**
	 * Get reference to the helpset.
	 * 
	 * @return the reference to the helpset.
	 */
	public HelpSet getHelpSet() {
		return m_hs;
	}

	/**
	 * Get reference to the helpbroker.
	 * 
	 * @return the reference to the helpbroker.
	 */
	public HelpBroker getHelpBroker() {
		return m_hb;
	}

	/**
	 * Create a display help by the source ID.
	 * 
	 * If the presentation type is not one of the known window types, the
	 * main window presentation is used.
	 * 
	 * @param presentationType
	 *            This is type of the presentation name.
	 * @param presentationName
	 *            This is the presentation name.
	 */
	public ActionListener DisplayHelpFromSource(String presentationType, String presentationName) throws Exception {
		// The match is exact and case-sensitive, and a null type throws. The listener keeps the
		// m_hs in place now and does not follow a later reload.
		if (presentationType.compareTo(MAIN_WINDOW) == 0 || presentationType.compareTo(SECONDARY_WINDOW) == 0 || presentationType.compareTo(POPUP_WINDOW) == 0)
			return new CSH.DisplayHelpFromSource(m_hs, presentationType, presentationName);
		else
			return new CSH.DisplayHelpFromSource(m_hs, MAIN_WINDOW, presentationName);
	}

	/**
	 * Create a display help by the focus application component.
	 * 
	 * If the presentation type is not one of the known window types, the
	 * main window presentation is used.
	 * 
	 * @param presentationType
	 *            This is type of the presentation name.
	 * @param presentationName
	 *            This is the presentation name.
	 */
	public ActionListener DisplayHelpFromFocus(String presentationType, String presentationName) throws Exception {
		if (presentationType.compareTo(MAIN_WINDOW) == 0 || presentationType.compareTo(SECONDARY_WINDOW) == 0 || presentationType.compareTo(POPUP_WINDOW) == 0)
			return new CSH.DisplayHelpFromFocus(m_hs, presentationType, presentationName);
		else
			return new CSH.DisplayHelpFromFocus(m_hs, MAIN_WINDOW, presentationName);
	}

	/**
	 * Create a display help after tracking by the source ID.
	 * 
	 * If the presentation type is not one of the known window types, the
	 * main window presentation is used.
	 * 
	 * @param presentationType
	 *            This is type of the presentation name.
	 * @param presentationName
	 *            This is the presentation name.
	 */
	public ActionListener DisplayHelpAfterTracking(String presentationType, String presentationName) throws Exception {
		if (presentationType.compareTo(MAIN_WINDOW) == 0 || presentationType.compareTo(SECONDARY_WINDOW) == 0 || presentationType.compareTo(POPUP_WINDOW) == 0)
			return new CSH.DisplayHelpAfterTracking(m_hs, presentationType, presentationName);
		else
			return new CSH.DisplayHelpAfterTracking(m_hs, MAIN_WINDOW, presentationName);
	}

	/**
	 * Uses the given broker instead of this object's helpset.
	 */
	public ActionListener DisplayHelpAfterTracking(HelpBroker hb) throws Exception {
		return new CSH.DisplayHelpAfterTracking(hb);
	}
	
}
