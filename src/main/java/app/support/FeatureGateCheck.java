package app.support;

final class FeatureGateCheck implements RuleCheck {
    private TraceLog owner;

    FeatureGateCheck(TraceLog service) {
        owner = service;
    }

    /**
     * This yields Boolean true only when task.extra is enabled and TraceLog is not suppressed.
     */
    @Override
    public final Object evaluate(StateBundle task) {
        boolean disableUnless = false;
        if (task.extra.enabled)
            disableUnless = !TraceLog.isSuppressed();
        return disableUnless;
    }
}
