/*
 * Stand-in for the RAID controller at an IP address; a device isn't rebuilt. Its state is the
 * folder <autoraid.dir>/<ip>/ (system property autoraid.dir, default "autoraid"). A snapshot set
 * is a folder <sas hex>_<bas hex> that the user makes; a BAT is a file in it named by its hex id,
 * holding its raw data: SAS, BAS and BAT ids as 8-byte big-endian numbers at offsets 0, 8 and 16,
 * and its creation time in seconds at offset 40. Mirror operations on a pair (the set whose BAS
 * UID is the SMP UID) are recorded in <set folder>.ops.
 */
package autoraidclass;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;

public class Device {
	File dir;

	public Device(String ip) {
		dir = new File(System.getProperty("autoraid.dir", "autoraid"), ip);
	}

	File set(long bas) throws Exception {
		File[] sets = dir.listFiles();
		for (int i = 0; sets != null && i < sets.length; i++)
			if (sets[i].isDirectory() && sets[i].getName().endsWith("_" + Long.toHexString(bas)))
				return sets[i];
		throw new Exception("no snapshot set " + Long.toHexString(bas) + " on " + dir);
	}

	public long getSASUid(long bas) throws Exception {
		String name = set(bas).getName();
		return Long.parseLong(name.substring(0, name.indexOf('_')), 16);
	}

	public long createBAT(long sas, long bas) throws Exception {
		File set = set(bas);
		long bat = 0;
		String[] names = set.list();
		for (int i = 0; i < names.length; i++)
			bat = Math.max(bat, Long.parseLong(names[i], 16));
		bat++;
		ByteBuffer raw = ByteBuffer.allocate(44);
		raw.putLong(0, sas).putLong(8, bas).putLong(16, bat).putInt(40, (int) (System.currentTimeMillis() / 1000));
		Files.write(new File(set, Long.toHexString(bat)).toPath(), raw.array());
		return bat;
	}

	public byte[] getBATData_raw(long sas, long bas, long bat) throws Exception {
		return Files.readAllBytes(new File(set(bas), Long.toHexString(bat)).toPath());
	}

	public void deleteBAT(byte[] raw) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(raw);
		Files.delete(new File(set(b.getLong(8)), Long.toHexString(b.getLong(16))).toPath());
	}

	public void mirrorOperation(long smp, String op) throws Exception {
		FileWriter ops = new FileWriter(set(smp).getPath() + ".ops", true);
		ops.write(op + " " + new Date() + "\n");
		ops.close();
	}

	public void forceClose() {
	}
}
