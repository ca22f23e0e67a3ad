/*
 * Proceeds only for the SMS_RECEIVED action, when payment broadcasts are enabled through MpUtils
 * and at least one payment is pending. The texts to match come from PendingPayments as parallel
 * arrays indexed by payment, and each SMS part is checked against every entry. An alternate text
 * is tried only when the primary text is non-empty and absent from the body. A match on the
 * alternate is recorded under the primary text. Any disable or confirm match, or any exception,
 * ends with pendingPayments.load().
 */
package mobilepayment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import payment.lib.Logger;
import mp.lib.model.PendingPayments;

/*
 * Matches incoming SMS messages against the pending payments and records
 * the confirmations and failures found in them.
 */
public class MpSMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.instance.info("MpSMSReceiver : onReceive");
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			Logger.error("mp.MpSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
			return;
		}

		if (!MpUtils.isPaymentBroadcastEnabled(context)) {
			Logger.error("Broadcast is disabled, there is no sense, to countinue.");
			return;
		}

		boolean shoutNotifyListeners = false;
		PendingPayments pendingPayments = new PendingPayments(context);
		if (pendingPayments.getCount() == 0) {
			Logger.instance.info("There is no pending payments. Just ignore message.");
			return;
		}

		// This count bounds the shared cursor used on all five parallel arrays below.
		int size = pendingPayments.getCount();
		String[] startMessages = pendingPayments.getStartMessages();
		String[] disableMessages = pendingPayments.getDisableMessages();
		String[] failedMessages = pendingPayments.getFailedMessages();
		String[] alternateStartMessages = pendingPayments.getAlternateStartMessages();
		String[] alternateDisableMessages = pendingPayments.getAlternateDisableMessages();

		try {
			Bundle bundle = intent.getExtras();
			// "pdus" holds one raw PDU per SMS part. Each part is matched on its own body, so text
			// split across parts is not matched. A missing bundle or pdus array throws and lands
			// in the catch, which still triggers the reload.
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (Object pdu : pdus) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
				String body = message.getMessageBody();

				for (int commonCursor = 0; commonCursor < size; commonCursor++) {

					// The disable check runs before the confirm check for the same entry, so a
					// body containing both texts both disables and confirms.
					if (!TextUtils.isEmpty(disableMessages[commonCursor])) {
						if (body.contains(disableMessages[commonCursor])) {
							pendingPayments.disable(disableMessages[commonCursor]);
							shoutNotifyListeners = true;
						} else if (!TextUtils.isEmpty(alternateDisableMessages[commonCursor])) {
							if (body.contains(alternateDisableMessages[commonCursor])) {
								// The alternate match still disables by the primary text, which
								// keys the entry.
								pendingPayments.disable(disableMessages[commonCursor]);
								shoutNotifyListeners = true;
							}
						}
					}
					if (!TextUtils.isEmpty(startMessages[commonCursor])) {
						if (body.contains(startMessages[commonCursor])) {
							pendingPayments.confirm(startMessages[commonCursor]);
							shoutNotifyListeners = true;
						} else if (!TextUtils.isEmpty(alternateStartMessages[commonCursor])) {
							if (body.contains(alternateStartMessages[commonCursor])) {
								pendingPayments.confirm(startMessages[commonCursor]);
								shoutNotifyListeners = true;
							}
						}
					}
				}
				// Failed texts are checked for every body, independently of disable or confirm
				// matches, and fail() receives the full body. A failure match alone does not set
				// shoutNotifyListeners.
				for (String failedMessage : failedMessages) {
					if (!TextUtils.isEmpty(failedMessage) && message.getMessageBody().contains(failedMessage)) {
						pendingPayments.fail(failedMessage, message.getMessageBody());
					}
				}
			}

		} catch (Exception e) {
			Logger.logException(e);
			// an error while parsing still triggers the update
			shoutNotifyListeners = true;
		} finally {
			// Reloads only when a disable or confirm matched or parsing threw.
			if (shoutNotifyListeners) {
				pendingPayments.load();
			}
		}
	}
}
