/*
 * Builds and wires the dialog that shows the web payment widget. createDialog makes a title-less
 * dialog holding a WebView with id 1, with JavaScript and DOM storage on, and loads a widget URL
 * built from the payment, price and operator data; bindHandlers must then be called on that dialog
 * to expose the JavaScript bridge and attach the chrome, page and cancel handlers. The bridge and
 * any status poll after a cancel share one PaymentState. The outcome arrives either from the page
 * calling the bridge's onSuccess, onFailed or onClose, or from the poll a cancel starts, and both
 * routes end in MpActivity callbacks.
 */
package mp.lib.model;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.HashMap;

import mobilepayment.MpActivity;
import mobilepayment.Statistics;
import payment.lib.BillingStatusPoller;
import payment.lib.Database;
import payment.lib.DeviceInfo;
import payment.lib.HttpTask;
import payment.lib.Logger;
import payment.lib.SmsSender;
import payment.lib.UrlBuilder;

public class Widget
{
    public static class FortumoAndroid
    {
        private final Payment payment;
        private final ServiceConfig order;
        final WebView webView;
        private final MpActivity activity;

        public FortumoAndroid(MpActivity activity, ServiceConfig order, Payment payment, WebView webView)
        {
            this.activity = activity;
            this.order = order;
            this.payment = payment;
            this.webView = webView;
        }

        @JavascriptInterface
        public void onSuccess(final String id, final String amount, final String price, final String currency, final String creditName)
        {
            Logger.instance.info("FortumoAndroid.onSuccess");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("price", price);
            params.put("currency", currency);
            Statistics.addEvent("Widget payment succesful", params);

            Logger.instance.info("\tid: " + id);
            Logger.instance.info("\tamount: " + amount);
            Logger.instance.info("\tprice: " + price);
            Logger.instance.info("\tcurrency: " + currency);
            Logger.instance.info("\tcredit_name: " + creditName);

            // A credit name counts only when it is non-empty and not the literal string
            // "undefined".
            final boolean isCredit = !TextUtils.isEmpty(creditName) && !"undefined".equals(creditName);
            final boolean isSingleUnitCredit = "1".equals(amount);
            // Example: creditName "coins" with amount "100" switches the order and payment to
            // virtual credits; with amount "1" or an empty name only currency, price and status
            // are stored.
            if (isCredit && !isSingleUnitCredit)
            {
                // 1. configure virtual credit for order
                order.setVirtualCreditSales(true);
                // Expects the order to have at least one price entry; the first one receives the
                // credit name.
                order.getPrice(0).setCreditsName(creditName);
                // 2. setup payment for virtual credit
                payment.setCreditName(creditName);
                payment.setAmount(amount);
            }
            payment.setCurrency(currency);
            payment.setPrice(price);
            payment.setStatus(2);
            // A Database instance is opened just for this save and closed right after it.
            Database db = Database.getInstance(activity.getApplicationContext());
            SQLiteDatabase database = db.getDatabase();
            payment.save(database);
            db.close();
            payment.setActivity(activity);
            // Dialog 13 is removed before the activity is told about the processed payment.
            activity.removeDialog(13);
            activity.onPaymentProcessed(payment);
            finishOnUiThread();
        }

        @JavascriptInterface
        public void onFailed()
        {
            Logger.instance.info("FortumoAndroid.onFailed");
            Statistics.addEvent("Widget payment failed");
            activity.removeDialog(13);
            finishOnUiThread();
            // finishOnUiThread only posts the FinishRunnable, so from the bridge thread cancel is
            // called before that runnable executes.
            activity.cancel();
        }

        @JavascriptInterface
        public boolean sendSms(String to, String text)
        {
            Logger.instance.info("FortumoAndroid.sendSms");

            // required params must be there
            if (to == null || text == null || to.length() == 0)
            {
                Logger.warn(String.format("Required parameters are empty"));
                return false;
            }

            // Without the SEND_SMS grant the script gets false and nothing is sent.
            if (activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED)
            {
                Logger.warn(String.format("Required permission \"android.permission.SEND_SMS\" is NOT granted."));
                return false;
            }

            DeviceInfo.OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(activity);
            // no mcc and mnc means there is no usable operator
            if (operatorInfo.getMcc().equals("0") && operatorInfo.getMnc().equals("0"))
            {
                Logger.error(String.format("Cannot send SMS. No mcc/mnc"));
                return false;
            }

            SmsSender.send(to, text, null, null);
            // True only means the send was handed to SmsSender.
            return true;
        }

        @JavascriptInterface
        public void onClose()
        {
            Logger.instance.info("FortumoAndroid.onClose");
            activity.removeDialog(13);
            finishOnUiThread();
            activity.cancel();
        }

        private void finishOnUiThread()
        {
            Logger.instance.info("Widget downing tear.");
            // The teardown is handed to FinishRunnable on the UI thread, since dialog and WebView
            // work belongs there.
            activity.runOnUiThread(new FinishRunnable(this));
        }
    }

    /**
     * One instance per bound dialog, shared by the bridge, CancelListener and
     * PaymentResultListener; poller and database are non-null only while a post-cancel status poll
     * runs.
     */
    static class PaymentState
    {
        BillingStatusPoller poller;
        Database database;
        FortumoAndroid bridge;
    }

    public static boolean initialized = false;

    // Builds the dialog holding the WebView that loads the payment widget.
    @SuppressWarnings("deprecation") public static Dialog createDialog(final Context context,
                                                                       final Payment payment,
                                                                       final String tcPrice,
                                                                       final String tcCurrency,
                                                                       final String displayString,
                                                                       final double multiplier,
                                                                       final int inapp)
    {
        final Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // A new 1x1 ARGB_8888 bitmap is fully transparent, so the window behind the widget page is
        // see-through.
        window.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));

        WebView webview = new WebView(context);
        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        enableDomStorage(webview);
        // Colour 0 is fully transparent, matching the window background.
        webview.setBackgroundColor(0);
        // bindHandlers and CancelListener look up the WebView by this id, so it must stay 1.
        webview.setId(1);
        webview.setPadding(0, 0, 0, 0);
        webview.setFocusable(true);

        webview.setOnTouchListener(new TouchListener());

        LinearLayout view = new LinearLayout(context);
        ViewGroup.LayoutParams params;
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        view.addView(webview, params);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both dimensions wrap their content, so the minimum height keeps the layout from
        // collapsing to nothing while the page is still empty.
        view.setMinimumHeight(180);
        dialog.setContentView(view, params);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The window is hardware accelerated while the WebView itself is put on a software
            // layer, so only the WebView is drawn without the GPU.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            enableSoftwareRendering(webview);
        }
        // The payment code is passed as the id argument and ends up as the payment_code URL
        // parameter.
        String url = buildWidgetUrl(context, payment, multiplier, payment.getPaymentCode(), tcPrice, tcCurrency, displayString, inapp);
        Logger.instance.info(url);
        Statistics.addEvent("Starting to load widget");
        Statistics.addParam("widget", "true");
        webview.loadUrl(url);

        return dialog;
    }

    /**
     * Must be given a dialog made by createDialog, since it casts the view with id 1 to WebView.
     */
    public static void bindHandlers(final Dialog alert,
                                    final Payment payment,
                                    final MpActivity activity,
                                    final ServiceConfig order)
    {
        final PaymentState state = new PaymentState();
        WebView webview = (WebView) alert.findViewById(1);
        state.bridge = new FortumoAndroid(activity, order, payment, webview);
        webview.requestFocus();
        // The page's script reaches the bridge as a global object under this name.
        webview.addJavascriptInterface(state.bridge, "FortumoAndroid");

        // CancelListener gets the same state, so a poll started by a cancel reaches this bridge
        // through PaymentResultListener.
        alert.setOnCancelListener(new CancelListener(state, activity, payment));
        webview.setWebChromeClient(new AlertChromeClient());
        webview.setWebViewClient(new PaymentWebViewClient(activity));
    }

    public static ServiceConfig createOrder(String displayString, String serviceId)
    {
        ServiceConfig order = new ServiceConfig(displayString, serviceId);
        order.setDcbFlag(3);
        return order;
    }

    @TargetApi(7) private static void enableDomStorage(WebView webview)
    {
        // The version check stays alongside @TargetApi so older releases never call
        // setDomStorageEnabled.
        if (Build.VERSION.SDK_INT >= 7)
        {
            webview.getSettings().setDomStorageEnabled(true);
        }
    }

    @TargetApi(11) private static void enableSoftwareRendering(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Logger.instance.info("Software rendering enabled.");
        }
    }

    private static String buildWidgetUrl(final Context context,
                                         final Payment payment,
                                         final double multiplier,
                                         final String id,
                                         final String price,
                                         final String currency,
                                         final String displayString, final int inapp)
    {
        UrlBuilder urlBuilder = new UrlBuilder(HttpTask.createUriBuilder("https://widget.example/"));
        urlBuilder.addPath("mobile_widget");
        urlBuilder.setCountry(payment.getCountry());
        urlBuilder.addParam("service_id", payment.getServiceId());
        urlBuilder.addParam("user_id", payment.getUserId());

        // tc_price and tc_currency are sent only as a pair; if either one is empty, both are left
        // out.
        if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(currency))
        {
            urlBuilder.addParam("tc_price", price);
            urlBuilder.addParam("tc_currency", currency);
        }
        urlBuilder.addParam("product_name", payment.getProductName());
        if (!TextUtils.isEmpty(displayString))
        {
            urlBuilder.addParam("display_string", displayString);
        }
        // String.format uses the default locale, so 1.5 becomes "1.50", or "1,50" in a locale with
        // a decimal comma.
        urlBuilder.addParam("multiplier", String.format("%.2f", multiplier));
        urlBuilder.addParam("payment_code", id);
        urlBuilder.addParam("inapp", getInAppStatus(inapp));

        DeviceInfo.OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(context);
        urlBuilder.addParam("mnc", operatorInfo.getMnc());
        urlBuilder.addParam("mcc", operatorInfo.getMcc());

        String phoneNumber = DeviceInfo.getPhoneNumber(context);
        if (!TextUtils.isEmpty(phoneNumber))
        {
            urlBuilder.addParam("msisdn", phoneNumber);
        }
        urlBuilder.addParam("android", "9.1.2-o");

        String channelId = Statistics.getApkSource(context);

        // channel_id is added only when Statistics reports an APK source.
        if (channelId != null)
        {
            urlBuilder.addParam("channel_id", channelId);
        }
        return urlBuilder.build().toString();
    }

    /**
     * Maps the inapp code to a URL value: 0, -73, -71 and -7 give "tablet"; 5, 6, 7, 31, 32, 51
     * and 72 give "not_supported"; any other code, such as 1, gives "unknown".
     */
    public static String getInAppStatus(int inapp)
    {
        switch (inapp)
        {
            case 0:
            case -73:
            case -71:
            case -7:
            {
                return "tablet";
            }
            case 5:
            case 6:
            case 7:
            case 31:
            case 32:
            case 51:
            case 72:
                return "not_supported";
            default:
                return "unknown";
        }
    }
}
