/*
 * Each of the six EventRecorder callbacks has an empty body and the class has no fields, so
 * calling them any number of times has no effect.
 */
package app.support;

/**
 * Event recorder that ignores every call.
 */
final class NoOpListener implements EventRecorder {
	@Override public final void onCrash(CrashEvent crashEvent) {}
	@Override public final void onSetup(StateBundle opts, String json) {}
	@Override public final void onClear() {}
	@Override public final void onFlush() {}
	@Override public final void onStart() {}
	@Override public final void onStop() {}
}
