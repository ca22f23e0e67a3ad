/*
 * Creates and opens the SQLite file dino.db at schema version 1 through Android's
 * SQLiteOpenHelper, which runs onCreate once, when the file does not exist yet. All seven tables
 * are created in that single callback. Changing a statement here therefore reaches only new
 * installs, because onCreate never runs again on an existing file.
 */
package app.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The provider's database. pending is the access log of connections by apps without a rule;
 * filter holds the rules (network 0 Wi-Fi, 1 mobile; priority 10 allow, -10 block; serverHost
 * set for a rule on one server); app lists the uids without a package; apps and daily_log hold
 * the limits and the usage per day; tariff the cost of data per country code.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // The framework compares this version with the one stored in the file and calls onUpgrade
        // only when this number is higher.
        super(context, "dino.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pending(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, serverIp TEXT, serverPort INTEGER, serverHost TEXT, localIp TEXT, localPort INTEGER, protocol INTEGER, createdData INTEGER, appName TEXT, allAppName TEXT, pkgName TEXT, pkg2Name TEXT, pkg3Name TEXT);");
        db.execSQL("CREATE TABLE filter(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, appName TEXT, pkgName TEXT, pkg2Name TEXT, pkg3Name TEXT, network INTEGER, priority INTEGER, serverHost TEXT);");
        db.execSQL("CREATE TABLE app(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, appName TEXT, pkg1Name TEXT, appType INTEGER);");
        // With UNIQUE (packet, day, is_abroad) ON CONFLICT REPLACE, an insert for an existing
        // combination deletes the old row and inserts the new one. Each combination therefore
        // keeps exactly one current_transfer value, under a new _id.
        db.execSQL("CREATE TABLE daily_log(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, packet TEXT, current_transfer INTEGER, day TEXT, is_abroad INTEGER, UNIQUE (packet, day, is_abroad) ON CONFLICT REPLACE);");
        // packet is UNIQUE, so each package has at most one row. An insert that leaves out the
        // limits stores -1 in both, and one that leaves out blocked stores 0.
        db.execSQL("CREATE TABLE apps(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, packet TEXT UNIQUE, transfer_limit_monthly INTEGER DEFAULT -1, transfer_limit_period INTEGER DEFAULT -1, blocked INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE tariff(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mcc INTEGER, tariff REAL, unit TEXT);");
        db.execSQL("CREATE TABLE purchased(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sku TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
