/*
 * Handles the payment-confirmation screen for a new card. Cancel closes the dialog, and forgot
 * switches to sub-state 3 and reopens the action screen. Confirm reads the password from view 12.
 * An empty password is reported and flagged on the field; otherwise the hashed password is set on
 * the "confirm_new_card" handler and submitted.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;

class ConfirmCardClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	ConfirmCardClickListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 5: // cancel
			if (owner.dialog != null)
				owner.dialog.cancel();
			break;
		case 6: // forgot
			owner.logEvent("Forgot clicked");
			owner.nextState = 3;
			owner.navigate("fortumo:dialog/action");
			break;
		case 4: // confirm
			PaymentHandler handler = owner.getHandler("confirm_new_card");
		
			if (handler == null || owner.dialog == null)
				return;
	
			EditText password = (EditText) owner.dialog.findViewById(12);
			
			String pwd = password.getText().toString();
			
			// An empty password is reported first and then marked on the field with focus, and
			// nothing is submitted.
			if (TextUtils.isEmpty(pwd)) {
				owner.reportError("Payment confirmation declined", "password");
				password.setError(ResourceManager.getString(password.getContext(), "cc_error_required", new String[0]));
				password.requestFocus();
			} else {
				owner.logEvent("Confirm clicked");

				// Only the hashed value is set as the required "password" param, with no pattern.
				handler.setParam(new RequestParam("password", CreditCardBillingDialog.hash(pwd), true, null));
				owner.viewName = "Payment confirmation displayed";
				owner.submit(handler);
			}

			break;
		}
	}
}
