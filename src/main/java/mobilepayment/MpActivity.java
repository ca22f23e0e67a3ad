/*
 * Runs a payment flow in a translucent activity, from fetching a service configuration to setting
 * an activity result. onCreate restores or reads the request data, binds MpService and shows a
 * loading dialog until a ServiceFetcher reports back through onServiceFetched or
 * onServiceFetchFailure. A fetched configuration leads to one of three paths: a widget payment, a
 * processing dialog that dispatches the payment automatically, or a cart dialog the user confirms.
 * Progress comes back through onPaymentStatus, filtered by requestId, and through
 * onPaymentProcessed. Dialogs are created and rebound by numeric id, and state survives recreation
 * through the saved bundle and RetainedState. Every path ends in finishSuccessfully, cancel or
 * finishWithError.
 */
package mobilepayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import payment.lib.BillingDialogBase;
import payment.lib.BillingDialogFactory;
import payment.lib.ChoiceAdapter;
import payment.lib.CreditCardState;
import payment.lib.Database;
import payment.lib.DeviceInfo;
import payment.lib.DialogFactory;
import payment.lib.UiFactory;
import payment.lib.FetchException;
import payment.lib.HttpTask;
import payment.lib.Logger;
import payment.lib.PreferencesHelper;
import payment.lib.ResourceManager;
import payment.lib.StringUtils;
import mp.lib.model.HttpAction;
import mp.lib.model.Payment;
import mp.lib.model.PaymentProcessor;
import mp.lib.model.PaymentFetcher;
import mp.lib.model.PendingPayments;
import mp.lib.model.Price;
import mp.lib.model.ServiceConfig;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.Widget;

public class MpActivity extends Activity implements PaymentProcessor.PaymentListener, PaymentFetcher.ServiceListener {
	/**
	 * Object handed from onRetainNonConfigurationInstance to the next instance's onCreate. Passing
	 * the live fetcher lets a fetch that is still running continue, with its listener re-pointed
	 * at the new activity. Keeping requestId lets onPaymentStatus go on matching responses for the
	 * payment already in flight.
	 */
	class RetainedState {
	    private ServiceFetcher fetcher;
	    private Payment payment;
	    private int requestId;
	    private RetainedState(ServiceFetcher fetcher, Payment payment, int requestId) {
	    	this.fetcher = fetcher;
	    	this.payment = payment;
	    	this.requestId = requestId;
	    }
    }

	/**
	 * Intent extra keys read in onCreate. The service id and app secret extras are read only when
	 * no RetainedState exists. The icon extra is read later, in createCartDialog and
	 * setActionDialogBuilder, with -1 meaning no custom icon.
	 */
	public final static String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
	public final static String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
	public final static String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
	public final static String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
	public final static String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
	public final static String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
	public final static String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
	public final static String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";
	public final static String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";
	public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";

	/**
	 * Result extra keys. The result methods in this class write only BILLINGSTATUS, PRODUCT_NAME
	 * and SERVICE_ID; finishWithError leaves SERVICE_ID out.
	 */
	public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
	public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
	public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
	public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
	public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
	public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
	public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
	public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
	public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
	public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";

 	/**
 	 * Keys looked up through ResourceManager.getString, not displayed text themselves.
 	 */
 	private static final String STR_FAILED = "payment_failed";
    private static final String STR_PENDING = "payment_pending";

    /**
     * Keys for the saved-instance bundle. KEY_SERVICE_ID and KEY_DISPLAY_STRING reuse the extra
     * names, so onSaveInstanceState writing under EXTRA_DISPLAY_STRING matches what onCreate
     * reads.
     */
    private final static String KEY_CREDIT_PRICE_INDEX = "com.fortumo.android.key.CREDIT_PRICE_INDEX";
    private static final String KEY_SERVICE_ID = EXTRA_SERVICE_ID;
    private static final String KEY_SERVICE = "com.fortumo.android.bundle.SERVICE";
    private static final String KEY_ACTION_DIALOG_BUILDER = "com.fortumo.android.bundle.ACTION_DIALOG_BUILDER";
    private final static String KEY_FETCHING = "com.fortumo.android.key.FETCHING";
    private final static String KEY_FETCHING_ERROR_CODE = "com.fortumo.android.key.FETCHING_ERROR_CODE";
    private static final String KEY_DISPLAY_STRING = EXTRA_DISPLAY_STRING;
	/**
	 * Milliseconds each processing message waits before its runnable is posted.
	 */
	private final static int DELAY = 5000;

    /**
     * Static counter shared by all instances of the activity, so each new activity gets the next
     * id unless RetainedState restores an older one.
     */
    private static int nextRequestId = 1;

    ServiceFetcher serviceFetcher;
    String serviceId;
    /**
     * Compared in onPaymentStatus to drop responses meant for other requests; onPaymentAccepted
     * resets it to 0 before dispatching.
     */
    int requestId;
    String appSecret;
    String displayString;
    ServiceConfig service;
    BillingDialogBase actionDialogBuilder;

    String productName;
    int productType;
    private String priceAmount;
    private double creditsMultiplier;
    private String priceCurrency;
	private Handler handler;
    private String finishKey;
    private UiFactory dialogFactory;
    /**
     * Filled lazily on the first scheduleProcessingMessages call and then reused by later calls.
     */
    String[] processingMessages;
    Payment payment = null;
    /**
     * Index of the selected price in service. It drives the price text, the cart button label and
     * buildPayment, and it is saved only while service is non-null.
     */
    int creditPriceIndex = 0;
    /**
     * Cleared by both fetch callbacks and saved across recreation. While it is true, onDestroy
     * removes the processing dialog.
     */
    volatile boolean fetching = false;
    /**
     * Error code from the last failed fetch, passed to the widget dialog (id 13); a successful
     * fetch resets it to 0.
     */
    private int fetchingErrorCode = 0;
	/**
	 * Ensures finishSuccessfully and cancel log a payment result only once. cancelPayment sets it
	 * early when no finishKey is present, so a later cancel skips logging.
	 */
	private boolean resultSent = false;

    /**
     * Null until set. buildPayment and onPaymentAccepted do nothing while it is null, and tearDown
     * clears it.
     */
    MpService payService;
    
    /**
     * Listeners are created once per activity, each holding this instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnectionListener(this);
    private View.OnClickListener webDialogListener = new ConfirmationClickListener(this);
    private View.OnClickListener cartDialogListener = new CartClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and window background are set before super.onCreate. The ARGB color 0xC1000000 is
        // black at an alpha of 193 out of 255, which dims what lies behind the activity.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xC1000000));
		super.onCreate(savedInstanceState);
		Logger.instance.info("MpActivity.onCreate");
		Statistics.startSession(this);
		// Provisional id; the RetainedState branch below overwrites it.
		requestId = nextRequestId++;
        ResourceManager.initResourcePath(this);
        ResourceManager.loadTranslations(this);
        dialogFactory = new DialogFactory(this);
		try {
			handler = new Handler();
			// A display string from the saved state takes priority over the intent extra.
			if (savedInstanceState != null) {
                displayString = savedInstanceState.getString(KEY_DISPLAY_STRING);
            }
			if (displayString == null) {
				displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
			}
			priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
			priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
			productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
			productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
			creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
			finishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);
			
			// The service is restored before actionDialogBuilder because
			// BillingDialogFactory.create needs it. With no saved service bundle, service stays
			// null and the loading dialog is shown below.
			if (savedInstanceState != null) {
	            fetching = savedInstanceState.getBoolean(KEY_FETCHING);
	            fetchingErrorCode = savedInstanceState.getInt(KEY_FETCHING_ERROR_CODE, 0);
	            serviceId = savedInstanceState.getString(KEY_SERVICE_ID);
	            appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);
	            Bundle sb = savedInstanceState.getBundle(KEY_SERVICE);
	            if (sb != null)
	            	service = new ServiceConfig(this, sb);
	            
	            creditPriceIndex = savedInstanceState.getInt(KEY_CREDIT_PRICE_INDEX);
	            Bundle ab = savedInstanceState.getBundle(KEY_ACTION_DIALOG_BUILDER);
	            if (ab != null)
	            	actionDialogBuilder = BillingDialogFactory.create(this, service, ab);
	        }
			Statistics.addParam("product name", productName);
			Statistics.addParam("product type", productType == 0 ? "consumable" : "non-consumable");
			Statistics.addParam("price amount", priceAmount);
			Statistics.addParam("price currency", priceCurrency);
			Statistics.addParam("display string", displayString);
			Statistics.addParam("multiplier", Double.toString(creditsMultiplier));

			// Bound on every creation and unbound on every onDestroy, so each instance has exactly
			// one binding.
			bindService(new Intent(this, MpService.class), serviceConnection, BIND_AUTO_CREATE);
	
			Object instance;
	        // Retained state is present only after a configuration change. Otherwise the intent's
	        // service id and secret replace any saved values, and fetching is reset because no
	        // fetcher survived.
	        if ((instance = getLastNonConfigurationInstance()) != null 
	                && instance instanceof RetainedState) {
	            RetainedState state = (RetainedState)instance;
	            Logger.instance.info("Resuming from lastNonConfInstance: ");
	            Logger.instance.info("serviceFetcher null? " + (state.fetcher == null));
	            Logger.instance.info("message null? " + (state.payment == null));
	            if (state.fetcher != null) {
	            	serviceFetcher = state.fetcher;
	            	serviceFetcher.setListener(this);
	            }
	            payment = state.payment;
	            requestId = state.requestId;
	        } else {
	        	fetching = false;
	        	serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
	            appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
	        }
	    } catch (Exception e) {
	    	Logger.logException(e);
	    	onPaymentProcessed(payment);
	    }
        
        // A WebView is created only to read the platform's default user agent into the static
        // HttpTask.userAgent.
        WebView webview = new WebView(this);
		HttpTask.userAgent = webview.getSettings().getUserAgentString();
        // The loading dialog appears only when no service configuration was restored; it is
        // removed when the fetch completes.
        if (service == null) {
        	showDialog(0);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.instance.info("MpActivity.onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.instance.info("MpActivity.onResume");
	}

	@Override
	protected void onPause() {
		Logger.instance.info("MpActivity.onPause");
        super.onPause();
	}

	@Override
	protected void onStop() {
        Logger.instance.info("MpActivity.onStop");
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.instance.info("MpActivity.onRestart");
	}

	@Override
	protected void onDestroy() {
        Logger.instance.info("MpActivity.onDestroy");
		try {
	        // Teardown runs only when the activity is really finishing. On a configuration change
	        // the fetcher and MpService are kept for the next instance.
	        if (isFinishing()) {
	        	tearDown();
	        	new Thread(new ServiceTeardown(this)).start();
	        }
	        // When payments remain pending, StatusUpdateService is started so their status can
	        // still be updated after the activity is gone.
	        PendingPayments pp = new PendingPayments(this);
	        pp.load();
	        if (pp.getCount() > 0)
	        	StatusUpdateService.start(this);
	        unbindService(serviceConnection);
	        // Detaching the listener keeps a fetcher that outlives this instance from calling into
	        // the destroyed activity.
	        if (serviceFetcher != null) {
	        	serviceFetcher.setListener(null);
	        	if (fetching)
	        		removeDialog(3);
	        }
		} catch (Exception e) {
			Logger.logException(e);
		}
		super.onDestroy();
	}

    /**
     * The fetcher and its listener are set up even when credentials are missing. The result
     * reports only whether serviceId and appSecret are both non-null and non-empty.
     */
    protected boolean initServiceFetcher() {
        serviceFetcher = new PaymentFetcher();
        Logger.instance.info("new fetcher: " + serviceFetcher.getClass().getSimpleName());
        serviceFetcher.setListener(this);
        if (TextUtils.isEmpty(serviceId) 
       		|| TextUtils.isEmpty(appSecret)) {
        	Logger.logWarning("No valid serviceId/appsecret found in bundled res or intent extras");
        	return false;
        } else {
            return true;
        }
    }
	
	/**
	 * Returning false disables the search key while the payment is running.
	 */
	@Override
	public boolean onSearchRequested() { return false; }

    /**
     * Activity key presses go through the same shared handler as dialog keys, with a null dialog;
     * the default handling runs only when that handler does not consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       return dialogKeyListener.onKey(null, keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    /**
     * Static and shared by the activity and every dialog it creates.
     */
    static final DialogInterface.OnKeyListener dialogKeyListener = new KeyHandler();

    @Override
    public Object onRetainNonConfigurationInstance() {
        Logger.instance.info("onRetainNonConfigurationInstance");
        // Called by the platform before recreation; the returned object reappears as
        // getLastNonConfigurationInstance in onCreate.
        return new RetainedState(serviceFetcher, payment, requestId);
    }

    /**
     * Runs only the first time an id is shown or after removeDialog. Every dialog built here gets
     * the shared key listener and ignores touches outside it; unknown ids fall through to the
     * platform.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
    	if (id == 0) {
            dialog = createLoadingDialog();
        } else if (id == 2) {
            dialog = createCartDialog();
        } else if (id == 3) {
            dialog = createProcessingDialog();
        } else if (id == 4) {
            dialog = createTermsDialog();
        } else if (id == 5) {
            dialog = createPriceDialog(4);
        } else if (id == 6) {
            dialog = createProductChoiceDialog();
        } else if (id == 7) {
            dialog = createWebDialog();
        } else if (id == 8) {
        	dialog = createDialogWithTitle(getPaymentPendingText());
        } else if (id == 9) {
        	dialog = createDialogFromKey(STR_FAILED);
        } else if (id == 1) {
        	dialog = createActionDialog();
        } else if (id == 13) {
        	dialog = Widget.createDialog(this, payment, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchingErrorCode);
        } else if (id == 16) {
        	dialog = createPaymentMethodDialog();
        }
        if (dialog != null) {
            dialog.setOnKeyListener(dialogKeyListener);
            dialog.setCanceledOnTouchOutside(false);
        	return dialog;
        } else { 
			return super.onCreateDialog(id);
		}
    }

    /**
     * Runs on every showDialog. It refreshes dialogs 2, 1 and 13 from the current service, payment
     * and builder, because a created dialog is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            bindPaymentDialog(dialog);
        } else if (id == 1) {
        	bindActionDialog(dialog);
        } else if (id == 13) {
        	Widget.bindHandlers(dialog, payment, this, service);
        } else {
        	super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Requires a non-null service. The view ids are looked up by number. The info button is hidden
     * only when both English and local legal texts have content, and the price button is made
     * visible only for virtual credit sales; otherwise its visibility is left unchanged.
     */
    private void bindPaymentDialog(Dialog dialog) {
    	((TextView)dialog.findViewById(8)).setText(buildPriceText(this, service, creditPriceIndex));
        if (StringUtils.hasText(service.getEnglishLegal()) && StringUtils.hasText(service.getLocalLegal())) {
        	Button infoButton;
        	if ((infoButton = (Button)dialog.findViewById(6)) != null) {
        		infoButton.setVisibility(View.GONE);
        	}
        }
        Button button;
        button = (Button)dialog.findViewById(7);
        if (service.getVirtualCreditSales()) {
        	button.setVisibility(View.VISIBLE);
        	button.setText(service.getPrice(creditPriceIndex).getLabel());
        }
    }

	/**
	 * When the service is in mode 4 and a payment and display string exist, view 2 of the dialog
	 * shows the display string. Delegate, cancel and click listeners are re-attached on each
	 * preparation.
	 */
	private void bindActionDialog(Dialog dialog) {
    	if (actionDialogBuilder != null) {
    		actionDialogBuilder.initDialog(this, dialog, dialogFactory);
    		if (service != null &&
    			service.getDcbMode() == 4 &&
    			payment != null &&
    			displayString != null)
    		{
    			View v = dialog.findViewById(2);
    			if (v != null && v instanceof android.widget.TextView) {
    				((TextView)v).setText(displayString);
    				v.setVisibility(View.VISIBLE);
    			}
    		}
    		actionDialogBuilder.setDelegate(new PaymentActionListener(this));
            actionDialogBuilder.setOnCancelListener(new ActionDialogCancelListener(this));
            actionDialogBuilder.setOnClickListener(new PaymentClickListener(this));
    	} else {
    		Logger.instance.warn("actionDialog is null.");
    	}
	}
    
    /**
     * Falls back from the local pending text to the English one, then to the bundled STR_PENDING
     * resource.
     */
    private String getPaymentPendingText() {
    	String text = null;
    	if (service != null) {
    		text = service.getLocalPending();
    		if (TextUtils.isEmpty(text))
    			text = service.getEnglishPending();
    	}
    	if (TextUtils.isEmpty(text)) {
    		text = ResourceManager.getString(this, STR_PENDING, new String[0]);
    	}
		return text;
	}

	private Dialog createActionDialog() {
		Logger.instance.info("activity.createActionDialog()");
        Dialog dialog = null;
    	if (actionDialogBuilder != null) { 
	        dialog = actionDialogBuilder.createDialog(this, dialogFactory);
    	}
    	return dialog;
    }
    
    /**
     * Example: display text empty, amount "1.99", currency "EUR" gives "1.99 EUR". That text fills
     * the "pay" template when price 0 is free, or the "pay_vat" template together with the VAT.
     * The free check looks at price 0, not at the selected index.
     */
    private static String buildPriceText(Context context,
            ServiceConfig srv, int creditPriceIndex) {
        Price price = srv.getPrice(creditPriceIndex);
        String priceText = price.getDisplayText();
        if (TextUtils.isEmpty(priceText)) {
        	priceText = price.getAmount() + " " + price.getCurrency();
        }

        if (srv.getPrice(0).isFree()) {
            String template = ResourceManager.getString(context, "pay", new String[0]);
            return String.format(template, priceText);
        } else {
            String template = ResourceManager.getString(context, "pay_vat", new String[0]);
            return String.format(template, priceText, srv.getVat());
        }
    }
    
    /**
     * Cancelable. Cancelling goes to PurchaseCancelListener, which ends the purchase.
     */
    private Dialog createLoadingDialog() {
    	Dialog dialog;
    	String text = ResourceManager.getString(this, "loading", new String[0]);
        dialog = dialogFactory.createProgressDialog(text);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new PurchaseCancelListener(this));
        return dialog;
    }

    /**
     * Opens with the "processing1" text and then schedules the first follow-up message at age 0.
     */
    private Dialog createProcessingDialog() {
        Dialog dialog;
    	dialog = dialogFactory.createProgressDialog(ResourceManager.getString(this, "processing1", new String[0]));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new PurchaseCancelListener(this));
        scheduleProcessingMessages(dialog, 0);
        return dialog;
    }

    /**
     * In mode 4 the message list is empty; otherwise it holds "processing2" and "processing3".
     * Each call posts one ProcessingMessageRunnable after DELAY, carrying the dialog and age given
     * by the caller.
     */
    final void scheduleProcessingMessages(Dialog dialog, int age) {
        if (processingMessages == null) {
            if (service != null && service.getDcbMode() == 4)
                processingMessages = new String[] {};
            else
                processingMessages = new String[] {
                    ResourceManager.getString(this, "processing2", new String[0]),
                    ResourceManager.getString(this, "processing3", new String[0]),
                };
        }

        handler.postDelayed(new ProcessingMessageRunnable(this, dialog, age), DELAY);
    }

    /**
     * The buttons are ok, none and no, all handled by webDialogListener. Confirmation HTML is
     * preferred over plain text.
     */
    private Dialog createWebDialog() {
        Dialog dialog;
        String[] messages = new String[] {
            ResourceManager.getString(this, "ok", new String[0]),
            null,
            ResourceManager.getString(this, "no", new String[0]),
        };
        String message = service.getConfirmationHtml();
        if (TextUtils.isEmpty(message)) {
            message = service.getConfirmationText();
        }
        WebView web = new WebView(this);
        web.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A background of 0 is fully transparent, so the dialog's own background shows through.
        web.setBackgroundColor(0);
        // The message is wrapped in a div colored with the RGB parts of primary_text_dark. When
        // there is no message at all, the WebView is left empty.
        if (message != null) {
        	int color = getResources().getColor(android.R.color.primary_text_dark);
			String finalMessage = "<div style=\"color: rgb(" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ")\">" + message + "</div>";
			web.loadDataWithBaseURL("", finalMessage, "text/html", "UTF-8", "");
        }
        web.setWebViewClient(new PaymentWebViewClient(this));
        FrameLayout layout = new FrameLayout(this);
        web.setMinimumWidth(ResourceManager.dpToPx(this, 260.0F));
        layout.addView(web);
        dialog = dialogFactory.createThreeButtonDialog(null, messages, layout, 
					webDialogListener);
        dialog.setOnCancelListener(new DialogCancelListener(this));
        return dialog;
    }

    private Dialog createDialogFromKey(String key) {
    	String messageText = ResourceManager.getString(this, key, new String[0]);
    	return createDialogWithTitle(messageText);
    }
    
    private Dialog createDialogWithTitle(String text) {
        Dialog dialog = null;
    	// The same listener class handles both the button press and cancellation of the message
    	// dialog.
    	dialog = dialogFactory.createMessageDialog(text, new DialogMessageListener(this));
        dialog.setOnCancelListener(new DialogMessageListener(this));
    	return dialog;
    }
    
    /**
     * Requires a non-null service. Footer and alternative-button features are set on the factory
     * before the dialog is built so that createPaymentDialog uses them.
     */
    private Dialog createCartDialog() {
		dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", service.getFooter());
		dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", service.getAlternativeFlow());

		Dialog dialog;
		Drawable icon;
		int logoResId;
		// An icon resource from the caller replaces the bundled "cart" drawable, and statistics
		// record which one was used.
		if ((logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1)) != -1) {
			icon = getResources().getDrawable(logoResId);
			Statistics.addParam("custom icon", true);
		} else {
			icon = ResourceManager.getDrawable(this, "cart");
			Statistics.addParam("custom icon", false);
		}
		dialog = dialogFactory.createPaymentDialog(displayString, icon, cartDialogListener);

        dialog.setOnCancelListener(new PurchaseCancelListener(this));
        return dialog;
    }

    /**
     * Requires a non-null service. The first button reads "back" in mode 4 and "accept_and_buy"
     * otherwise; the third slot is null, so it gets no button.
     */
    private Dialog createTermsDialog() {
    	TermsClickListener listener = new TermsClickListener(this);
    	
        String[] messages = new String[] { 
            ResourceManager.getString(this, (service != null && service.getDcbMode() == 4)? "back" : "accept_and_buy", new String[0]),
            ResourceManager.getString(this, "terms_and_conditions", new String[0]),
            null,
        };
        
        String language = getResources().getConfiguration().locale.getLanguage();
        String message = service.getLocalLegal();
        // English legal text wins when the local text is null or the device language is "en".
        // Example: language "de" with local text present keeps the local text.
        if (service.getEnglishLegal() != null && (message == null || "en".equals(language))) {
            message = service.getEnglishLegal();
        }
        Dialog dialog;
        dialog = dialogFactory.createWebDialog(message, messages, listener);
    	dialog.setOnCancelListener(new DialogCancelListener(this));
    	return dialog;
    }
    
    /**
     * Passing -1 makes every button slot null. The third button reads "back" only when the
     * factory's device check is true. The which value goes to PriceCancelListener; onCreateDialog
     * passes 4.
     */
    Dialog createPriceDialog(int which) {
        PriceInfoClickListener listener = new PriceInfoClickListener(this);
        String[] buttons = new String[] {
                ResourceManager.getString(this, (service != null && service.getDcbMode() == 4)? "ok" : "accept_and_buy", new String[0]),
                null,
                dialogFactory.isNookDevice()? ResourceManager.getString(this, "back", new String[0]) : null,
            };
        if (which == -1)
        	buttons = new String[] {null, null, null};
        String msg;
	    String language = getResources().getConfiguration().locale.getLanguage();
	    msg = service.getLocalInfo();
	    // Same language rule as the terms dialog, applied to the info texts.
	    if (service.getEnglishInfo() != null && (msg == null || "en".equals(language))) {
	    	msg = service.getEnglishInfo();
	    }
        Dialog dialog;
        dialog = dialogFactory.createWebDialog(msg, buttons, listener);
        dialog.setOnCancelListener(new PriceCancelListener(this, which));
        return dialog;
    }

    /**
     * Entry 0 is the "not applicable" choice, so each state sits one place higher than its array
     * index. values stays all null. Example: states A and B with saved state "b" select position
     * 2; an empty saved state selects 0; null or an unmatched state selects nothing (-1).
     */
    private Dialog createPaymentMethodDialog() {
        CreditCardState[] states = CreditCardState.getStates();
        String state = null;
        if (actionDialogBuilder != null) {
            state = actionDialogBuilder.getExtra("__state__");
        }
        int selectedPos = -1;
        String[] names = new String[states.length + 1];
        String[] values = new String[states.length + 1];
        names[0] = ResourceManager.getString(this, "cc_card_state_na", new String[0]);
        for (int i = 0, len = states.length; i < len; ++i) {
            names[i + 1] = states[i].getName();
            if (selectedPos == -1 && state != null && state.equalsIgnoreCase(states[i].value)) {
                selectedPos = i + 1;
            }
        }
        if (selectedPos == -1 && state != null && state.equals(""))
            selectedPos = 0;
        ChoiceAdapter adapter = new ChoiceAdapter(this, names, values);
        Dialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(adapter,
                                selectedPos, new CreditCardStateClickListener(this))
                            .setOnCancelListener(new DialogCancelListener(this)).create();
        // The title feature is requested after create() but before the dialog is shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Requires a non-null service. Labels come from each price's label and the second line from
     * its subtext.
     */
    private Dialog createProductChoiceDialog() {
        String[] names = new String[service.getPriceCount()];
        String[] values = new String[service.getPriceCount()];
        for (int i = 0, len = service.getPriceCount(); i < len; ++i) {
            Price priceItem = service.getPrice(i);
            names[i] = priceItem.getLabel();
            values[i] = priceItem.getSubtext();
        }
        // Preselects the second-to-last price, using the same formula as creditPriceIndex in
        // onServiceFetched. Example: 3 prices give 1, and 1 price gives 0.
        int selectedPos = Math.max(0, service.getPriceCount() - 2);
        
        ChoiceAdapter adapter = new ChoiceAdapter(this, names, values);
        Dialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(adapter,
                                selectedPos, new CreditsPriceClickListener(this))
                            .setOnCancelListener(new DialogCancelListener(this)).create();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onServiceFetchFailure(IOException e) {
        Logger.instance.info("MpActivity.onServiceFetchFailure");
        fetching = false;
        String msg = null;
        int errorCode = -1;
        Map<String, String> flurryMap = new HashMap<String, String>();
        
        if (e instanceof FetchException) {
            FetchException fe = (FetchException)e;
            errorCode = fe.getErrorCode();
            // The reason first holds the exception message; cases -2 and the default replace it
            // with the detail before logging the event.
            flurryMap.put("Reason", fe.getMessage());
            switch (errorCode) {
            case -74:
            	msg = ResourceManager.getString(this, "fetching_fail_no_data", new String[0]);
            	break;
            case -72:
            	Statistics.addEvent("Fetching failed (airplane mode)", flurryMap);
            	msg = ResourceManager.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
            	break;
            case -9:
            	Statistics.addEvent("Fetching failed (disabled country)", flurryMap);
            	msg = fe.getDetail();
            	break;
            case -2:
                flurryMap.put("Reason", fe.getDetail());
                Statistics.addEvent("Fetching failed (no data)", flurryMap);
            	msg = ResourceManager.getString(this, "fetching_fail_no_data", new String[0]);
            	break;
            case 1:
            	msg = fe.getMessage();
            	break;
            case 2:
            	msg = fe.getMessage();
            	break;
            case 5:
            case 6:
            case 31:
            case 51:
        		Statistics.addEvent("Fetching failed (unsupported country)", flurryMap);
            	msg = ResourceManager.getString(this, "fetching_fail_unsupported_country", new String[0]);
            	break;
            case 7:
            case 72:
        		Statistics.addEvent("Fetching failed (unsupported network)", flurryMap);
            	msg = ResourceManager.getString(this, "fetching_fail_unsupported_network", new String[0]);
            	break;
            case 21:
        		Statistics.addEvent("Fetching failed (forced widget fallback)", flurryMap);
            	msg = fe.getMessage();
            	break;
            default:
                flurryMap.put("Reason", fe.getDetail());
        		Statistics.addEvent("Fetching failed (generic)", flurryMap);
            	msg = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
            	break;
            }
            Logger.logMessage("Service fetch failed: " + fe.getDetail(), fe);
        } else {
        	flurryMap.put("Reason", "IO error: " + e.getMessage());
            Statistics.addEvent("Fetching failed (generic)", flurryMap);
        	msg = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
            Logger.logWarning("Service fetch failed", e);
        }
        Logger.instance.info("onServiceFetchFailure wutlar: " + flurryMap.toString());
        
        // fall back to the widget payment when possible
        if (DeviceInfo.isNetworkConnected(this) && Widget.initialized && !DeviceInfo.isNook()) {
        	service = Widget.createOrder(serviceId, appSecret);
        	fetchingErrorCode = errorCode;
        	startWidgetPayment();
        } else {
	        removeDialog(0);
	        
	        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	        flurryMap.put("Error message", "no widget fallback + " + msg);
	        Statistics.addEvent("Fetching failed", flurryMap);
	        finishWithError();
        }
    }

    @Override
    public void onServiceFetched(ServiceConfig data) {
        Logger.instance.info("MpActivity.onServiceFetched");
        
    	service = data;
    	fetching = false;
    	fetchingErrorCode = 0;
    	
    	removeDialog(0);
    	if (data.getDcbMode() == 3) {
    		startWidgetPayment();
    		return;
    	}
    	
    	// Example: a multiplier of 2.0 doubles the credits of every price. The default 1.0 leaves
    	// prices untouched.
    	if (creditsMultiplier != 1.0) {
            Logger.logMessage(String.format("Set credits multiplier to %.2f", Double.valueOf(creditsMultiplier)));
            for (int i = 0; i < data.getPriceCount(); i++) {
            	data.getPrice(i).multiplyCredits(creditsMultiplier);
            }
    	}
    	
		// MpService receives the configuration as a bundle through startService, in addition to
		// the existing binding.
		startService(new Intent(this, MpService.class).putExtra("com.fortumo.android.extra.SERVICE", data.toBundle()));
		if (data.getVirtualCreditSales()) {
			creditPriceIndex = Math.max(0, data.getPriceCount() - 2);
		}

        // Product type 1 is treated as non-consumable, matching the statistics label in onCreate.
        // It is refused for virtual credit sales and ends the flow through onPaymentProcessed.
        if (data.getVirtualCreditSales() && productType == 1) {
            Logger.logWarning("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
            onPaymentProcessed(payment);
        } else {
	    	if (data.getPriceCount() > 0) {
                // Mode 4 builds the payment right away and starts it 500 ms later behind the
                // processing dialog. Skip-payment-dialog services also wait 500 ms. All other
                // services show the cart dialog, with button order reversed when history is
                // loaded.
                if (data.getDcbMode() == 4) { 
                    showDialog(3);
                    buildPayment();
                    handler.postDelayed(new PaymentStartRunnable(this), 500L);
                } else if (data.getSkipPaymentDialog()) {
		        	showDialog(3);
		        	handler.postDelayed(new PaymentDelayRunnable(this), 500L);
		        } else {
                    Logger.logMessage("Show payment dialog");
                    dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", 
                        String.valueOf(data.isHistoryLoaded()));
		            removeDialog(0);
		            showDialog(2);
		            Statistics.addEvent("Payment dialog displayed", getServiceParams());
		        }
	    	} else {
	    		// A configuration with no prices cannot be paid and ends with an error.
	    		Logger.instance.warn("Price count is " + data.getPriceCount());
	    		finishWithError();
	    	}
        }
    }

	@Override
	public void finish() {
		// Whatever the outcome, a caller-supplied finishKey is stored as true in the private
		// preferences before the activity closes.
		if (finishKey != null) {
            SharedPreferences.Editor prefs = getSharedPreferences("com.fortumo.android.PREFS", MODE_PRIVATE).edit();
    		prefs.putBoolean(finishKey, true);
    		PreferencesHelper.commit(prefs);
        }
		super.finish();
	}
	
	/**
	 * Requires a non-null service. A zero-amount virtual placeholder price is appended to the
	 * service, and the payment built with it is saved to the database before the widget dialog (id
	 * 13) opens.
	 */
	private void startWidgetPayment() {
		Price price = new Price();
		price.setCreditsAmount("0");
		price.setVatRate("0");
		price.setCurrency("EUR");
		price.setAmount("0.00");
		price.setVirtual(true);
		price.setCreditsDescription("unknown");
		price.setProductName("unknown");
		service.addPrice(price);
		
    	Payment.Builder pb = new Payment.Builder(service);
    	pb.setSubscriberId(DeviceInfo.getSubscriberId(this));
    	pb.setProduct(productName, productType);
    	pb.setPrice(price);
    	payment = pb.build();
    	
    	Database db = Database.getInstance(getApplicationContext());
    	payment.save(db.getDatabase());
    	db.close();
    	
    	showDialog(13);
	}

	@Override
    public void onPaymentProcessed(final Payment message) {
        Logger.instance.info("activity.onPaymentProcessed(message)");
        removeDialog(3);
        if (message != null) {
            Statistics.addParam("message status", Integer.toString(message.getStatus()));
        }
        runOnUiThread(new PaymentResultTask(this, message));
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // Only state that can be rebuilt from a bundle is saved; fetcher and payment travel
        // through RetainedState instead.
        super.onSaveInstanceState(outstate);
        outstate.putBoolean(KEY_FETCHING, fetching);
        outstate.putInt(KEY_FETCHING_ERROR_CODE, fetchingErrorCode);
        outstate.putString(KEY_SERVICE_ID, serviceId);
        outstate.putString(EXTRA_IN_APP_SECRET, appSecret);
        outstate.putString(EXTRA_DISPLAY_STRING, displayString);
        if (service != null) {
            outstate.putBundle(KEY_SERVICE, service.toBundle());
            outstate.putInt(KEY_CREDIT_PRICE_INDEX, creditPriceIndex);
        }
        if (actionDialogBuilder != null) {
        	outstate.putBundle(KEY_ACTION_DIALOG_BUILDER, actionDialogBuilder.getArguments());
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.instance.info("configuration changed");
	}
	
	/**
	 * Status 4 with RESULT_OK; the result is logged only if nothing has been logged yet.
	 */
	public void finishSuccessfully() {
		removeDialog(13);
		
		Intent i = new Intent();
		i.putExtra(RESULT_BILLINGSTATUS, 4);
		i.putExtra(RESULT_PRODUCT_NAME, productName);
		i.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_OK, i);
		if (!resultSent) {
			Payment.logPaymentResult(this, 4, serviceId, productName);
			resultSent = true;
		}
		finish();
	}

	/**
	 * Status 0 with RESULT_CANCELED, under the same log-once rule as finishSuccessfully.
	 */
	public void cancel() {
		removeDialog(13);
		
		Intent i = new Intent();
		i.putExtra(RESULT_BILLINGSTATUS, 0);
		i.putExtra(RESULT_PRODUCT_NAME, productName);
		i.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_CANCELED, i);
		Logger.instance.info("activity.cancel()");
		if (!resultSent) {
			Payment.logPaymentResult(this, 0, serviceId, productName);
			resultSent = true;
		}
		finish();
	}

	/**
	 * Status 0 with RESULT_OK and no service id. Unlike the two methods above, it logs on every
	 * call without checking resultSent.
	 */
	public void finishWithError() {
		removeDialog(13);
		
		Intent i = new Intent().putExtra(RESULT_PRODUCT_NAME, productName).putExtra(RESULT_BILLINGSTATUS, 0);
		setResult(RESULT_OK, i);
		Payment.logPaymentResult(this, 0, serviceId, productName);
		finish();
	}

	/**
	 * With a payment and a bound service, cancellation is delegated to MpService and the activity
	 * stays open for its response. Otherwise the activity cancels directly.
	 */
	final void cancelPayment() {
        if (payment != null && payService != null) {
        	if (finishKey == null)
        		resultSent = true;
            payService.cancelPayment(payment);
        } else {
            cancel();
        }
    }
	
	/**
	 * Detaches and drops the fetcher. MpService is stopped only if its current listener is this
	 * activity, compared by hashCode, so a service already serving another instance keeps running.
	 */
	final void tearDown() {
		Logger.instance.info("MpActivity.tearDown()");
        removeDialog(0);

		if (serviceFetcher != null) {
			serviceFetcher.setListener(null);
			serviceFetcher = null;
        }
        if (payService != null) {
        	PaymentProcessor.PaymentListener listener = payService.getListener();
        	if (listener != null && listener.hashCode() == hashCode()) {
        		payService.setListener(null);
        		payService.stopSelf();
        		payService = null;
        	}
        }
	}
	
    @Override
	public void onPaymentStatus(HttpAction response, Payment message, int requestId) {
		if (this.requestId == requestId) {
			removeDialog(0);
			if (response.getNextAction() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.onPaymentStart(null);
				}
				removeDialog(1);
				payService.handleResult(response.getNextAction());
				return;
			}
			if (response.getResponseText() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.onPaymentStart(null);
				}
				removeDialog(1);
				// Requires payment to be non-null. A status other than 2 shows the text and
				// finishes; status 2 stores it as "__success__" in the builder parameters and
				// reshows dialog 1.
				if (payment.getStatus() != 2) {
					Toast.makeText(MpActivity.this, response.getResponseText(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					if (actionDialogBuilder != null) {
						actionDialogBuilder.getParams().put("__success__", response.getResponseText());
						showDialog(1);
					}
				}
				return;
			}
			// An error keeps the activity open so the action dialog can show it and the user can
			// retry.
			if (response.getErrorText() != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.onPaymentEnd(response.getErrorText());
				}
				Toast.makeText(MpActivity.this, response.getErrorText(), Toast.LENGTH_LONG).show();
				return;
			}
			if (message != null) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.onPaymentStart(null);
				}
				finish();
				return;
			}
			if (actionDialogBuilder != null) {
				actionDialogBuilder.onPaymentEnd("network");
			}
		}
	}

	@Override
	public void showFetchError(FetchException fe) {
		String key = "cc_unknown_error";
		switch (fe.getErrorCode()) {
		case -73:
		case -2:
			key = "cc_connection_error";
			break;
		case -72:
			key = "fetching_fail_airplane_mode_enabled";
			break;
		default:
			break;
		}
		Toast.makeText(this, ResourceManager.getString(this, key, new String[0]), Toast.LENGTH_LONG).show();
	}

	@Override
	public void setActionDialogBuilder(BillingDialogBase actionDialogBuilder) {
		this.actionDialogBuilder = actionDialogBuilder;
        // use the caller's logo, if one was given
        int logoResId;
        if ((logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1)) != -1) {
        	this.actionDialogBuilder.setIconId(logoResId);
        }
		if (service.getDcbMode() == 4)
			removeDialog(3);
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * Fresh map on each call, so callers can add entries without affecting others.
	 */
	final Map getServiceParams() {
        Map map = new HashMap<String,String>();
        map.put("service id", serviceId);
        return map;
    }

	/**
	 * Does nothing until MpService is bound. When no display string was given, it defaults to the
	 * selected price's name. Mode 4 applies the caller's amount and currency when at least one of
	 * them is set.
	 */
	private void buildPayment() {
		if (payService == null) {
			return;
		}
		Payment.Builder pb = new Payment.Builder(service);
		pb.setPriceIndex(creditPriceIndex);
		pb.setSubscriberId(DeviceInfo.getSubscriberId(this));
		pb.setProduct(productName, productType);
        if (displayString == null) {
            displayString = service.getPrice(creditPriceIndex).getName();
        }
        if (service.getDcbMode() == 4 && (priceAmount != null || priceCurrency != null)) {
        	pb.setAmountAndCurrency(priceAmount, priceCurrency);
        }
		payment = pb.build();
	}

	/**
	 * Rebuilds from the current creditPriceIndex and dispatches straight away.
	 */
	final void rebuildPayment() {
    	buildPayment();
    	onPaymentAccepted();
    }
	
	/**
	 * Does nothing without a bound service and a built payment. requestId is set to 0 before
	 * dispatching. The "Payment accepted" event is not recorded in mode 4.
	 */
	final void onPaymentAccepted() {
        if (payService == null || payment == null) {
            return;
        }
        requestId = 0;
        payService.dispatchPayment(payment);
        Statistics.addParam("currency", payment.getPriceCurrency());
        Statistics.addParam("virtual credits", service.getVirtualCreditSales());
        String isDoi = Boolean.toString(payment.getDoubleOptIn() != 0);
        DeviceInfo.OperatorInfo info = DeviceInfo.getOperatorInfo(this);
        String mcc = info.getMcc();
        String mnc = info.getMnc();
        Map flurryParams = getServiceParams();
        flurryParams.put("Double opt-in", isDoi);
        flurryParams.put("mcc", mcc);
        flurryParams.put("mnc", mnc);
        if (service.getDcbMode() != 4)
        	Statistics.addEvent("Payment accepted", flurryParams);
    }
}
