/*
 * Merges cursors like MergeCursor and returns the two caller-given row counts through getExtras,
 * under keys "pre" and "post", in a new Bundle each call.
 */
package com.pixplicity.dinolib.db;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;

final class ExtrasMergeCursor extends MergeCursor {

	private final int preCount;
	private final int postCount;

	ExtrasMergeCursor(Cursor[] cursors,
			int preCount, int postCount) {
		super(cursors);
		this.preCount = preCount;
		this.postCount = postCount;
	}

	@Override
	public final Bundle getExtras() {
		Bundle keys = new Bundle();
		keys.putInt("pre", preCount);
		keys.putInt("post", postCount);
		return keys;
	}

}
