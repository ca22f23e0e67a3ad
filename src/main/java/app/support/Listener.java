/*
 * A callback for progress, failure and completion reports about ShowcaseItem objects; NONE ignores
 * every call, for callers that need no notifications.
 */
package app.support;

public interface Listener {
    public static final Listener NONE = new Listener() {
        public final void onProgress(ShowcaseItem showcase) {
        }

        @Override
        public void onFailure(ShowcaseItem showcase) {

        }

        public final void onFinish() {
        }
    };

    void onProgress(ShowcaseItem showcase);

    void onFailure(ShowcaseItem showcase);

    void onFinish();

}
