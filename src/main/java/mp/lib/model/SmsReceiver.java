/*
 * Checks each incoming SMS against a snapshot of the pending payments and moves matching ones
 * forward. Every message part is first handed to the registered listeners, then its body is
 * tested, for each payment still at status 1, as a confirmation, an opt-in keyword reply or an
 * error confirmation, using PaymentManager's matchers. A confirmation sets status 2, saves,
 * flushes the owner's queue and removes the payment from PendingPayments.pending; an error
 * confirmation sets status 3 and also sends ConfirmationSender and ErrorSender reports. The owner
 * supplies the database, queue and silent flag.
 */
package mp.lib.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import mobilepayment.Statistics;
import payment.lib.DeviceInfo;
import payment.lib.Logger;

class SmsReceiver extends BroadcastReceiver {
	/** Hears every incoming SMS; returns whether the message was used. */
	interface Listener {
		boolean onSmsReceived(SmsMessage message);
	}

	final PaymentManager owner;
	/**
	 * Every access locks this list, so a register call made during delivery waits until the
	 * current message's listeners have run.
	 */
	private final List<Listener> listeners = new ArrayList<Listener>();

	void register(Listener listener) {
		synchronized (listeners) {
			// A listener registered twice is kept once, so it hears each message only once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	SmsReceiver(final PaymentManager owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.instance.info("SmSMessageProcessor : onReceive");
        try
        {
            // Works on a copy so payments can be removed from the shared set below without
            // breaking this loop, and so that lock is not held during database work.
            List<Payment> pendingPayments = new LinkedList<Payment>();
            synchronized (PendingPayments.pending)
            {
                pendingPayments.addAll(PendingPayments.pending);
            }
            SmsMessage msg;
            // The "pdus" extra holds one byte array per message part; if it is missing the
            // resulting exception is caught below and the broadcast is only logged.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus)
            {
                msg = SmsMessage.createFromPdu((byte[]) pdu);
                synchronized (listeners) {
                    for (Listener listener : listeners) {
                        listener.onSmsReceived(msg);
                    }
                }
                if (!TextUtils.isEmpty(msg.getMessageBody()))
                {
                	for (Payment pendingPayment: pendingPayments) {
                        // Only payments still at status 1 are tried; since the copy holds the same
                        // Payment objects, one completed by an earlier part of the same broadcast
                        // is skipped here.
                        if (pendingPayment.getStatus() != 1) {
                			continue;
                		}
	                	String body = msg.getMessageBody();
	                	// The checks run in order, so a confirmation match wins over an opt-in
	                	// keyword, which wins over an error confirmation, and a body changes at
	                	// most one thing per payment.
	                	if (owner.matchesConfirmation(body, pendingPayment)) {
	            			Logger.instance.info("Confirmation received via SMS, payment completed");
							// The statistics event is skipped when the owner is in silent mode;
							// the payment is still completed.
							if (!owner.silent) {
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("service id", pendingPayment.getServiceId());
								Statistics.addEvent("purchase sms received", hashMap);
							}
							onPduCount(pdus.length);
	                		// Locks the payment so its status change and save do not interleave
	                		// with SmsSendStatusReceiver, which locks the same object.
	                		synchronized(pendingPayment) {
		            			// update and save payment to database
		            			pendingPayment.setStatus(2);
		            			pendingPayment.save(owner.database);
	                		}
                			// trigger event
                			owner.queue.flush();
                			synchronized (PendingPayments.pending)
                            {
                                PendingPayments.pending.remove(pendingPayment);
                            }
	                	} else if ((pendingPayment.getOptinType() == 1 || pendingPayment.getOptinType() == 3)
	                			&& !TextUtils.isEmpty(pendingPayment.getKeyword()) 
	                			&& body.contains(pendingPayment.getKeyword())) {
                            onPduCount(pdus.length);
                        	Logger.instance.info("Optin message received, sending response");
	                		if (pendingPayment.getOptinType() == 3) {
	                			Logger.instance.info("(PS: Optin message was optional)");
	                		}
	                		// update and save payment to database
	                		synchronized(pendingPayment) {
		            			pendingPayment.setResponse(body);
		                        pendingPayment.save(owner.database);
	                		}
        	    		} else if (PaymentManager.isErrorConfirmation(body, pendingPayment)) {
                            onPduCount(pdus.length);
                        	Logger.instance.info("Error confrmation SMS received - probably old XML?");
                            synchronized(pendingPayment) {
                                pendingPayment.setStatus(3);
    	                		// update and save payment to database
    	                		pendingPayment.save(owner.database);
                            }
                            new ConfirmationSender(context, pendingPayment.getServiceId(), pendingPayment.getCountry()).send();
                            new ErrorSender(context,
                            		pendingPayment.getServiceId(),
                            		pendingPayment.getCountry(),
                            		DeviceInfo.getOperatorInfo(context)).send();
                            synchronized (PendingPayments.pending)
                            {
                                PendingPayments.pending.remove(pendingPayment);
                            }
                            owner.queue.flush();
                        }
	                }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a malformed intent or a failing save, is logged and ends
            // processing of the rest of this broadcast.
            Logger.logException(e);
        }
	}

    private void onPduCount(int length)
    {
        // intentionally empty
    }
    
}
