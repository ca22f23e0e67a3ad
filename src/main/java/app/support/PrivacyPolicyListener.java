/*
 * A callback with one method, called to open the privacy policy; nothing is passed or returned.
 */
package app.support;

public interface PrivacyPolicyListener {
    void openPrivacyPolicy();
}
