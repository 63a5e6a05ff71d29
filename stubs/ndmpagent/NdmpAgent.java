/*
 * Stand-in for an NDMP data and tape server, which can't be had here. It serves BackupTask's
 * messages on 127.0.0.1:10000 in both roles: as the data server it zips the folder named by
 * FILESYSTEM for the types dump and zip; as the tape server it writes to <tape folder>/<tape name>,
 * truncated on rewind and appended otherwise.
 * Usage: java -cp 'target/classes:target/lib/*' ndmpagent.NdmpAgent <tape folder> <user> <password>
 */
package ndmpagent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ndmp.data.BackupTask;

public class NdmpAgent extends Thread {
	Socket socket;

	File tapeDir;

	String user, password;

	NdmpAgent(Socket socket, File tapeDir, String user, String password) {
		this.socket = socket;
		this.tapeDir = tapeDir;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(BackupTask.NDMP_PORT, 50, InetAddress.getByName("127.0.0.1"));
		while (true)
			new NdmpAgent(server.accept(), new File(args[0]), args[1], args[2]).start();
	}

	public void run() {
		boolean logged_in = false;
		OutputStream tape = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				String[] m = BackupTask.receive(in);
				byte[] image = null;
				String reply = "OK";
				if (m[0].equals("CONNECT_CLIENT_AUTH")) {
					logged_in = m[1].equals(user) && m[2].equals(password);
					if (!logged_in)
						reply = "login refused";
				} else if (!logged_in) {
					reply = "not logged in";
				} else if (m[0].equals("TAPE_OPEN")) {
					tapeDir.mkdirs();
					tape = new FileOutputStream(new File(tapeDir, m[1]), !Boolean.parseBoolean(m[2]));
				} else if (m[0].equals("TAPE_WRITE")) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					tape.write(data);
					tape.flush();
				} else if (m[0].equals("DATA_START_BACKUP")) {
					File fs = null;
					for (int i = 2; i + 1 < m.length; i += 2)
						if (m[i].equals("FILESYSTEM"))
							fs = new File(m[i + 1]);
					// For the backup type dump, a real NDMP data server sends an image in the dump
					// format. This stub sends a zip archive for dump, exactly as it does for zip.
					if (!m[1].equals("dump") && !m[1].equals("zip"))
						reply = "backup type not supported: " + m[1];
					else if (fs == null || !fs.isDirectory())
						reply = "no FILESYSTEM folder";
					else
						image = zip(fs);
				} else {
					reply = "unknown message: " + m[0];
				}
				BackupTask.send(out, new String[] { reply });
				if (image != null) {
					out.writeInt(image.length);
					out.write(image);
					out.flush();
				}
			}
		} catch (Exception e) {
			// the DMA closed the connection
		}
		try {
			if (tape != null)
				tape.close();
			socket.close();
		} catch (Exception e) {
		}
	}

	static byte[] zip(File folder) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		add(zip, folder, "");
		zip.close();
		return bytes.toByteArray();
	}

	static void add(ZipOutputStream zip, File folder, String prefix) throws Exception {
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				add(zip, files[i], prefix + files[i].getName() + "/");
				continue;
			}
			ZipEntry entry = new ZipEntry(prefix + files[i].getName());
			entry.setTime(files[i].lastModified());
			zip.putNextEntry(entry);
			zip.write(Files.readAllBytes(files[i].toPath()));
			zip.closeEntry();
		}
	}
}
