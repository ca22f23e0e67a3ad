/*
 * Decides what cancelling the billing dialog does, based on owner state. After a success it
 * finishes. At the top level (nextState 0) the add-card and CVV flows restart unless "noRestart"
 * is set; otherwise the owner's cancel listener is called. Inside a sub-state it steps back and
 * reopens the action screen.
 */
package payment.lib;

import android.content.DialogInterface;

class BackCancelListener implements DialogInterface.OnCancelListener {
	final CreditCardBillingDialog owner;
	
	BackCancelListener(CreditCardBillingDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (owner.params != null && owner.params.get("__success__") != null) {
			owner.navigate("fortumo:finish");
		} else {
			if (owner.nextState == 0) {
				if ((owner.actionName.equals("add_credit_card") || owner.actionName.equals("verify_cvv")) && (owner.params == null || owner.params.get("noRestart") == null)) {
					owner.logEvent("Back clicked");
					owner.navigate("fortumo:dialog/restart");
				} else if (owner.onCancelListener != null) {
					owner.logEvent("Cancel clicked");
					owner.onCancelListener.onCancel(dialog);
				}
			} else {
				if (owner.actionName.equals("setup_account")) {
					// Leaving sub-state 4, reached by the setup screen's change button, is not
					// logged as a back click.
					if (owner.nextState != 4)
						owner.logEvent("Back clicked");

					// Back chain for setup_account: 3 goes to 1, 1 goes to 6, and any other state
					// goes to 0; e.g. from the forgot screen (3) back lands on the login state
					// (1).
					owner.nextState = owner.nextState == 3 ? 1 :
									  owner.nextState == 1 ? 6 : 0;
					owner.navigate("fortumo:dialog/action");
				} else {
					owner.logEvent("Back clicked");
					owner.nextState = 0;
					owner.navigate("fortumo:dialog/action");
				}
			}
		}
	}
}
