/*
 * Draws the current credit card screen into a dialog and routes its buttons and links. buildView
 * picks the fields and click listener from nextState and the action name, assigns fixed view ids
 * that other code looks up, and logs the screen shown. The filled-in values live in params.
 * getArguments saves them with nextState and the original arguments into a Bundle, and the
 * constructor reads them back, so a recreated dialog keeps the same state. navigate acts on a
 * small set of internal dialog URIs and passes any other non-null URI to onMessage.
 */
package payment.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import mobilepayment.Statistics;
import mp.lib.model.ActionFactory;
import mp.lib.model.HttpAction;
import mp.lib.model.PaymentHandler;
import mp.lib.model.ServiceConfig;
import security.CardEncryptor;

/**
 * The screens of the credit card flow, drawn into one dialog. State 0 is the screen the server's
 * action names (add_credit_card, verify_cvv, confirm_new_card, confirm_password, setup_account);
 * the other states are reached from it: 1 login, 2 confirm password, 3 recover password, 4 the
 * account choice, 5 add a card, 6 create an account, 7 the service's own terms action. Each
 * screen's buttons submit one of the action's named handlers, with the fields filled in.
 */
public class CreditCardBillingDialog extends BillingDialogBase {
	/**
	 * Keys under which getArguments saves the state and the field values; the constructor reads
	 * the same keys.
	 */
	private static final String KEY_STATE = "com.fortumo.android.key.STATE";
	private static final String KEY_PARAMS = "com.fortumo.android.key.PARAMS";

	Dialog dialog;
	/**
	 * A raw map of field values by param name, shared with the click listeners through getParams;
	 * getString casts each value to String.
	 */
	final Map params = new HashMap();
	/**
	 * Selects the screen buildView draws; 0 means the screen the action name selects.
	 */
	int nextState;
	final String actionName;
	/**
	 * Built once in the constructor from the action named terms, or null when the arguments have
	 * none.
	 */
	final PaymentHandler termsAction;
	final String termsUrl;
	/**
	 * Set by every buildView and sent with each statistics event.
	 */
	String viewName;
	/**
	 * Made from the service's card encryption key, or from null when there is no service.
	 */
	final CardEncryptor.KeyProvider cardKeyProvider;

	/** The service's context until the dialog is made, then the activity showing it. */
	private Context context;
	private final ServiceConfig service;
	private final Bundle args;
	private UiFactory factory;
	private int iconId = -1;

	public CreditCardBillingDialog(Context context, ServiceConfig service, Bundle args) {
		this.context = context;
		this.service = service;
		this.args = args;
		actionName = args.getString("com.fortumo.android.bundle.NAME");
		termsUrl = args.getString("com.fortumo.android.bundle.TERMS_URL");
		// A missing STATE means state 0, the screen the action names.
		nextState = args.getInt(KEY_STATE, 0);
		Bundle saved = args.getBundle(KEY_PARAMS);
		// Saved field values from an earlier instance are copied back, so a recreated dialog keeps
		// them.
		if (saved != null) {
			for (String key : saved.keySet()) {
				params.put(key, saved.getString(key));
			}
		}
		termsAction = getHandler("terms");
		cardKeyProvider = new CardEncryptor.KeyProvider(service == null ? null : service.getCcbEncKey());
	}

	/** The handler of this screen's action with the given name, freshly built, or null. */
	PaymentHandler getHandler(String name) {
		Bundle actions = args.getBundle("com.fortumo.android.bundle.ACTIONS");
		if (actions == null || actions.getBundle(name) == null) {
			return null;
		}
		// Each call builds a new handler through ActionFactory, so two calls for the same name
		// give distinct objects.
		return ActionFactory.create(context, service, actions.getBundle(name));
	}

	String getString(String key) {
		return (String) params.get(key);
	}

	void logEvent(String event) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("view", viewName);
		p.put("action", actionName);
		Statistics.addEvent(event, p);
	}

	void reportError(String event, String fields) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("view", viewName);
		p.put("fields", fields);
		Statistics.addEvent(event, p);
	}

	/** Runs the handler as the payment's next step. */
	void submit(PaymentHandler handler) {
		onAction(handler);
	}

	static String hash(String password) {
		return HashUtil.hash(password);
	}

	void navigate(String uri) {
		if ("fortumo:dialog/action".equals(uri)) {
			// State 4 offers the account choices in a list dialog, and state 7 runs the terms
			// action. Any other state redraws the current screen in the existing dialog, if one
			// was made.
			if (nextState == 4) {
				String[] items = { text("cc_change_card"), text("cc_change_account"), text("cc_create_account") };
				new AlertDialog.Builder(context).setItems(items, new ChoiceDialogListener(this)).show();
			} else if (nextState == 7 && termsAction != null) {
				submit(termsAction);
			} else if (dialog != null && factory != null) {
				// The content is rebuilt from nextState, so a listener that changed nextState
				// before navigating gets the new screen.
				factory.setDialogContent(dialog, true, buildView());
			}
		} else if ("fortumo:dialog/state".equals(uri)) {
			((Activity) context).showDialog(16);
		} else if ("fortumo:dialog/help".equals(uri)) {
			// Help shows the service's English info with a single OK button that only closes it.
			new AlertDialog.Builder(context).setMessage(service.getEnglishInfo())
					.setPositiveButton(text("ok"), null).show();
		} else if ("fortumo:dialog/restart".equals(uri)) {
			// Restart submits the service's ccb action as the next step.
			submit(service.getCcbAction());
		} else if ("fortumo:finish".equals(uri)) {
			// The dialog is dismissed before the activity finishes. Both this branch and the state
			// branch cast context to Activity, so they need createDialog or initDialog to have set
			// it.
			if (dialog != null) {
				dialog.dismiss();
			}
			((Activity) context).finish();
		} else if (uri != null) {
			// Any other URI is passed on unchanged; a null URI does nothing.
			onMessage(uri);
		}
	}

	private String text(String key) {
		return ResourceManager.getString(context, key);
	}

	/** Marks the field with the error and, when asked, moves the focus to it; returns false. */
	private boolean fail(TextView tv, String key, boolean requestFocus) {
		// A null field is not marked, but the check still fails.
		if (tv != null) {
			tv.setError(text(key));
			if (requestFocus) {
				tv.requestFocus();
			}
		}
		// Returning false lets each check end with its success test or-ed with fail.
		return false;
	}

	/** MM/YY, a real month, not before the current month. */
	boolean verifyExpirationDate(TextView tv, boolean requestFocus) {
		// A null field is treated as empty text and fails the format test.
		String s = tv == null ? "" : tv.getText().toString().trim();
		if (!s.matches("\\d{2}/\\d{2}")) {
			return fail(tv, "cc_error_expiration_date", requestFocus);
		}
		int month = Integer.parseInt(s.substring(0, 2));
		// Two-digit years are read as 2000 to 2099.
		int year = 2000 + Integer.parseInt(s.substring(3));
		Calendar now = Calendar.getInstance();
		// Months are compared as year*12+month, with +1 because Calendar.MONTH is 0-based. If now
		// is month 3 of a year, 02 of that year fails and 03 passes, so a card stays valid through
		// its whole expiry month.
		if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
			return fail(tv, "cc_error_expiration_date", requestFocus);
		}
		return true;
	}

	/** 12 to 19 digits, spaces aside, that pass the Luhn check. */
	boolean verifyCardNumber(TextView tv, boolean requestFocus) {
		// Only spaces are stripped; any other separator fails the digit test.
		String digits = tv == null ? "" : tv.getText().toString().replace(" ", "");
		if (!digits.matches("\\d{12,19}")) {
			return fail(tv, "cc_error_card_number", requestFocus);
		}
		int sum = 0;
		// Luhn check: from the rightmost digit, every second digit is doubled and 9 is taken off a
		// result over 9. Example: 100000000008 gives 8 plus the doubled leading 1, which is 2, so
		// 10, and passes.
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) d -= 9;
			}
			sum += d;
		}
		return sum % 10 == 0 || fail(tv, "cc_error_card_number", requestFocus);
	}

	boolean verifyCvv(TextView tv, boolean requestFocus) {
		String s = tv == null ? "" : tv.getText().toString();
		// Three or four digits only; spaces or other characters fail.
		return s.matches("\\d{3,4}") || fail(tv, "cc_error_cvv_length", requestFocus);
	}

	/** The field matches the param's pattern; without a pattern anything does. */
	boolean verifyPattern(TextView tv, Pattern pattern, boolean requestFocus) {
		// No pattern or no field passes, so this check never blocks a submit in those cases.
		if (pattern == null || tv == null) {
			return true;
		}
		return pattern.matcher(tv.getText().toString()).matches() || fail(tv, "cc_error_invalid", requestFocus);
	}

	@Override
	public Dialog createDialog(Context context, UiFactory factory) {
		// The activity's context replaces the service's, so later dialogs and Activity casts use
		// it.
		this.context = context;
		this.factory = factory;
		dialog = factory.createBaseDialog();
		factory.setDialogContent(dialog, true, buildView());
		dialog.setOnCancelListener(new BackCancelListener(this));
		return dialog;
	}

	@Override
	public void initDialog(Context context, Dialog dialog, UiFactory factory) {
		// A different dialog, such as one the activity recreated, gets the view rebuilt and the
		// cancel listener set again; the same dialog only has its state button refreshed.
		if (dialog != this.dialog) {
			this.context = context;
			this.dialog = dialog;
			this.factory = factory;
			factory.setDialogContent(dialog, true, buildView());
			dialog.setOnCancelListener(new BackCancelListener(this));
		}
		// 1005 is the state dropdown from buildView; it exists only on the add-card form when the
		// confirm handler declares card_holder_state.
		Button state = (Button) dialog.findViewById(1005);
		if (state != null) {
			state.setText(stateLabel());
		}
	}

	/** The chosen card holder state, or the "not applicable" text. */
	private String stateLabel() {
		String value = getString("__state__");
		// An empty or missing __state__ value shows the not-applicable text.
		return TextUtils.isEmpty(value) ? text("cc_card_state_na") : value;
	}

	@Override
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public Map getParams() {
		// Returns the live map, not a copy, so values written through it end up in what
		// getArguments saves.
		return params;
	}

	/** A failed request's message shows under the screen's fields. */
	@Override
	public void onPaymentEnd(String message) {
		// 1013 is the error text buildView adds below the fields; before a dialog exists nothing
		// is shown.
		TextView error = dialog == null ? null : (TextView) dialog.findViewById(1013);
		if (error != null) {
			error.setText(message);
			error.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Bundle getArguments() {
		// A copy of args receives the state and values, leaving the original bundle unchanged.
		Bundle b = new Bundle(args);
		b.putString("com.fortumo.android.key.ATYPE", "CCB");
		b.putInt(KEY_STATE, nextState);
		Bundle saved = new Bundle();
		for (Object key : params.keySet()) {
			Object value = params.get(key);
			// Values are stored with toString, so the constructor reads them back as strings; null
			// stays null.
			saved.putString((String) key, value == null ? null : value.toString());
		}
		b.putBundle(KEY_PARAMS, saved);
		return b;
	}

	private EditText field(LinearLayout root, int id, String hintKey, int inputType) {
		EditText e = factory.createEditText();
		e.setId(id);
		e.setHint(text(hintKey));
		e.setInputType(inputType);
		root.addView(e);
		return e;
	}

	private void link(LinearLayout root, int id, String key, View.OnClickListener listener) {
		Button b = factory.createLinkButton();
		b.setId(id);
		b.setText(text(key));
		b.setOnClickListener(listener);
		root.addView(b);
	}

	private boolean declares(PaymentHandler handler, String param) {
		// A handler that is not an HttpAction, null included, counts as declaring every param, so
		// all add-card fields show; an HttpAction shows only the fields it has a param for.
		return !(handler instanceof HttpAction) || ((HttpAction) handler).getParam(param) != null;
	}

	private View buildView() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		View.OnClickListener listener;
		String link = null;

		// State 5 and state 0 with add_credit_card draw the same add-card form.
		if (nextState == 5 || (nextState == 0 && "add_credit_card".equals(actionName))) {
			viewName = "Add card displayed";
			listener = new AddCardClickListener(this);
			PaymentHandler confirm = getHandler("confirm");
			// Field ids are fixed per param, not per position, so other code can find each field
			// by id; the on-screen order differs from the id order.
			if (declares(confirm, "card_holder_name")) field(root, 1001, "cc_card_holder_name", InputType.TYPE_CLASS_TEXT);
			if (declares(confirm, "card_number")) field(root, 1002, "cc_card_number", InputType.TYPE_CLASS_PHONE)
					.addTextChangedListener(new GroupingTextWatcher(' ', 4, 4));
			if (declares(confirm, "card_expiration_date")) field(root, 1003, "cc_expiration_date", InputType.TYPE_CLASS_PHONE)
					.addTextChangedListener(new GroupingTextWatcher('/', 2, 2));
			if (declares(confirm, "card_cvv")) {
				EditText cvv = field(root, 1004, "cc_cvv", InputType.TYPE_CLASS_NUMBER);
				cvv.addTextChangedListener(new PinTextWatcher(cvv, 4));
			}
			if (declares(confirm, "card_holder_address")) field(root, 1008, "cc_address", InputType.TYPE_CLASS_TEXT);
			if (declares(confirm, "card_holder_city")) field(root, 1006, "cc_city", InputType.TYPE_CLASS_TEXT);
			// Either zip param shows the single zip field, 1007.
			if (declares(confirm, "card_holder_zip") || declares(confirm, "card_holder_zip_numeric")) field(root, 1007, "cc_zip", InputType.TYPE_CLASS_TEXT);
			if (declares(confirm, "card_holder_state")) {
				Button state = factory.createDropdownButton();
				state.setId(1005);
				state.setText(stateLabel());
				// The state button shares the screen's click listener with the OK, cancel and link
				// buttons.
				state.setOnClickListener(listener);
				root.addView(state);
			}
		} else if (nextState == 0 && "verify_cvv".equals(actionName)) {
			viewName = "Payment cvv displayed";
			listener = new CvvClickListener(this);
			// Single-field screens put their field at id 12.
			field(root, 12, "cc_cvv", InputType.TYPE_CLASS_NUMBER);
		} else if (nextState == 0 && "confirm_new_card".equals(actionName)) {
			viewName = "Payment confirmation displayed";
			listener = new ConfirmCardClickListener(this);
			field(root, 12, "cc_password", password);
			link = "cc_forgot_password";
		} else if (nextState == 2 || (nextState == 0 && "confirm_password".equals(actionName))) {
			viewName = "Payment confirmation displayed";
			listener = new ConfirmPasswordClickListener(this);
			field(root, 12, "cc_password", password);
			link = "cc_forgot_password";
		} else if (nextState == 0) {
			viewName = "Setup account displayed";
			listener = new SetupAccountClickListener(this);
			link = "cc_change";
		} else if (nextState == 1) {
			viewName = "Login view displayed";
			listener = new LoginClickListener(this);
			field(root, 1010, "cc_email", email);
			field(root, 1011, "cc_password", password);
			link = "cc_forgot_password";
		} else if (nextState == 3) {
			viewName = "Forgot view displayed";
			listener = new RecoverPasswordClickListener(this);
			field(root, 12, "cc_email", email);
		} else {
			viewName = "Create new Account displayed";
			listener = new CreateAccountClickListener(this);
			field(root, 1010, "cc_email", email);
			field(root, 1011, "cc_password", password);
			field(root, 1012, "cc_password_repeat", password);
			link = "cc_login";
		}

		TextView error = factory.createDetailTextView();
		error.setId(1013);
		error.setVisibility(View.GONE);
		root.addView(error);

		LinearLayout buttons = new LinearLayout(context);
		Button ok = factory.createPositiveButton();
		// OK and cancel get ids 4 and 5 and the same listener, so one listener handles both
		// buttons and the link with id 6.
		ok.setId(4);
		ok.setText(text("ok"));
		ok.setOnClickListener(listener);
		buttons.addView(ok);
		Button cancel = factory.createDefaultButton();
		cancel.setId(5);
		cancel.setText(text("cancel"));
		cancel.setOnClickListener(listener);
		buttons.addView(cancel);
		root.addView(buttons);
		if (link != null) {
			link(root, 6, link, listener);
		}
		HelpAndTermsListener help = new HelpAndTermsListener(this);
		link(root, 11, "info", help);
		// The terms link appears only with a terms action or a terms URL.
		if (termsAction != null || termsUrl != null) {
			link(root, 1014, "terms_and_conditions", help);
		}
		// Each build logs the screen, so a redraw or a recreated dialog logs it again.
		logEvent(viewName);
		return root;
	}
}
