/*
 * Stand-in for the RAID controller's snapshot (BAT) record: only its uid.
 */
package autoraidclass.dataService;

public class BAT {
	long uid;

	public BAT(long uid) {
		this.uid = uid;
	}

	public long getBATUid() {
		return uid;
	}
}
