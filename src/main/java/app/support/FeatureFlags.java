/*
 * Defines test switches that each hold an enabled and a disabled value, and picks one of them
 * depending on whether the build is debuggable.
 */
package app.support;

import com.pelvevik.DinoApp;

public enum FeatureFlags {
    TEST_PROMPT_ANR_TRACES(true, false),
    TEST_STRICT_MODE(false, false),
    TEST_IAB_REVERIFY(false, false);

    private final Object disabledValue;
    private final Object enabledValue;

    /**
     * Arguments come as enabled, then disabled. So TEST_PROMPT_ANR_TRACES resolves to true only on
     * debuggable builds, and the other two resolve to false.
     */
    private FeatureFlags(Object enabledValue, Object disabledValue) {
        this.enabledValue = enabledValue;
        this.disabledValue = disabledValue;
    }

    // The enabled value only applies to debuggable builds
    public final Object resolve() {
        if ((this.enabledValue != null || this.disabledValue != null) && !this.enabledValue.equals(this.disabledValue))
            return DinoApp.isDebuggable() ? this.enabledValue : this.disabledValue;

        return this.disabledValue;
    }
}
