/*
 * Subclasses the library data provider under this app's package, adding nothing.
 */
package com.pelvevik.db;

public class DataProvider extends com.pixplicity.dinolib.db.DataProvider {
	/* deliberately empty */
}
