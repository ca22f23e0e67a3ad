/*
 * Sends one SMS through the default SmsManager, with a separate path for a single device model on
 * API 15. On that path the text is split with divideMessage and sent through a
 * sendMultipartTextMessage overload looked up by reflection. If that throws for any reason, the
 * code falls through to sendTextMessage, so the special path changes only how the message is sent,
 * not whether an attempt is made.
 */
package payment.lib;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

import mobilepayment.Statistics;

public class SmsSender {
    public static void send(String dst, String msg, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Both the API level and the exact model string must match; every other device goes
        // straight to sendTextMessage.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && "GT-I9100".equals(Build.MODEL)) {
            // special condition for Galaxy S II on API 15
            Logger.instance.debug("Using Galaxy SII workaroung");
            Statistics.addEvent("Galaxy S2 workaround");

            if (sendMultipart(dst, msg, sentIntent, deliveryIntent)) {
                return;
            }
            // Workaround failed, fall back to the default send code.
        }

        // default send code
        SmsManager sm = SmsManager.getDefault();
        sm.sendTextMessage(dst, null, msg, sentIntent, deliveryIntent);
    }

    private static boolean sendMultipart(String dst, String msg, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        try {
            // call the hidden sendMultipartTextMessage overload through reflection
            SmsManager sm = SmsManager.getDefault();
            // The multipart call takes lists of intents, and a null intent gives an empty list
            // rather than a list holding null.
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            if (sentIntent != null) sentIntents.add(sentIntent);
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
            if (deliveryIntent != null) deliveryIntents.add(deliveryIntent);
            // The nine parameter types must match exactly, otherwise getMethod throws
            // NoSuchMethodException, which the catch turns into false and so into the default
            // send.
            Method sendMultipartMethod = sm.getClass().getMethod("sendMultipartTextMessage",
                    new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, boolean.class, int.class, int.class, int.class});
            sendMultipartMethod.invoke(sm, new Object[]{dst, null, sm.divideMessage(msg), sentIntents, deliveryIntents, false, 0, 0, 0});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
