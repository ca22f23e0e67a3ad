/*
 * Callback that reports a selected item's id and its list position.
 */
package com.pelvevik.interfaces;

public interface MasterDetailSelectionListener {
	
	void onItemSelected(long id, int selectedPosition);

}
