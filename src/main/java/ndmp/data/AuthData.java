/*
 * Holds a user id and password as plain public fields; BackupTask sends both at login.
 */
package ndmp.data;

import java.io.Serializable;

/**
 * A login for an NDMP server or a device.
 */
public class AuthData implements Serializable {
	public String id;

	public String pwd;

	public AuthData(String id, String pwd) {
		this.id = id;
		this.pwd = pwd;
	}
}
