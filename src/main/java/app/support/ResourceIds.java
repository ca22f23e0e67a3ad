/*
 * Constant integer resource identifiers, grouped into drawable and string sets and referenced by
 * name. Each is a static final int, so the compiler copies its value into the code that reads it,
 * and a changed number here takes effect there only after that code is recompiled.
 */
package app.support;

public final class ResourceIds {
    /**
     * Drawable identifiers, reached as ResourceIds.DrawableResIds followed by the name.
     */
    public static final class DrawableResIds {
        public static final int accesslog_background = 2130837510;
        public static final int group_background = 2130837527;
        public static final int group_background_allow = 2130837528;
        public static final int group_background_allow_stateful = 2130837529;
        public static final int group_background_deny = 2130837530;
        public static final int group_background_deny_stateful = 2130837531;
        public static final int group_background_mix = 2130837532;
        public static final int group_background_mix_stateful = 2130837533;
        public static final int group_background_norule = 2130837534;
        public static final int group_background_norule_stateful = 2130837535;
        public static final int ic_launcher = 2130837542;
        public static final int ic_notification = 2130837544;
        public static final int item_pressed = 2130837554;
        public static final int list_background_notification = 2130837555;
        public static final int qr_back_stateful = 2130837563;
        public static final int sym_def_app_icon = 2130837571;
    }

    /**
     * String identifiers, reached as ResourceIds.StringResIds followed by the name.
     */
    public static final class StringResIds {
        public static final int app_name = 2131165189;
        public static final int filter_app_uninstalled = 2131165198;
        public static final int mediaserver_name = 2131165199;
        public static final int provider_authority = 2131165197;
    }
}
