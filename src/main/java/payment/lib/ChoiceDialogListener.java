/*
 * Maps the choice dialog's selected index to an owner sub-state and reopens the action screen: 0
 * changes the card (5), 1 changes the account (1) and 2 creates an account (6).
 */
package payment.lib;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
	final CreditCardBillingDialog owner;
	
	ChoiceDialogListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int index) {
		// Reset before dismissing, so an index other than 0–2 leaves nextState at 0 and does not
		// navigate.
		owner.nextState = 0;
		
		dialog.dismiss();

		if (index == 0) {
			owner.logEvent("Change card clicked");
			owner.nextState = 5;
			owner.navigate("fortumo:dialog/action");
		} else if (index == 1) {
			owner.logEvent("Change account clicked");
			owner.nextState = 1;
			owner.navigate("fortumo:dialog/action");
		} else if (index == 2) {
			owner.logEvent("Create account clicked");
			owner.nextState = 6; 
			owner.navigate("fortumo:dialog/action");
		}
		
	}
}
