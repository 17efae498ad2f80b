/*
 * Holds an immutable, serializable pair of a backup timestamp and an item count, as saved by the
 * backup info stores.
 */
package com.gallavio.android.controller.snapshotbackup;

import java.io.Serializable;

public class SnapshotBackupInfo implements Serializable {
	private final long timestamp;
	private final int items;

	public SnapshotBackupInfo(long timestamp, int items) {
		this.timestamp = timestamp;
		this.items = items;
	}

	public int getItems() {
		return items;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
