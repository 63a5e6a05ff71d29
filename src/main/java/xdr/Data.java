/*
 * Holds serializable NDMP value types that schedules carry and BackupTask sends as name/value
 * pairs.
 */
package xdr;

import java.io.Serializable;

/**
 * NDMP wire data types.
 */
public class Data {

	/**
	 * One NDMP environment variable of a backup, e.g. FILESYSTEM.
	 */
	public static class ndmp_pval implements Serializable {
		public String name;

		public String value;

		public ndmp_pval(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
