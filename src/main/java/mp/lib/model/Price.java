/*
 * Holds the settings of one price point as plain string and flag fields set one by one, and
 * derives display values from them. getOptinType classifies the opt-in profile, and getName,
 * getLabel and getSubtext pick display texts with fallbacks. isFree parses the amount, and
 * multiplyCredits rescales the credit amount in place and records the factor it used. It
 * implements Serializable, so all these fields, appliedMultiplier included, are part of its
 * serialized form.
 */
package mp.lib.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * One price point of a service: what it costs, where its SMS goes and how the confirmation reads,
 * and, with virtual credits, how many credits it buys.
 */
public class Price implements Serializable {
    /**
     * Amounts are kept as text and parsed only where a number is needed: isFree for amount,
     * multiplyCredits for creditsAmount.
     */
    private String amount;
    private String currency;
    private String code;
    private boolean vatIncluded;
    private String vatRate;
    private String display;
    private boolean virtual;

    private String shortcode;
    private String keyword;
    private String confirmationPattern;
    private String failedPattern;

    private String optInShortcode;
    private String optInKeyword;
    private String mtPattern;
    private String moPattern;
    private boolean optional;

    private String creditsAmount;
    private String creditsName;
    private String creditsDisplay;
    private String creditsDescription;
    /**
     * True unless the service fixes the credits; when false, multiplyCredits changes nothing.
     */
    private boolean multiplier = true;
    /**
     * Stays 1.0 until a multiplication succeeds, then holds the last factor applied, not the
     * product of all of them: calling multiplyCredits twice with 2 multiplies the credits by 4 but
     * leaves 2 here.
     */
    private double appliedMultiplier = 1.0;

    private String productName;

    public void setAmount(String amount) { this.amount = amount; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setCode(String code) { this.code = code; }
    public void setVatIncluded(boolean vatIncluded) { this.vatIncluded = vatIncluded; }
    public void setVatRate(String vatRate) { this.vatRate = vatRate; }
    public void setDisplay(String display) { this.display = display; }
    public void setVirtual(boolean virtual) { this.virtual = virtual; }
    public void setShortcode(String shortcode) { this.shortcode = shortcode; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public void setConfirmationPattern(String pattern) { this.confirmationPattern = pattern; }
    public void setFailedPattern(String pattern) { this.failedPattern = pattern; }
    public void setOptInShortcode(String shortcode) { this.optInShortcode = shortcode; }
    public void setOptInKeyword(String keyword) { this.optInKeyword = keyword; }
    public void setMtPattern(String pattern) { this.mtPattern = pattern; }
    public void setMoPattern(String pattern) { this.moPattern = pattern; }
    public void setOptional(boolean optional) { this.optional = optional; }
    public void setCreditsAmount(String amount) { this.creditsAmount = amount; }
    public void setCreditsName(String name) { this.creditsName = name; }
    public void setCreditsDisplay(String display) { this.creditsDisplay = display; }
    public void setCreditsDescription(String description) { this.creditsDescription = description; }
    public void setMultiplier(boolean multiplier) { this.multiplier = multiplier; }
    public void setProductName(String productName) { this.productName = productName; }

    public String getAmount() { return amount; }
    public String getCurrency() { return currency; }
    public String getCode() { return code; }
    public String getDisplayText() { return display; }
    public String getShortcode() { return shortcode; }
    public String getKeyword() { return keyword; }
    public String getConfirmationPattern() { return confirmationPattern; }
    public String getFailedPattern() { return failedPattern; }
    public String getOptInKeyword() { return optInKeyword; }
    public String getMtPattern() { return mtPattern; }
    public String getCreditsAmount() { return creditsAmount; }
    public String getCreditsName() { return creditsName; }
    public double getAppliedMultiplier() { return appliedMultiplier; }

    /**
     * 0 without an opt-in profile, 1 when the opt-in reply is required, 3 when it is optional.
     */
    public int getOptinType() {
        // Either opt-in field alone is enough for an opt-in profile, and optional matters only
        // once one is present. Example: an empty keyword, a set mtPattern and optional true give
        // 3.
        if (TextUtils.isEmpty(optInKeyword) && TextUtils.isEmpty(mtPattern)) {
            return 0;
        }
        return optional ? 3 : 1;
    }

    /**
     * What is bought: the credits text with virtual credits, else the product name.
     */
    public String getName() {
        // An empty or null creditsDisplay falls through to productName, which may itself be null.
        return !TextUtils.isEmpty(creditsDisplay) ? creditsDisplay : productName;
    }

    /**
     * The row text of the price choice: the credits text, falling back to the price text.
     */
    public String getLabel() {
        return !TextUtils.isEmpty(creditsDisplay) ? creditsDisplay : display;
    }

    /**
     * The second line of the price choice: the price text.
     */
    public String getSubtext() {
        // Without display text it joins amount and currency, so 0.99 and EUR give "0.99 EUR"; a
        // null part comes out as the text null.
        return !TextUtils.isEmpty(display) ? display : amount + " " + currency;
    }

    public boolean isFree() {
        try {
            // Any unparseable or null amount counts as not free, since the catch takes the parse
            // exception; "0.00" parses to 0 and is free.
            return Double.parseDouble(amount) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Multiplies the credits this price buys, unless the service marks them as fixed. A whole
     * result is written without decimals.
     */
    public void multiplyCredits(double factor) {
        // Example: credits "100" times 1.5 give 150.0, which is whole and is written "150"; "10"
        // times 0.25 give 2.5, which is written "2.50".
        if (!multiplier || TextUtils.isEmpty(creditsAmount)) {
            return;
        }
        try {
            double value = Double.parseDouble(creditsAmount) * factor;
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so
            // the result parses again on a later call.
            creditsAmount = value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ENGLISH, "%.2f", value);
            // Only reached after a successful parse, so a non-numeric credit amount leaves the
            // multiplier at its previous value.
            appliedMultiplier = factor;
        } catch (NumberFormatException e) {
            // credits that are not a number stay as they are
        }
    }
}
