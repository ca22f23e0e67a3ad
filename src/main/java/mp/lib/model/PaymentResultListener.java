/*
 * Receives the single billing status result polled after the widget dialog was cancelled and
 * routes it to the bridge or the activity.
 */
package mp.lib.model;

import payment.lib.BillingStatusPoller;

class PaymentResultListener implements BillingStatusPoller.BillingListener
{
	final CancelListener parent;

	PaymentResultListener(CancelListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void onStatusChanged(Payment payment)
	{
		// Closes the database and clears the poller so a later cancel can start a fresh poll.
		parent.state.database.close();
		parent.state.database = null;
		parent.state.poller = null;
		parent.activity.removeDialog(0);
		if (payment.getStatus() == 2)
		{
            parent.state.bridge.onSuccess(payment.getPaymentCode(), payment.getCreditAmount(),
            		payment.getPriceAmount(), payment.getPriceCurrency(), payment.getCreditName());
		}
		else if (payment.getStatus() == 3)
		{
            parent.state.bridge.onFailed();
		}
		else
		{
			// Any status other than 2 or 3, such as one still pending, is handled as a user
			// cancel.
			parent.activity.cancel();
		}
	}
}
