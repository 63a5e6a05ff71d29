/*
 * makeSnapshot2 and makeMirror set device, rDevice and schedules, and record each new BAT id in
 * the schedule's tasks. snapshot_close and async_snapshot_close later delete BATs by their raw
 * data on those same devices and drop the matching task entries, so a make call must come first on
 * the same handle.
 */
package ndmpd;

import autoraidclass.Device;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import ndmp.data.Schedule;

import org.apache.log4j.Logger;

/**
 * Takes the snapshots (BATs) of a snapshot or mirror schedule and deletes the pruned ones. The
 * arrays hold one entry per snapshot set, or per side of a mirror (0 local, 1 remote).
 */
public class SnapshotHandle {

	static Logger log = Logger.getLogger("ndmp_log");

	public NdmpServer server;

	public Device device;

	public Device rDevice;

	public long[] snap_sas_id = new long[0];

	public long[] snap_bas_id = new long[0];

	public long[] snap_bat_id = new long[0];

	public byte[][] snap_bat_data = new byte[0][];

	public Schedule[] schedules = new Schedule[0];

	public SnapshotHandle(NdmpServer server) {
		this.server = server;
	}

	/**
	 * The last field of snapshot_str ("agent_<id>_<pwd>"), a UID in hex.
	 */
	long uid(String snapshot_str) {
		// Example: "agent_admin_ab" gives 0xab, 171. With no underscore the whole string is
		// parsed; non-hex text or a value above Long.MAX_VALUE throws NumberFormatException.
		return Long.parseLong(snapshot_str.substring(snapshot_str.lastIndexOf('_') + 1), 16);
	}

	/**
	 * Fills the arrays from index 0 with a new BAT on each device in the set whose BAS UID is bas.
	 */
	void snapshot(Device[] devices, long bas) throws Exception {
		// Results fill local arrays and replace the fields only after every device succeeds, so a
		// failure leaves the previous arrays in place.
		long[] sas = new long[devices.length], bat = new long[devices.length];
		byte[][] data = new byte[devices.length][];
		for (int i = 0; i < devices.length; i++) {
			sas[i] = devices[i].getSASUid(bas);
			bat[i] = devices[i].createBAT(sas[i], bas);
			data[i] = devices[i].getBATData_raw(sas[i], bas, bat[i]);
			log.debug("Snapshot taken: BAS:0x" + Long.toHexString(bas) + " BAT:0x" + Long.toHexString(bat[i]));
		}
		snap_sas_id = sas;
		snap_bat_id = bat;
		snap_bat_data = data;
		snap_bas_id = new long[devices.length];
		Arrays.fill(snap_bas_id, bas);
	}

	public void makeSnapshot2(String snapshot_str, Schedule sche) throws Exception {
		device = new Device(sche.targetIP);
		snapshot(new Device[] { device }, uid(snapshot_str));
		schedules = new Schedule[] { sche };
		// The decimal BAT id is the form snapshot_close later removes.
		sche.tasks.add(Long.toString(snap_bat_id[0]));
	}

	public void snapshot_close(ArrayList prune_bat_datas, int xx) throws Exception {
		Iterator i = prune_bat_datas.iterator();
		while (i.hasNext()) {
			byte[] raw = (byte[]) i.next();
			device.deleteBAT(raw);
			// The 8-byte big-endian value at offset 16 of raw must equal a recorded id for the
			// entry to go; a missing one is ignored. After makeSnapshot2, schedules holds one
			// entry, so xx can only be 0.
			schedules[xx].tasks.remove(Long.toString(ByteBuffer.wrap(raw).getLong(16)));
		}
	}

	public void makeMirror(String snapshot_str, Schedule sche) throws Exception {
		schedules = new Schedule[] { sche };
		long smp = uid(snapshot_str);
		device = new Device(sche.targetIP);
		if (sche.sourceIP != null && !sche.sourceIP.equals(sche.targetIP))
			rDevice = new Device(sche.sourceIP);
		device.mirrorOperation(smp, sche.bu_type);
		log.debug("Mirror operation " + sche.bu_type + " on SMP:0x" + Long.toHexString(smp));
		if (sche.bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)) {
			// Index 0 is the target side; index 1 is the source side, or the target again when
			// there is no remote device.
			snapshot(new Device[] { device, rDevice != null ? rDevice : device }, smp);
			sche.tasks.add("0:" + snap_bat_id[0]);
			sche.tasks.add("1:" + snap_bat_id[1]);
		}
	}

	public void async_snapshot_close(ArrayList prune_bat_datas, int xx) throws Exception {
		Iterator i = prune_bat_datas.iterator();
		while (i.hasNext()) {
			byte[] raw = (byte[]) i.next();
			(xx == 1 && rDevice != null ? rDevice : device).deleteBAT(raw);
			// xx 1 deletes on rDevice when there is one, and any other xx deletes on device.
			// Entries always leave schedules[0], and the side prefix matches the 0: and 1: entries
			// makeMirror adds.
			schedules[0].tasks.remove(xx + ":" + ByteBuffer.wrap(raw).getLong(16));
		}
	}
}
