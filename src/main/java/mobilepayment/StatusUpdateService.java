/*
 * start launches the service. Each start command polls every pending payment once on a new thread,
 * then stops itself with that command's id. Payments whose status is not 1 after polling are given
 * this service through setActivity. The database is closed even when polling throws.
 */
package mobilepayment;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.util.List;

import mp.lib.model.Payment;
import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.Logger;

/**
 * Asks the server once more about every pending payment after the payment screen has gone, and
 * delivers the ones whose status changed.
 */
public class StatusUpdateService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                pollPending();
                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // start received during this poll keeps the service alive for its own thread.
                stopSelf(startId);
            }
        }).start();
        // Not sticky: if the process is killed mid-poll, the service is not restarted, and the
        // remaining pending payments wait for the next start.
        return START_NOT_STICKY;
    }

    private void pollPending() {
        Database database = Database.getInstance(getApplicationContext());
        try {
            SQLiteDatabase db = database.getDatabase();
            List<Payment> pending = Payment.loadPending(db);
            Logger.instance.info("StatusUpdateService: " + pending.size() + " pending payments");
            for (Payment payment : pending) {
                new BillingStatusPoller(this, db).poll(payment, null, false, 1, false);
                // Status 1 is left alone; any other status after the poll is handed on through
                // setActivity.
                if (payment.getStatus() != 1) {
                    payment.setActivity(this);
                }
            }
        } finally {
            database.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
