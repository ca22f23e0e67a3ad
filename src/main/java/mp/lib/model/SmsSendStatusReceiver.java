/*
 * Receives the result of sending a payment SMS and, when sending failed, marks the matching
 * pending payment as status 3 and flushes the owner's queue so listeners learn of it. The payment
 * is matched by the message id carried as an intent extra.
 */
package mp.lib.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.List;

import payment.lib.Logger;

class SmsSendStatusReceiver extends BroadcastReceiver {
	final PaymentManager owner;

	SmsSendStatusReceiver(PaymentManager owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
        // A broadcast without the message id extra yields -1 and is ignored, since no pending
        // payment can be matched.
        long messageId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1L);
        if(messageId == -1L) {
        	return;
        }
        int resultCode = getResultCode();
        switch (resultCode) {
            case Activity.RESULT_OK:
                Logger.info("SMS sent");
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Logger.warn("SMS not sent - generic failure");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Logger.warn("SMS not sent - radio off");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Logger.warn("SMS not sent - null pdu");
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Logger.warn("SMS not sent - no service");
                break;
        }
        // Every code other than RESULT_OK counts as a failure, including codes not named in the
        // switch above.
        if (resultCode != Activity.RESULT_OK) {
            boolean cancelled = false;
            synchronized (PendingPayments.pending) {
	            // The pending set stays locked for the whole search, and only the first payment
	            // with this message id is changed; it is not removed from the set here.
	            for (Payment pendingPayment: (List<Payment>) PendingPayments.pending) {
	            	if (pendingPayment.getMessageId() == messageId) {
	            		synchronized(pendingPayment) {
	            			pendingPayment.setStatus(3);
	                		// Only persistent payments are saved; a failed save is only logged and
	                		// the payment still counts as cancelled.
	                		if (pendingPayment.isPersistent()) {
	                			if (!pendingPayment.save(owner.database)) {
	                				Logger.warn("Could not persist failed payment");
	                			}
	                		}
	                		cancelled = true;
	            		}
	            		break;
	            	}
	            }
            }
            // The queue is flushed after the lock on the pending set has been released.
            if (cancelled) {
            	Logger.instance.error("Aborting payment for message id=" + messageId + " because of SMS send failure ..");
            	// Trigger event
            	owner.queue.flush();
            }
        }
	}
}
