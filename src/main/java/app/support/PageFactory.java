package app.support;

/**
 * Clients implement one of these to create the pages of a form
 */
public interface PageFactory {

    /**
     * Create a page for this particular key
     *
     * @param key key to identify the item that we use to create a page
     * @return the form item
     */
    FormItem createPage(String key);
}
