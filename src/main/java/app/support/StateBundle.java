/*
 * An immutable settings holder. The boolean sits in a nested Features object, read as
 * features.enabled, and both values are fixed at construction.
 */
package app.support;

/**
 * Settings for sending reports: the question to ask the user first (prompt; null asks nothing)
 * and whether reports are sent at all (features.enabled).
 */
final class StateBundle {
    final String prompt;
    final Features features;

    StateBundle(String prompt, boolean sendReports) {
        this.prompt = prompt;
        features = new Features(sendReports);
    }

    static final class Features {
        final boolean enabled;

        Features(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
