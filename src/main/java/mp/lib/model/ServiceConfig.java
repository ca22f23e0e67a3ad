/*
 * Holds one service's payment settings: identity and secret, display texts, prices, an optional
 * CCB action, a cancel action, an offer trigger and a FIFO queue of DCB actions. The Bundle
 * constructor and toBundle use the same keys, so a config can be written out and rebuilt. Nested
 * actions are stored as sub-bundles and rebuilt through ActionFactory. DcbProcessorThread consumes
 * the queue through pollDcbAction, SmsTriggerListener refills it through addDcbAction, and
 * toBundle empties it while writing it out. validate checks the required fields.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import payment.lib.FetchException;
import payment.lib.Logger;
import payment.lib.PaymentEvent;

public class ServiceConfig {

    private String creditName;
    private String serviceId;
    private String appSecret;
    private String name;
    private boolean sandbox;
    private boolean showHistory;
    private boolean skipPaymentDialog;
    private boolean historyLoaded;
    private boolean virtualCreditSales;
    /**
     * Default of 60, also used when a bundle has no TIMEOUT entry.
     */
    private long timeout = 60;
    private String vat;

    private String supportWebsite;
    private String supportEmail;
    private String supportPhone;
    private String englishInfo;
    private String localInfo;
    private String englishLegal;
    private String localLegal;
    private String englishPending;
    private String localPending;
    private String footer;
    private String footerLinkText;
    private String footerLinkUrl;
    private String alternativeFlow;
    private boolean enablePendingText;
    private String confirmationText = null;
    private String confirmationHtml = null;

    private ArrayList prices = new ArrayList();
    private PaymentHandler ccbAction;
    private boolean ccbEncEnabled;
    private String ccbEncKey;
    private int dcbFlag = 0;  // 1 = use DCB
    /**
     * A LinkedList used as a queue: add appends at the tail and poll takes from the head, so
     * actions run in the order added. Payment events share this queue.
     */
    private LinkedList dcbActions;
    private PaymentHandler cancelAction;
    private PaymentEvent offerTrigger;

    /**
     * Sets only the id and secret. The info and legal texts start as null, so validate fails until
     * at least one of each is set.
     */
    public ServiceConfig(String serviceId, String secret) {
        this.serviceId = serviceId;
        this.appSecret = secret;
        this.prices = new ArrayList();
        dcbActions = new LinkedList();
    }

    /**
     * With a null bundle, every field keeps its default: empty prices and queue, timeout 60,
     * dcbFlag 0 and enablePendingText false.
     */
    public ServiceConfig(Context context, Bundle p) {
        prices = new ArrayList();
        dcbActions = new LinkedList();

        if (p != null) {
            serviceId = p.getString("SERVICEID");
            appSecret = p.getString("APPID");
            name = p.getString("NAME");
            // No default is given, so a missing entry reads as false.
            sandbox = p.getBoolean("IS_SANDBOX");
            showHistory = p.getBoolean("SHOW_HISTORY", false);
            skipPaymentDialog = p.getBoolean("SKIP_PAYMENT_DIALOG", false);
            virtualCreditSales = p.getBoolean("VIRTUAL_CREDIT_SALES", false);
            vat = p.getString("VAT");
            timeout = p.getLong("TIMEOUT", 60);
            setCreditName(p.getString("CREDIT_NAME"));

            supportWebsite = p.getString("SUPPORTWEBSITE");
            supportEmail = p.getString("SUPPORTEMAIL");
            supportPhone = p.getString("SUPPORTPHONE");
            englishInfo = p.getString("ENGLISHINFO");
            localInfo = p.getString("LOCALINFO");
            englishLegal = p.getString("ENGLISHLEGAL");
            localLegal = p.getString("LOCALLEGAL");
            englishPending = p.getString("ENGLISHPENDING");
            localPending = p.getString("LOCALPENDING");
            footer = p.getString("FOOTER");
            footerLinkText = p.getString("FOOTER_LINK_TEXT");
            footerLinkUrl = p.getString("FOOTER_LINK_URL");
            alternativeFlow = p.getString("ALTERNATIVE_FLOW");
            // Defaults to true when the key is absent, unlike the false that a null bundle leaves
            // in place.
            enablePendingText = p.getBoolean("ENABLE_PENDING_TEXT", true);
            confirmationText = p.getString("KEY_CONFIRMATION_TEXT");
            confirmationHtml = p.getString("KEY_CONFIRMATION_HTML");

            // Replaces the empty list created above with the stored list.
            prices = (ArrayList) p.getSerializable("PRICES");
            if (p.getBundle("KEY_OFFER_TRIGGER") != null) {
                // The rebuilt action is cast to PaymentEvent, so the stored bundle must describe
                // an event.
                offerTrigger = (PaymentEvent) ActionFactory.create(context, this, p.getBundle("KEY_OFFER_TRIGGER"));
            }

            Bundle ccb = p.getBundle("KEY_CCB_ACTION");
            if (ccb != null) {
                ccbAction = ActionFactory.create(context, this, ccb);
                if (ccbAction != null)
                    Logger.log.info("Setting " + ccbAction.getName() + " to ccbAction");
                else
                    Logger.log.info("Trying to deserialize CCB action but it is null");
            }


            ccbEncEnabled = p.getBoolean("KEY_CCB_ENC_ENABLED", false);
            ccbEncKey = p.getString("KEY_CCB_ENC_KEY");

            // The DCB action count is read from "PRICE_COUNT", the key toBundle writes it under.
            // Entries are read in order, so a count of 3 reads DCB_0, DCB_1 and DCB_2, and the
            // queue order is kept.
            int dcbCount = p.getInt("PRICE_COUNT", 0);
            Bundle dcb;
            if ((dcb = p.getBundle("DCB_CANCEL")) != null) {
                setCancelAction(ActionFactory.create(context, this, dcb));
            }

            Logger.log.info("MpService reading " + dcbCount + " DCB actions");
            for (int i = 0; i < dcbCount; i++) {
                PaymentHandler action = ActionFactory.create(context, this, p.getBundle("DCB_" + i));
                // Actions that fail to rebuild are skipped, so the queue can end up shorter than
                // the stored count.
                if (action != null) {
                    Logger.log.info("Adding " + action.getName() + " to dcbActions");
                    dcbActions.add(action);
                } else {
                    Logger.log.info("Trying to deserialize DCB action but it is null");
                }
            }
            Logger.log.info("DcbActions count: " + getDcbActionCount());

            dcbFlag = p.getInt("IS_DCB", 0);
        }
    }

    /**
     * Checks run in this order, and the first failure throws with code -4: id, secret, one info
     * text, one legal text, and a non-empty DCB queue when dcbFlag is 1. Because toBundle drains
     * the queue, a config with dcbFlag 1 fails the last check once it has been written out.
     */
    public void validate() throws FetchException {

        if (TextUtils.isEmpty(serviceId))
            throw new FetchException(true, -4,
                    "Service validation error: service field serviceId is empty");

        if (TextUtils.isEmpty(appSecret))
            throw new FetchException(true, -4,
                    "Service validation error: service field inAppSecret is empty");

        if (TextUtils.isEmpty(localInfo) && TextUtils.isEmpty(englishInfo))
            throw new FetchException(true, -4,
                    "Service validation error: service info text should be specified");

        if (TextUtils.isEmpty(localLegal) && TextUtils.isEmpty(englishLegal))
            throw new FetchException(true, -4,
                    "Service validation error: service legal text should be specified");

        // Only flag value 1 needs actions. Since the check reads the flag rather than getDcbMode,
        // a CCB action does not relax it.
        if (dcbFlag == 1 && dcbActions.isEmpty())
            throw new FetchException(true, -4,
                    "Service validation error: if dcb active, service dcb actions can't be empty");
    }

    public boolean getSandbox() {
        return sandbox;
    }


    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }


    public boolean getEnablePendingText() {
        return enablePendingText;
    }


    public void setEnablePendingText(boolean enable) {
        this.enablePendingText = enable;
    }


    public String getAlternativeFlow() {
        return alternativeFlow;
    }

    public void setAlternativeFlow(String alternativeFlow) {
        this.alternativeFlow = alternativeFlow;
    }

    public void setShowHistory(boolean value) {
        showHistory = value;
    }

    public boolean getSkipPaymentDialog() {
        return skipPaymentDialog;
    }

    public void setSkipPaymentDialog(boolean value) {
        skipPaymentDialog = value;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getName() {
        return name;
    }

    public boolean getVirtualCreditSales() {
        return virtualCreditSales;
    }

    public void setVirtualCreditSales(boolean value) {
        virtualCreditSales = value;
    }

    public void setSupportWebsite(String value) {
        supportWebsite = value;
    }

    public void setSupportEmail(String value) {
        supportEmail = value;
    }

    public void setSupportPhone(String value) {
        supportPhone = value;
    }

    public String getEnglishInfo() {
        return englishInfo;
    }

    public void setEnglishInfo(String value) {
        englishInfo = value;
    }

    public String getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(String value) {
        localInfo = value;
    }


    public String getEnglishLegal() {
        return englishLegal;
    }

    public void setEnglishLegal(String value) {
        englishLegal = value;
    }

    public String getLocalLegal() {
        return localLegal;
    }

    public void setLocalLegal(String value) {
        localLegal = value;
    }

    public int getPriceCount() {
        return prices.size();
    }

    public void addPrice(Price price) {
        prices.add(price);
    }

    public Price getPrice(int index) {
        return (Price) prices.get(index);
    }

    public PaymentHandler getCcbAction() {
        return ccbAction;
    }

    public void setCcbAction(PaymentHandler action) {
        this.ccbAction = action;
    }

    /**
     * Returns the key only while encryption is enabled. toBundle still writes the raw key whether
     * or not encryption is enabled.
     */
    public String getCcbEncKey() {
        if (ccbEncEnabled) {
            return ccbEncKey;
        } else
            return null;
    }

    public void setCcbEncEnabled(boolean enable) {
        ccbEncEnabled = enable;
    }

    public void setCcbEncKey(String key) {
        this.ccbEncKey = key;
    }

    /**
     * The count drops as actions are polled. DcbProcessorThread loops while it is above zero and
     * waits on the lock when it reaches zero with triggers pending.
     */
    public int getDcbActionCount() {
        return dcbActions.size();
    }

    public void addDcbAction(PaymentHandler action) {
        dcbActions.add(action);
    }

    /**
     * An event joins the DCB queue; when the queue reaches it, it waits for its SMS.
     */
    public void addPaymentEvent(PaymentEvent event) {
        dcbActions.add(event);
    }

    /**
     * Removes and returns the head of the queue, or null when the queue is empty.
     */
    public PaymentHandler pollDcbAction() {
        return (PaymentHandler) dcbActions.poll();
    }

    public void setDcbFlag(int flag) {
        dcbFlag = flag;
    }

    /**
     * Any CCB action forces mode 4 whatever the flag holds; for example, dcbFlag 1 with a CCB
     * action set still gives 4.
     */
    public int getDcbMode() {
        if (ccbAction != null) {
            return 4;
        } else {
            return dcbFlag;
        }
    }

    public String getVat() {
        return vat;
    }


    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getConfirmationText() {
        return confirmationText;
    }

    public void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    public Bundle toBundle() {
        Bundle p = new Bundle();
        p.putString("SERVICEID", serviceId);
        p.putString("APPID", appSecret);
        p.putString("NAME", name);
        p.putBoolean("IS_SANDBOX", sandbox);
        p.putBoolean("SHOW_HISTORY", showHistory);
        p.putBoolean("SKIP_PAYMENT_DIALOG", skipPaymentDialog);
        p.putBoolean("VIRTUAL_CREDIT_SALES", virtualCreditSales);
        p.putString("VAT", vat);
        p.putString("CREDIT_NAME", creditName);
        p.putLong("TIMEOUT", timeout);

        p.putString("SUPPORTWEBSITE", supportWebsite);
        p.putString("SUPPORTEMAIL", supportEmail);
        p.putString("SUPPORTPHONE", supportPhone);
        p.putString("ENGLISHINFO", englishInfo);
        p.putString("LOCALINFO", localInfo);
        p.putString("ENGLISHLEGAL", englishLegal);
        p.putString("LOCALLEGAL", localLegal);
        p.putString("ENGLISHPENDING", englishPending);
        p.putString("LOCALPENDING", localPending);
        p.putString("FOOTER", footer);
        p.putString("FOOTER_LINK_TEXT", footerLinkText);
        p.putString("FOOTER_LINK_URL", footerLinkUrl);
        p.putString("ALTERNATIVE_FLOW", alternativeFlow);
        p.putBoolean("ENABLE_PENDING_TEXT", enablePendingText);
        p.putString("KEY_CONFIRMATION_TEXT", confirmationText);
        p.putString("KEY_CONFIRMATION_HTML", confirmationHtml);
        // The list is stored as it is, and the constructor reads it back under the same key.
        p.putSerializable("PRICES", prices);
        // The offer trigger, CCB action and cancel action are written only when set. The
        // constructor likewise rebuilds each one only if its sub-bundle is present.
        if (offerTrigger != null) {
            p.putBundle("KEY_OFFER_TRIGGER", offerTrigger.toBundle());
        }

        p.putBoolean("KEY_CCB_ENC_ENABLED", ccbEncEnabled);
        p.putString("KEY_CCB_ENC_KEY", ccbEncKey);
        if (ccbAction != null) {
            Logger.log.info("MpService persisting the CCB action");
            p.putBundle("KEY_CCB_ACTION", ccbAction.toBundle());
        }
        if (cancelAction != null) {
            p.putBundle("DCB_CANCEL", cancelAction.toBundle());
        }

        p.putInt("IS_DCB", dcbFlag);

        // The count has to be written before the loop below, because the loop polls the queue down
        // to zero.
        p.putInt("PRICE_COUNT", getDcbActionCount());
        Logger.log.info("MpService persisting " + getDcbActionCount() + " DCB actions");
        // drains the DCB action queue while writing it out
        for (int i = 0; getDcbActionCount() > 0; p.putBundle(
                "DCB_" + i, pollDcbAction().toBundle()), i++)
            ;
        // On return the queue is empty. This instance has lost its DCB actions, and the bundle now
        // holds the only copy.
        return p;
    }

    /**
     * Empties the list in place.
     */
    public void clearPrices() {
        prices.clear();
    }

    @Override
    public String toString() {
        return null;
    }

    public void setCreditName(String s) {
        creditName = s;
    }

    public void setTimeout(long value) {
        timeout = value;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setEnglishPending(String value) {
        englishPending = value;
    }

    public String getEnglishPending() {
        return englishPending;
    }

    public void setLocalPending(String value) {
        localPending = value;
    }

    public String getLocalPending() {
        return localPending;
    }

    public void setCancelAction(PaymentHandler action) {
        this.cancelAction = action;
    }

    public PaymentHandler getCancelAction() {
        return cancelAction;
    }

    public void setConfirmationHtml(String value) {
        confirmationHtml = value;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public String getFooterLinkText() {
        return footerLinkText;
    }

    public void setFooterLinkText(String footerLinkText) {
        this.footerLinkText = footerLinkText;
    }

    public String getFooterLinkUrl() {
        return footerLinkUrl;
    }

    public void setFooterLinkUrl(String footerLinkUrl) {
        this.footerLinkUrl = footerLinkUrl;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooter() {
        return footer;
    }

    /**
     * historyLoaded is not written by toBundle, so a config rebuilt from a bundle starts with it
     * false.
     */
    public boolean isHistoryLoaded() {
        return historyLoaded;
    }

    public void setHistoryLoaded(boolean value) {
        historyLoaded = value;
    }

}
