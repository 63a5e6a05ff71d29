/*
 * Holds one schedule rule as serializable public fields: start_time in milliseconds, compared with
 * Calendar millis when scheduling, and every_time read as seconds or as a count, as the type says.
 */
package ndmp.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;

/**
 * One rule of a schedule. The first rule of a schedule is its timing rule and carries its name.
 * Types: 0 runs once at start_time; 1 runs every every_time seconds from start_time; 3 keeps the
 * newest every_time snapshots; 4 keeps the snapshots younger than every_time seconds.
 */
public class Rule implements Serializable {
	/**
	 * Formats times for logs and task records.
	 */
	public static final SimpleDateFormat FORMAT_TIME2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public String name;

	public int type;

	public long start_time;

	public int every_time;

	public Rule(String name, int type, long start_time, int every_time) {
		this.name = name;
		this.type = type;
		this.start_time = start_time;
		this.every_time = every_time;
	}
}
