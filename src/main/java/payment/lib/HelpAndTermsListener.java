/*
 * Routes help and terms clicks. Help opens the help screen. Terms uses sub-state 7 on the action
 * screen when a terms action is set, and otherwise navigates straight to termsUrl.
 */
package payment.lib;

import android.view.View;

class HelpAndTermsListener implements View.OnClickListener {
	final CreditCardBillingDialog owner;
	
	HelpAndTermsListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 11: // help
			owner.logEvent("Help clicked");
			owner.navigate("fortumo:dialog/help");
			break;
		case 1014: // terms
			owner.logEvent("T&C clicked");
			// if custom action defined
			if (owner.termsAction != null) {
				owner.nextState = 7;
				owner.navigate("fortumo:dialog/action");
			} else
				owner.navigate(owner.termsUrl);
			break;
		}
	}
}
