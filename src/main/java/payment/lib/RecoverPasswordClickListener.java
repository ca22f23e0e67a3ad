/*
 * Handles the forgot-password screen. Cancel closes the dialog. Confirm reads the email from view
 * 12 and submits it on the "recover_password" handler. An empty value is reported as "Forgot
 * failed" and marked on the field.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;

class RecoverPasswordClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	RecoverPasswordClickListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 5: // cancel
			if (owner.dialog != null)
				owner.dialog.cancel();
			break;
		case 4: // confirm
			PaymentHandler handler = owner.getHandler("recover_password");
		
			if (handler == null || owner.dialog == null)
				return;
	
			EditText email = (EditText) owner.dialog.findViewById(12);
			
			String e = email.getText().toString();
			
			// Emptiness is the only check; any non-empty text is sent as the email.
			if (TextUtils.isEmpty(e)) {
				owner.reportError("Forgot failed", "email");
				email.setError(ResourceManager.getString(email.getContext(), "cc_error_required", new String[0]));
				email.requestFocus();
			} else {
				owner.logEvent("Confirm clicked");

				// The email goes as a required param with no pattern and is not hashed.
				handler.setParam(new RequestParam("email", e, true, null));
				owner.viewName = "Forgot view displayed";
				owner.submit(handler);
			}

			break;
		}
	}
}
