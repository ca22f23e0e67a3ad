/*
 * Checks the Swedish TextProvider directly and through ErrorFormatter. Texts are looked up by
 * MessageKey, by key plus country, and by error code. ErrorFormatter translates only when the
 * default locale's language matches the table, and otherwise returns the code itself.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;

/** F5: the Swedish table answers by key, by key and country, and by error code. */
public class SwedishMessagesTest {
    private final TextProvider texts = new SwedishMessages();

    @Test
    public void answersByKeyCountryAndCode() {
        assertEquals("sv", texts.getLanguage());
        assertEquals("Autentiserar", texts.getText(MessageKey.AUTHENTICATING));
        String defaultText = texts.getText(MessageKey.CONSENT_AGREEMENT_FUTURE_PAYMENTS);
        assertNotEquals(defaultText, texts.getText(MessageKey.CONSENT_AGREEMENT_FUTURE_PAYMENTS, "DE"));
        // Upper-case "DE" selects a country-specific text while lower-case "de" falls back to the
        // default, so country matching is case sensitive.
        assertEquals(defaultText, texts.getText(MessageKey.CONSENT_AGREEMENT_FUTURE_PAYMENTS, "de"));
        assertEquals("Ett fel har intr\u00E4ffat.", texts.getText("invalid_request"));
        // An unknown error code gives null from the table.
        assertNull(texts.getText("no_such_code"));
    }

    @Test
    public void errorsShowInTheTablesLanguageOnly() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("sv", "SE"));
            assertEquals("Ett fel har intr\u00E4ffat.", ErrorFormatter.format("invalid_request"));
            // ErrorFormatter returns an unknown code unchanged instead of null.
            assertEquals("no_such_code", ErrorFormatter.format("no_such_code"));
            Locale.setDefault(Locale.US);
            // Under a US default locale even a known code is left untranslated.
            assertEquals("invalid_request", ErrorFormatter.format("invalid_request"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
