package app.support;

import java.util.ArrayList;

/**
 * The pages of a wizard, in the order they are shown.
 */
public class WizardPageList extends ArrayList<FormItem> {
}
