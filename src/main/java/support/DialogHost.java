package support;

/**
 * The owner of a billing dialog, as BillingDialogListener.getHost hands it on. It has no members
 * of its own; nothing calls into it.
 */
public interface DialogHost {
}
