package app.support;

/**
 * Texts in one language: looked up by error code or by Enum key, the latter optionally for a
 * country.
 */
public interface TextProvider {
    public abstract String getLanguage();

    public abstract String getText(String key);

    public abstract String getText(Enum key);

    public abstract String getText(Enum key, String country);
}
