/*
 * The setup-account screen's buttons only change the owner's sub-state and reopen the action
 * screen. Change selects 4. Confirm selects 6 for the "setup_account" action and 2 for any other
 * action.
 */
package payment.lib;

import android.view.View;

class SetupAccountClickListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	SetupAccountClickListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 5: // cancel
			if (owner.dialog != null)
				owner.dialog.cancel();
			break;
		case 6: // change
			// Sub-state 4 is the one that leaves back presses unlogged in the cancel handling for
			// setup_account.
			owner.nextState = 4;
			owner.navigate("fortumo:dialog/action");
			break;
		case 4: // confirm
			owner.logEvent("Confirm clicked");
			owner.nextState = owner.actionName.equals("setup_account") ? 6 : 2;
			owner.navigate("fortumo:dialog/action");
			break;
		}
	}
}
