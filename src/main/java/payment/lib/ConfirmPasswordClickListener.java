/*
 * Handles the password-confirmation screen. Cancel closes the dialog, and forgot switches to
 * sub-state 3. Confirm reads the password from view 12 and, if it is not empty, submits it on the
 * "confirm_password" handler.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;

class ConfirmPasswordClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	ConfirmPasswordClickListener(CreditCardBillingDialog owner) {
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
			PaymentHandler handler = owner.getHandler("confirm_password");
		
			if (handler == null || owner.dialog == null)
				return;
	
			EditText password = (EditText) owner.dialog.findViewById(12);
			
			String pwd = password.getText().toString();
			
			// An empty field is reported as "Payment confirmation declined" with "password" as the
			// failing name, then marked on the view and focused.
			if (TextUtils.isEmpty(pwd)) {
				owner.reportError("Payment confirmation declined", "password");
				password.setError(ResourceManager.getString(password.getContext(), "cc_error_required", new String[0]));
				password.requestFocus();
			} else {
				owner.logEvent("Confirm clicked");

				// Only the hashed password is set as the param.
				handler.setParam(new RequestParam("password", CreditCardBillingDialog.hash(pwd), true, null));
				// viewName is assigned before submit, the same order each confirm path in these
				// listeners uses.
				owner.viewName = "Payment confirmation displayed";
				owner.submit(handler);
			}

			break;
		}
	}
}
