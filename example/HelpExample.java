/*
 * Opens a small Swing window for trying IftHelp: main loads the helpset named by its four
 * arguments and, only when setWorkingHS returns 0, adds four buttons. Each button is wired to one
 * of IftHelp's display listeners: main, secondary and popup windows, plus one built from the help
 * broker. add tags every button with the help ID "intro" before attaching its listener.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.help.CSH;
import javax.swing.JButton;
import javax.swing.JFrame;

import helpUtil.IftHelp;

/**
 * Loads a helpset with IftHelp and opens a window whose buttons show its topic.
 * Usage: java -cp 'target/classes:target/lib/*' example/HelpExample.java <path> <helpset> <lang> <country>
 */
public class HelpExample {
	public static void main(String[] args) throws Exception {
		IftHelp help = new IftHelp();
		// Too few arguments throw ArrayIndexOutOfBoundsException here, before any window exists.
		int result = help.setWorkingHS(args[0], args[1], args[2], args[3]);
		System.out.println("setWorkingHS: " + result + " isLoadSucceeded: " + help.isLoadSucceeded());
		if (result != 0)
			return;
		JFrame frame = new JFrame("IftHelp example");
		frame.getContentPane().setLayout(new FlowLayout());
		add(frame, "From source", help.DisplayHelpFromSource(IftHelp.MAIN_WINDOW, "main"));
		add(frame, "From focus", help.DisplayHelpFromFocus(IftHelp.SECONDARY_WINDOW, "secondary"));
		add(frame, "After tracking", help.DisplayHelpAfterTracking(IftHelp.POPUP_WINDOW, "popup"));
		add(frame, "Broker tracking", help.DisplayHelpAfterTracking(help.getHelpBroker()));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	static void add(JFrame frame, String label, ActionListener listener) {
		JButton button = new JButton(label);
		// JavaHelp's CSH stores this ID on the component, where context-sensitive lookups from the
		// button read it back.
		CSH.setHelpIDString(button, "intro");
		button.addActionListener(listener);
		frame.getContentPane().add(button);
	}
}
