package app.support;

public interface Listener {
    /**
     * Shared listener that ignores every callback, for callers wanting no reports.
     */
    public static final Listener NONE = new Listener() {
        public final void onProgress(ShowcaseItem showcaseRendition) {
        }

        @Override
        public void onFailure(ShowcaseItem showcaseRendition) {

        }

        public final void onFinish() {
        }
    };

    void onProgress(ShowcaseItem showcaseRendition);

    void onFailure(ShowcaseItem showcaseRendition);

    void onFinish();

}
