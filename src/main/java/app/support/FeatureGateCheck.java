package app.support;

final class FeatureGateCheck implements RuleCheck {
    private TraceLog owner;

    FeatureGateCheck(TraceLog service) {
        owner = service;
    }

    /**
     * This yields Boolean true only when settings.features is enabled and TraceLog is not suppressed.
     */
    @Override
    public final Object evaluate(StateBundle settings) {
        boolean proceed = false;
        if (settings.features.enabled)
            proceed = !TraceLog.isSuppressed();
        return proceed;
    }
}
