/*
 * doTask drives one backup over two sockets on NDMP_PORT, one to sourceIP and one to targetIP,
 * running each step through call. call frames a request with send, streams an image after it when
 * given one, and reads the reply with receive. A reply other than OK throws, so later steps never
 * run, and the finally block closes both sockets either way. send and receive are public and
 * static so the serving end can frame messages the same way.
 */
package ndmp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

import xdr.Data;

/**
 * One backup, run as the DMA: it logs in to the NDMP data server at sourceIP and the tape server
 * at targetIP, opens the tape, starts the backup at the source and moves its image to the tape.
 * A message is a count of strings, each written with writeUTF, and the first string of a reply is
 * "OK" or the error; a backup image follows the reply of DATA_START_BACKUP and the request
 * TAPE_WRITE as a length and its bytes.
 */
public class BackupTask {

	static Logger log = Logger.getLogger("ndmp_log");

	public static final int NDMP_PORT = 10000;

	public String name;

	public String bu_type;

	public Data.ndmp_pval[] bu_envs;

	public String sourceIP;

	public String targetIP;

	public String targetTape;

	public AuthData sourceAuth;

	public AuthData targetAuth;

	public long uid;

	/**
	 * Sent in TAPE_OPEN as the text true or false.
	 */
	public boolean rewindTape;

	public BackupTask(String name, String bu_type, Data.ndmp_pval[] bu_envs, String sourceIP, String targetIP,
			String targetTape, AuthData sourceAuth, AuthData targetAuth, long uid, boolean rewindTape) {
		this.name = name;
		this.bu_type = bu_type;
		this.bu_envs = bu_envs;
		this.sourceIP = sourceIP;
		this.targetIP = targetIP;
		this.targetTape = targetTape;
		this.sourceAuth = sourceAuth;
		this.targetAuth = targetAuth;
		this.uid = uid;
		this.rewindTape = rewindTape;
	}

	public void doTask() throws Exception {
		Socket source = new Socket(sourceIP, NDMP_PORT);
		Socket target = new Socket(targetIP, NDMP_PORT);
		try {
			DataInputStream sin = new DataInputStream(source.getInputStream());
			DataOutputStream sout = new DataOutputStream(source.getOutputStream());
			DataInputStream tin = new DataInputStream(target.getInputStream());
			DataOutputStream tout = new DataOutputStream(target.getOutputStream());
			call(sout, sin, new String[] { "CONNECT_CLIENT_AUTH", sourceAuth.id, sourceAuth.pwd }, null);
			call(tout, tin, new String[] { "CONNECT_CLIENT_AUTH", targetAuth.id, targetAuth.pwd }, null);
			// The tape is opened before the backup starts, so a refused tape stops the task before
			// the source builds an image.
			call(tout, tin, new String[] { "TAPE_OPEN", targetTape, String.valueOf(rewindTape) }, null);
			// Two envs give six strings: DATA_START_BACKUP, bu_type, name0, value0, name1, value1;
			// an empty array gives just the first two.
			String[] backup = new String[2 + 2 * bu_envs.length];
			backup[0] = "DATA_START_BACKUP";
			backup[1] = bu_type;
			for (int i = 0; i < bu_envs.length; i++) {
				backup[2 + 2 * i] = bu_envs[i].name;
				backup[3 + 2 * i] = bu_envs[i].value;
			}
			call(sout, sin, backup, null);
			// The image follows the OK reply as an int length and its bytes, and is held whole in
			// memory before it goes to the tape.
			byte[] image = new byte[sin.readInt()];
			sin.readFully(image);
			call(tout, tin, new String[] { "TAPE_WRITE" }, image);
			log.debug("Backup " + name + ": " + image.length + " bytes from " + sourceIP + " to " + targetIP + " tape " + targetTape);
		} finally {
			source.close();
			target.close();
		}
	}

	static void call(DataOutputStream out, DataInputStream in, String[] request, byte[] image) throws IOException {
		send(out, request);
		if (image != null) {
			out.writeInt(image.length);
			out.write(image);
			out.flush();
		}
		String[] reply = receive(in);
		// Only the first reply string is checked, and an error reply becomes the IOException
		// message.
		if (!reply[0].equals("OK"))
			throw new IOException(reply[0]);
	}

	public static void send(DataOutputStream out, String[] message) throws IOException {
		out.writeInt(message.length);
		for (int i = 0; i < message.length; i++)
			out.writeUTF(message[i]);
		out.flush();
	}

	public static String[] receive(DataInputStream in) throws IOException {
		String[] message = new String[in.readInt()];
		for (int i = 0; i < message.length; i++)
			message[i] = in.readUTF();
		return message;
	}
}
