/*
 * Matches an incoming SMS against the processor's pending triggers. For each "mt" trigger whose
 * text occurs in the body, its actions get the body as a "content" param and join the service's
 * DCB queue. The lock is notified so a DcbProcessorThread waiting for a trigger wakes. Matched
 * triggers are removed, and the result tells whether any matched.
 */
package mp.lib.model;

import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobilepayment.Statistics;
import payment.lib.PaymentEvent;

class SmsTriggerListener implements SmsReceiver.Listener {

    final DirectBillingProcessor processor;

    SmsTriggerListener(DirectBillingProcessor processor) {
        this.processor = processor;
    }

    @Override
    public boolean onSmsReceived(SmsMessage message) {

        boolean success = false;
        // Matches are collected and removed after the loop, so the trigger collection is not
        // changed while it is being iterated.
        List<PaymentEvent> usedTriggers = new ArrayList<PaymentEvent>(processor.triggers.size());
        for (PaymentEvent trig : processor.triggers) {
            // The type check ignores case, and the text is a plain substring test. Trigger text
            // "OK" matches the body "Reply OK 123", and one message can match several triggers.
            if (trig.getType().equalsIgnoreCase("mt")
                    && message.getMessageBody().contains(trig.getTriggerText())) {

                HashMap<String, String> bundle = new HashMap<String, String>();
                bundle.put("name", trig.getName());
                Statistics.addEvent("DCB event", bundle);

                for (int i = 0; i < trig.getActionCount(); i++) {
                    trig.getAction(i).setParam(new PaymentHandler.RequestParam("content", message.getMessageBody(), true, null));
                    processor.service.addDcbAction(trig.getAction(i));
                    // Notifies once per queued action. The waiting thread rechecks the queue size
                    // under the lock, so an extra notify does no harm.
                    synchronized (processor.lock) {
                        processor.lock.notify();
                    }
                }

                usedTriggers.add(trig);
                success = true;
            }
        }
        processor.triggers.removeAll(usedTriggers);

        // False means no trigger matched, and all triggers stay pending.
        return success;
    }

}
