/*
 * An SQLite helper that creates the single payments table in the library's database file. Callers
 * get a new helper from getInstance and a writable handle from getDatabase; the first such call
 * creates the file and runs onCreate.
 */
package payment.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's own database: one table of payments, written and read by mp.lib.model.Payment.
 * Each getInstance opens a helper of its own, which its caller closes when done.
 */
public class Database extends SQLiteOpenHelper {
    public static final String TABLE = "payments";

    private Database(Context context) {
        // Fixed file name and schema version 1, with the default cursor factory (null).
        super(context, "mp_payments.db", null, 1);
    }

    public static Database getInstance(Context context) {
        return new Database(context);
    }

    /**
     * Opens the database writable; on the first call this creates the file and runs onCreate.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; the
        // remaining columns have no constraints and accept null.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, service_id TEXT, service_name TEXT,"
                + " secret TEXT, product_name TEXT, product_type INTEGER, user_id TEXT, payment_code TEXT,"
                + " price_code TEXT, price_amount TEXT, price_currency TEXT, credit_name TEXT, credit_amount TEXT,"
                + " multiplier REAL, sku TEXT, country TEXT, status INTEGER, billing_id TEXT, request_key TEXT,"
                + " start_time INTEGER, shortcode TEXT, keyword TEXT, confirmation_pattern TEXT, failed_pattern TEXT,"
                + " optin_keyword TEXT, mt_pattern TEXT, optin_type INTEGER, response TEXT)");
    }

    /**
     * Android calls this only when the version passed to the constructor is higher than the stored
     * one, which cannot happen while it stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
