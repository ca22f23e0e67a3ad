package app.support;

/**
 * Settings for sending reports: the question to ask the user first (tertiary; null asks nothing)
 * and whether reports are sent at all (extra.enabled).
 */
final class StateBundle {
    final String tertiary;
    final Features extra;

    StateBundle(String prompt, boolean sendReports) {
        tertiary = prompt;
        extra = new Features(sendReports);
    }

    static final class Features {
        final boolean enabled;

        Features(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
