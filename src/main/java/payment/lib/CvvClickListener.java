/*
 * Handles the CVV re-entry screen. Cancel closes the dialog. Confirm reads view 12 and requires 3
 * or 4 characters. It encrypts the value with the card key provider's encryptor when one exists,
 * then sets it as "card_cvv" on the "confirm_cvv" handler and submits.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;
import security.CardEncryptor;

class CvvClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	CvvClickListener(CreditCardBillingDialog owner) {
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
			PaymentHandler handler = owner.getHandler("confirm_cvv");
		
			if (handler == null || owner.dialog == null)
				return;
	
			// The encryptor is fetched before the input is checked, so it is requested even when
			// the CVV is then rejected.
			CardEncryptor provider;
			
			if (owner.cardKeyProvider != null) {
				provider = owner.cardKeyProvider.getEncryptor();
			} else
				provider = null;
			
			EditText cvv = (EditText) owner.dialog.findViewById(12);
			
			String digits = cvv.getText().toString();

			if (TextUtils.isEmpty(digits)) {
				cvv.setError(ResourceManager.getString(cvv.getContext(), "cc_error_required", new String[0]));
				cvv.requestFocus();
			} else if (digits.length() != 3 && digits.length() != 4) {
				cvv.setError(ResourceManager.getString(cvv.getContext(), "cc_error_cvv_length", new String[0]));
				cvv.requestFocus();
			} else  {
				// Without a provider the CVV is set as typed.
				if (provider != null)
					digits = provider.encrypt(digits);
				
				handler.setParam(new RequestParam("card_cvv", digits, true, null));
				owner.logEvent("Confirm clicked");
				owner.viewName = "Payment cvv displayed";
				owner.submit(handler);
			} 

			break;
		}
	}
}
