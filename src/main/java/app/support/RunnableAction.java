/*
 * Adapts a Runnable to TaskBase, so execute simply runs the given action.
 */
package app.support;

final class RunnableAction extends TaskBase {

    private Runnable task;

    RunnableAction(final NamedThreadFactory namedThreadFactory,
            final Runnable action) {
        super();
        task = action;
    }

    @Override
    public final void execute() {
        task.run();
    }

}
