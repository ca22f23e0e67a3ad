/*
 * Handles the create-account screen. Cancel closes the dialog, and login switches to sub-state 1.
 * Confirm checks the email (1010), password (1011) and repeat (1012) in that order. It stops at
 * the first problem and marks only that field. When all checks pass, the email is sent as typed
 * and the password hashed on the "create_account" handler.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;

class CreateAccountClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	CreateAccountClickListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 5: // cancel
			if (owner.dialog != null)
				owner.dialog.cancel();
			break;
		case 6: // login
			owner.logEvent("Login clicked");
			owner.nextState = 1;
			owner.navigate("fortumo:dialog/action");
			break;
		case 4: // confirm
			PaymentHandler handler = owner.getHandler("create_account");
		
			if (handler == null || owner.dialog == null)
				return;
	
			EditText email = (EditText) owner.dialog.findViewById(1010);
			String e = email.getText().toString();
			
			// Unlike the confirm screens, a failed check here only marks the field; nothing is
			// passed to reportError.
			if (TextUtils.isEmpty(e)) {
				email.setError(ResourceManager.getString(email.getContext(), "cc_error_required", new String[0]));
				email.requestFocus();
				return;
			} 

			EditText password = (EditText) owner.dialog.findViewById(1011);
			// The password is trimmed but the email is not; "  abcdef " is treated as "abcdef",
			// and the trimmed value is what gets hashed.
			String pwd = password.getText().toString().trim();
			
			if (TextUtils.isEmpty(pwd)) {
				password.setError(ResourceManager.getString(password.getContext(), "cc_error_required", new String[0]));
				password.requestFocus();
				return;
			}

			// The minimum length is counted after trimming, e.g. "abc12" gets the format error.
			if (pwd.length() < 6) {
				password.setError(ResourceManager.getString(password.getContext(), "cc_error_password_format", new String[0]));
				password.requestFocus();
				return;
			}

			EditText password2 = (EditText) owner.dialog.findViewById(1012);
			String pwd2 = password2.getText().toString().trim();

			if (TextUtils.isEmpty(pwd2)) {
				password2.setError(ResourceManager.getString(password2.getContext(), "cc_error_required", new String[0]));
				password2.requestFocus();
				return;
			}

			// Both values are compared after trimming, so "secret1" and "secret1 " match.
			if (!pwd.equals(pwd2)) {
				password2.setError(ResourceManager.getString(password2.getContext(), "cc_error_password_mismatch", new String[0]));
				password2.requestFocus();
				return;
			}

			// Params are set only after every check passed, so a rejected attempt leaves the
			// handler unchanged.
			handler.setParam(new RequestParam("email", e, true, null));
			handler.setParam(new RequestParam("password", CreditCardBillingDialog.hash(pwd), true, null));
			owner.logEvent("Confirm clicked");
			owner.viewName = "Create new Account displayed";
			owner.submit(handler);

			break;
		}
	}
}
