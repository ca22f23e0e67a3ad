package app.support;

/**
 * Text is looked up by String or Enum key, and one form also takes a fallback string.
 */
public interface TextProvider {
    public abstract String getText();

    public abstract String getText(String key);

    public abstract String getText(Enum key1);

    public abstract String getText(Enum key1, String fallback);
}
