/*
 * Handles the add-card form's buttons. Close cancels the dialog and the state button opens the
 * state picker. Confirm walks a fixed list of request fields, reads each value, validates it,
 * encrypts the card fields when an encryptor exists, and stores it on the "confirm" handler. A
 * field is filled only when the handler declares a param of that name. The form is submitted only
 * if no field failed; otherwise the failing names are reported together.
 */
package payment.lib;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import mp.lib.model.HttpAction;
import mp.lib.model.PaymentHandler;
import mp.lib.model.PaymentHandler.RequestParam;
import security.CardEncryptor;

class AddCardClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	AddCardClickListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 5: // close
			if (owner.dialog != null)
				owner.dialog.cancel();
			break;
		case 1005: // state
			owner.navigate("fortumo:dialog/state");
			break;
		case 4: // confirm
			PaymentHandler h = owner.getHandler("confirm");
		
			// The handler is cast to HttpAction below for getParam, so any other handler type ends
			// the click with no feedback.
			if (h == null || owner.dialog == null || !(h instanceof HttpAction))
				return;
			
			boolean failed = false;
			// names, ids and encrypt are parallel arrays read with the same index; both zip names
			// map to view 1007, so one view can feed two params.
			final String names[] = new String[] {
				"card_holder_name", "card_number", "card_expiration_date", "card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric", "card_holder_city", "card_holder_address"
			};
			// view ids of the fields above
			final int ids[] = new int[] {
				1001, 1002, 1003, 1004, 1005, 1007, 1007, 1006, 1008
			};
			// Only holder name, number, expiry and CVV are marked for encryption, and they go as
			// typed when no CardEncryptor is available.
			boolean encrypt[] = new boolean[] {
		        true, true, true, true, false, false, false, false, false
	        };
	                        
			// Failing names are appended with a trailing space, e.g. "card_number card_cvv ", and
			// passed to reportError.
			String failedParams = "";

			CardEncryptor provider;

			if (owner.cardKeyProvider != null) {
				provider = owner.cardKeyProvider.getEncryptor();
			} else
				provider = null;
			
				for (int i = 0; i < names.length; i++) {
					RequestParam mf;
					if ((mf = ((HttpAction) h).getParam(names[i])) != null) {
						TextView tv = (TextView) owner.dialog.findViewById(ids[i]);

						String text = "";
						
						// The state is taken from the stored __state__ value, not from the view's
						// text. An empty value ("not applicable") leaves the state out and goes on
						// with the next field.
						if (ids[i] == 1005) {
							if ((text = owner.getString("__state__")) != null && (text.equals("")))
								continue;
						} else if (tv != null)
							text = tv.getText().toString();

						// Expiry, number and CVV skip this branch even when empty, so their own
						// verify methods decide on them; if __state__ is null, text is null and
						// counts as empty here.
						if (TextUtils.isEmpty(text) && ids[i] != 1003 && ids[i] != 1002 && ids[i] != 1004) {
							if (!mf.isRequired()) {
								// An empty optional field is still set, with a null value, so the
								// handler holds a param for it with its pattern.
								h.setParam(new RequestParam(names[i], null, false, mf.getPattern()));
							} else {
								if (tv != null) {
									tv.setError(ResourceManager.getString(tv.getContext(), "cc_error_required", new String[0]));
									// Only the first failing field takes focus; the verifiers
									// below receive the same !failed flag.
									if (!failed)
										tv.requestFocus();
								}
								failed = true;
								failedParams += names[i] + " ";
							}
						} else {
							boolean skipPatternValidation = false;
							
							if (ids[i] == 1003) {
								if (!owner.verifyExpirationDate(tv, !failed)) {
									failed = true;
									failedParams += names[i] + " ";
									// A failed verifier skips the pattern check so the same field
									// is not counted in failedParams twice.
									skipPatternValidation = true;
								}
							} else if (ids[i] == 1002) {
								if (!owner.verifyCardNumber(tv, !failed)) {
									failed = true;
									failedParams += names[i] + " ";
									skipPatternValidation = true;
								} else
									text = text.replace(" ", "");
							} else if (ids[i] == 1004) {
								if (!owner.verifyCvv(tv, !failed)) {
									failed = true;
									failedParams += names[i] + " ";
									skipPatternValidation = true;
								}
							}

							if (!skipPatternValidation && !owner.verifyPattern(tv, mf.getPattern(), !failed)) {
								failed = true;
								failedParams += names[i] + " ";
							}

							// Encryption runs after validation, so the checks see the plain value;
							// the param is set even on failure, but nothing is submitted then.
							if (encrypt[i] && provider != null)
								text = provider.encrypt(text);

							h.setParam(new RequestParam(names[i], text, mf.isRequired(), mf.getPattern()));
						}
					}
				}

			if (!failed) {
				owner.logEvent("Confirm clicked");
				owner.viewName = "Add card displayed"; 
				owner.submit(h);
			} else
				owner.reportError("Add card declined", failedParams);				

			break;
		}
	}
}
