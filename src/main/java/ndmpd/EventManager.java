/*
 * Stores each event as "level N: text" in a list; issueEvent is synchronized so concurrent callers
 * get distinct indexes.
 */
package ndmpd;

import java.util.ArrayList;

/**
 * Keeps the daemon's events; an event is found by the index issueEvent returns.
 */
public class EventManager {
	public ArrayList events = new ArrayList();

	public synchronized long issueEvent(int level, String text) {
		events.add("level " + level + ": " + text);
		return events.size() - 1;
	}
}
