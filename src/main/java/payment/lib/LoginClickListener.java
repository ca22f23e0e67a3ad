/*
 * Handles the login screen. Cancel closes the dialog, and forgot switches to sub-state 3. Confirm
 * reads the email (1010) and password (1011). The email is checked first, and the first empty
 * field gets a required error and focus. Otherwise the email is sent as typed and the password
 * hashed on the "login_account" handler.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;

class LoginClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	LoginClickListener(CreditCardBillingDialog owner) {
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
			PaymentHandler handler = owner.getHandler("login_account");
		
			if (handler == null || owner.dialog == null)
				return;
	
			EditText email = (EditText) owner.dialog.findViewById(1010);
			EditText password = (EditText) owner.dialog.findViewById(1011);
			String e = email.getText().toString();
			// Unlike account creation, the password is not trimmed or length-checked here, so its
			// spaces are part of the hashed value.
			String pwd = password.getText().toString();
			
			if (TextUtils.isEmpty(e)) {
				email.setError(ResourceManager.getString(email.getContext(), "cc_error_required", new String[0]));
				email.requestFocus();
			} else if (TextUtils.isEmpty(pwd)) {
				password.setError(ResourceManager.getString(password.getContext(), "cc_error_required", new String[0]));
				password.requestFocus();
			} else  {
				owner.logEvent("Confirm clicked");
				// Params are set only when both fields are filled, after the click is logged.
				handler.setParam(new RequestParam("email", e, true, null));
				handler.setParam(new RequestParam("password", CreditCardBillingDialog.hash(pwd), true, null));
				owner.viewName = "Login view displayed";
				owner.submit(handler);
			} 

			break;
		}
	}
}
