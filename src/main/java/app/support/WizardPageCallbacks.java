package app.support;

/**
 * Callbacks between a wizard and the activity that shows it.
 */
public interface WizardPageCallbacks {

    /**
     * Marks the activity that hosts a wizard's pages; the pages reach it through
     * {@link PageFactory} and {@link ItemListener}.
     */
    interface PageCallback {
    }
}
