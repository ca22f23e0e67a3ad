package mobilepayment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import payment.lib.bf;
import mp.lib.model.t;

/*
 * Matches incoming SMS messages against the pending payments and records
 * the confirmations and failures found in them.
 */
public class MpSMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		bf.a.a("MpSMSReceiver : onReceive");
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			bf.c("mp.MpSMSReceiver.onReceive(Context, Intent) can be called only with \"android.provider.Telephony.SMS_RECEIVED\" intent. Pleas check your manifest file.");
			return;
		}

		if (!MpUtils.isPaymentBroadcastEnabled(context)) {
			bf.c("Broadcast is disabled, there is no sense, to countinue.");
			return;
		}

		boolean shoutNotifyListeners = false;
		t pendingPayments = new t(context);
		if (pendingPayments.a() == 0) {
			bf.a.a("There is no pending payments. Just ignore message.");
			return;
		}

		int size = pendingPayments.a();
		String[] startMessages = pendingPayments.b();
		String[] disableMessages = pendingPayments.c();
		String[] failedMessages = pendingPayments.f();
		String[] alternateStartMessages = pendingPayments.d();
		String[] alternateDisableMessages = pendingPayments.e();

		try {
			Bundle bundle = intent.getExtras();
			Object[] pdus = (Object[]) bundle.get("pdus");
			for (Object pdu : pdus) {
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
				String body = message.getMessageBody();

				for (int commonCursor = 0; commonCursor < size; commonCursor++) {

					if (!TextUtils.isEmpty(disableMessages[commonCursor])) {
						if (body.contains(disableMessages[commonCursor])) {
							pendingPayments.b(disableMessages[commonCursor]);
							shoutNotifyListeners = true;
						} else if (!TextUtils.isEmpty(alternateDisableMessages[commonCursor])) {
							if (body.contains(alternateDisableMessages[commonCursor])) {
								pendingPayments.b(disableMessages[commonCursor]);
								shoutNotifyListeners = true;
							}
						}
					}
					if (!TextUtils.isEmpty(startMessages[commonCursor])) {
						if (body.contains(startMessages[commonCursor])) {
							pendingPayments.a(startMessages[commonCursor]);
							shoutNotifyListeners = true;
						} else if (!TextUtils.isEmpty(alternateStartMessages[commonCursor])) {
							if (body.contains(alternateStartMessages[commonCursor])) {
								pendingPayments.a(startMessages[commonCursor]);
								shoutNotifyListeners = true;
							}
						}
					}
				}
				for (String failedMessage : failedMessages) {
					if (!TextUtils.isEmpty(failedMessage) && message.getMessageBody().contains(failedMessage)) {
						pendingPayments.a(failedMessage, message.getMessageBody());
					}
				}
			}

		} catch (Exception e) {
			bf.a(e);
			// an error while parsing still triggers the update
			shoutNotifyListeners = true;
		} finally {
			if (shoutNotifyListeners) {
				pendingPayments.h();
			}
		}
	}
}
