/*
 * Supplies Swedish user-interface and error texts from three lookup tables that a static
 * initializer fills once, when the class is loaded. Plain texts are keyed by MessageKey constants.
 * Country variants are keyed by strings made of the constant's text, a bar and a country code.
 * Error texts are keyed by the codes or names reported back to the app. The two-argument getText
 * checks the country table first and falls back to the plain table; the other lookups read one
 * table each and return null for keys with no entry. Instances hold no state of their own, so
 * every instance reads the same shared tables.
 */
package app.support;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TextProvider for the language code returned by getLanguage. The class declares no
 * instance fields, so any number of instances answer identically. Adding a text means one more put
 * in the static block. A key left out yields null from the matching getText rather than an
 * exception, so callers receive null for anything not listed here.
 */
public final class SwedishMessages implements TextProvider
{

  /**
   * Default texts keyed directly by MessageKey enum values. The map is a raw type, so the compiler
   * checks neither key nor value types. A put with a non-String value would only fail later, at
   * the String cast in getText.
   */
  private static Map messages;
  /**
   * Per-country overrides for a small subset of MessageKey texts. The keys are plain strings such
   * as "FUTURE_PAYMENT_LEGAL_DETAILS|DE". Because they are literals, renaming a MessageKey
   * constant is not caught by the compiler; lookups for that constant would quietly fall back to
   * the default text.
   */
  private static Map countryMessages;
  /**
   * Error texts keyed by strings: numeric codes such as "10001" and names in upper or lower case
   * such as "VALIDATION_ERROR" or "invalid_user". HashMap compares keys with String.equals, so a
   * lookup must match exactly, including case, with no surrounding spaces.
   */
  private static Map errorMessages;

  /**
   * Runs once, when the JVM initialises the class and before any of its static state can be read.
   * Class initialisation is serialised by the JVM, so the maps are fully filled by the time any
   * getText call sees them. Nothing outside this block writes to the private maps, so the tables
   * stay fixed from then on. A second put with an existing key would replace the earlier value
   * without any warning.
   */
  static 
  {
    // The three maps are created before any put below. A put on a field that is still null would
    // throw NullPointerException inside the initializer. That fails class initialisation, and
    // every later use of the class then throws NoClassDefFoundError.
    messages = new HashMap();
    countryMessages = new HashMap();
    errorMessages = new HashMap();
    // Non-ASCII letters throughout are written as Unicode escape sequences. The Java compiler
    // turns these into the real characters before parsing, so the source stays plain ASCII and the
    // file's text encoding cannot change the stored strings.
    messages.put(MessageKey.AUTHENTICATING, "Autentiserar");
    messages.put(MessageKey.BACK_BUTTON, "Tillbaka");
    messages.put(MessageKey.CANCEL, "Avbryt");
    // The trailing ellipsis is one escaped character (code point 2026), not three dots, so
    // length() counts it as a single char after the space.
    messages.put(MessageKey.CHECKING_DEVICE, "Enheten kontrolleras \u2026");
    messages.put(MessageKey.CLEAR_CREDIT_CARD_INFO, "Ta bort kortuppgifter");
    messages.put(MessageKey.CONFIRM, "Bekr\u00E4fta");
    messages.put(MessageKey.CONFIRM_CLEAR_CREDIT_CARD_INFO, "Vill du ta bort kortuppgifterna?");
    messages.put(MessageKey.CONFIRM_CHARGE_CREDIT_CARD, "Debitera kort");
    messages.put(MessageKey.CONFIRM_LOG_OUT, "Vill du logga ut fr\u00E5n PayPal?");
    messages.put(MessageKey.CONFIRM_SEND_PAYMENT, "G\u00F6r betalning");
    messages.put(MessageKey.CONSENT_AGREEMENT_AGREE, "Godk\u00E4nn");
    // Texts containing %s follow java.util.Formatter syntax. If such a text is passed to
    // String.format, the single %s takes the first argument. A literal percent sign added to such
    // a text would have to be written as %%, or formatting would throw.
    messages.put(MessageKey.CONSENT_AGREEMENT_INTRO, "%s ber dig att:");
    // Carries HTML, and the %s sits inside an href attribute, so the supplied argument becomes a
    // link target. The text only shows as a link where the caller renders HTML.
    messages.put(MessageKey.CONSENT_AGREEMENT_FUTURE_PAYMENTS, "F\u00F6rgodk\u00E4nn framtida betalningar som g\u00F6rs fr\u00E5n ditt <a href='%s'>PayPal-konto</a>.");
    messages.put(MessageKey.CONSENT_AGREEMENT_PROFILE, "dela grundl\u00E4ggande kontoinformation");
    // Uses explicit argument indexes, so arguments are bound by position, not by where the
    // placeholders appear. With String.format(text, a, b, c), b and c fill the two links and a
    // lands at the end of the sentence. Indexed placeholders can appear in any order in the text
    // without the caller changing its argument order.
    messages.put(MessageKey.CONSENT_AGREEMENT_MERCHANT_PRIVACY_POLICY, "godk\u00E4nna <a href='%2$s'>sekretesspolicyn</a> och <a href='%3$s'>anv\u00E4ndaravtalet</a> f\u00F6r %1$s.");
    messages.put(MessageKey.CONSENT_AGREEMENT_TITLE, "Samtycke");
    messages.put(MessageKey.EMAIL, "E-post");
    messages.put(MessageKey.ENVIRONMENT_MOCK_DATA, "Exempeldata");
    messages.put(MessageKey.ENVIRONMENT_SANDBOX, "Sandbox");
    messages.put(MessageKey.EXPIRES_ON_DATE, "G\u00E5r ut");
    messages.put(MessageKey.FORGOT_PASSWORD, "Har du gl\u00F6mt l\u00F6senordet?");
    messages.put(MessageKey.FROM_ACCOUNT, "Fr\u00E5n");
    // Uses the indexed form %1$s, so a formatter puts the first argument inside the question. The
    // same index could be repeated to reuse that argument.
    messages.put(MessageKey.FUTURE_PAYMENT_METHOD_QUESTION, "P\u00E5 vilket s\u00E4tt vill du g\u00F6ra framtida betalningar till %1$s?");
    // Default text for FUTURE_PAYMENT_LEGAL_DETAILS. The two-argument getText returns it for any
    // country without its own entry in countryMessages, for example "SE" or a null country. Its
    // single %s is in the final link.
    messages.put(MessageKey.FUTURE_PAYMENT_LEGAL_DETAILS, "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Det kan kr\u00E4vas ett godk\u00E4nnande f\u00F6r en liten betalning f\u00F6r att se till att ditt PayPal-konto debiteras i framtiden. Godk\u00E4nnandet annulleras och du debiteras inte.</p><p>PayPal-k\u00F6pen betalas med betalningsmetoden du har valt som standard.</p><p>Om du vill upph\u00E4va avtalet g\u00E5r du till www.paypal.com <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p>");
    messages.put(MessageKey.INTERNAL_ERROR, "Internt fel");
    // Takes two indexed arguments, %1$s and %2$s, both used as link targets in the HTML paragraph.
    // Formatting it with String.format and only one argument throws
    // MissingFormatArgumentException.
    messages.put(MessageKey.JAPANESE_COMPLIANCE_AGREEMENT, "<p>Genom att klicka p\u00E5 knappen godtar jag villkoren i <a href='%1$s'>PayPals anv\u00E4ndaravtal</a> och intygar att jag f\u00F6ljer japanska lagar och regleringar, inklusive sanktionerna mot betalningar till Nordkorea och Iran enligt <a href='%2$s'>Foreign Exchange and Foreign Trade Act</a> f\u00F6r att slutf\u00F6ra transaktionen.</p>");
    messages.put(MessageKey.LOG_IN, "Logga in");
    messages.put(MessageKey.LOG_IN_TO_PAYPAL, "Logga in med PayPal");
    messages.put(MessageKey.LOG_OUT_BUTTON, "Logga ut");
    // LOG_OUT and LOG_OUT_BUTTON are separate map entries that share the same wording, so
    // rewording one leaves the other unchanged.
    messages.put(MessageKey.LOG_OUT, "Logga ut");
    messages.put(MessageKey.OK, "OK");
    messages.put(MessageKey.PASSWORD, "L\u00F6senord");
    messages.put(MessageKey.PAY_WITH, "Betala med");
    messages.put(MessageKey.PAY_WITH_CARD, "Betala med kort");
    messages.put(MessageKey.PHONE, "Telefon");
    messages.put(MessageKey.PIN, "Pinkod");
    // The %s is again an href value inside HTML, so this text needs both formatting and HTML
    // rendering to show its link.
    messages.put(MessageKey.PRIVACY, "PayPal skyddar dina <a href='%s'>personliga uppgifter</a> och dina betalningsuppgifter.");
    messages.put(MessageKey.PROCESSING, "Behandling");
    messages.put(MessageKey.REMEMBER_CARD, "Kom ih\u00E5g kort");
    messages.put(MessageKey.SERVER_PROBLEM, "Det gick inte att kommunicera med PayPal-servrarna. F\u00F6rs\u00F6k igen.");
    messages.put(MessageKey.STAY_LOGGED_IN, "F\u00F6rbli inloggad");
    // The %s sits inside the parentheses and is filled there when the text is formatted. If the
    // string is shown unformatted, the placeholder appears literally.
    messages.put(MessageKey.SYSTEM_ERROR_WITH_CODE, "Systemfel (%s). F\u00F6rs\u00F6k igen senare.");
    messages.put(MessageKey.TRY_AGAIN, "F\u00F6rs\u00F6k igen");
    messages.put(MessageKey.UNAUTHORIZED_DEVICE_MESSAGE, "Betalningar fr\u00E5n den h\u00E4r enheten \u00E4r inte till\u00E5tna.");
    messages.put(MessageKey.UNAUTHORIZED_DEVICE_TITLE, "Obeh\u00F6rig enhet");
    messages.put(MessageKey.YOUR_ORDER, "Din order");
    messages.put(MessageKey.CLEAR_CC_ALERT_TITLE, "Vill du ta bort kortet?");
    messages.put(MessageKey.CONSENT_FAILED_ALERT_TITLE, "Samtycke misslyckades");
    messages.put(MessageKey.CONNECTION_FAILED_TITLE, "Anslutningen misslyckades");
    messages.put(MessageKey.LOGIN_FAILED_ALERT_TITLE, "Inloggningen misslyckades");
    messages.put(MessageKey.LOGIN_WITH_EMAIL, "Logga in med ditt l\u00F6senord");
    messages.put(MessageKey.LOGIN_WITH_PHONE, "Logga in med din pinkod");
    messages.put(MessageKey.ONE_MOMENT, "Ett \u00F6gonblick \u2026");
    messages.put(MessageKey.PAY_FAILED_ALERT_TITLE, "Betalningen misslyckades");
    messages.put(MessageKey.SCAN_CARD_ICON_DESCRIPTION, "Skanna");
    // Last default text. From the next line on, entries go into countryMessages, whose keys are
    // strings rather than MessageKey values.
    messages.put(MessageKey.VIA_LABEL, "Via");
    // Country keys are the enum constant's text, a '|' and a two-letter upper-case code.
    // getText(Enum, String) builds the same form from key.toString(), so these literals must match
    // that output exactly. This AU entry wraps its text in p elements and adds a second link whose
    // target is written literally, so only its first link takes the %s argument.
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|AU", "<p><a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.</p><p>Mer information finns i <a href='https://www.paypal.com/webapps/mpp/ua/recurringpymts-full'>PayPals avtal om \u00E5terkommande betalningar och fakturering</a>.</p>");
    // From CN through PT, the CONSENT_AGREEMENT_FUTURE_PAYMENTS variants hold one identical text,
    // but each country is its own entry, so changing the wording means editing every copy. HK has
    // no variant for this key, so getText(CONSENT_AGREEMENT_FUTURE_PAYMENTS, "HK") returns the
    // default from messages.
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|CN", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|JP", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|AT", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|BE", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|CH", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|DE", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|ES", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|FR", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|GB", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|IE", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|IT", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    // Country codes match exactly as stored, in upper case. A lookup with "mx" builds
    // "CONSENT_AGREEMENT_FUTURE_PAYMENTS|mx", finds nothing and returns the default text instead
    // of this one.
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|MX", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|NL", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    countryMessages.put("CONSENT_AGREEMENT_FUTURE_PAYMENTS|PT", "<a href='%s'>Godk\u00E4nn framtida betalningar</a> och till\u00E5t att appen drar de belopp som ska betalas nu och vid senare tillf\u00E4llen fr\u00E5n ditt PayPal-konto. Du ber PayPal betala alla s\u00E5dana belopp.");
    // FUTURE_PAYMENT_LEGAL_DETAILS has its own country list, which includes HK, unlike the consent
    // key. This AU variant contains no %s. Formatter ignores arguments that the pattern never
    // uses, so formatting it with the same link argument as other countries leaves the text
    // unchanged. The curly quotes are escaped single characters.
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|AU", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att ditt PayPal-konto debiteras senare, men inga pengar \u00F6verf\u00F6rs.</p><p>PayPal-k\u00F6pen betalas med betalningsmetoden du har valt som standard (PayPal-saldo, kopplat bankkonto eller betalkort, i den ordningen). Observera att om det inte finns tillr\u00E4ckligt med pengar f\u00F6r att t\u00E4cka k\u00F6pet tar banken eller kortutf\u00E4rdaren eventuellt ut en avgift.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 ditt PayPal-konto och g\u00E5r till <strong>Profil</strong>. Klicka sedan p\u00E5 <strong>Mina inst\u00E4llningar</strong> och <strong>\u00C4ndra</strong> bredvid \u201CLogga in med PayPal\u201D.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|CN", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att ditt PayPal-konto debiteras senare, men inga pengar \u00F6verf\u00F6rs.</p><p>PayPal-k\u00F6pen betalas med betalningsmetoden du har valt som standard.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 ditt PayPal-konto och g\u00E5r till <strong>Profil</strong> > <strong>Inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Mer information finns i avsnittet \u201CF\u00F6rgodk\u00E4nda betalningar\u201D i <a href='%s'>PayPals anv\u00E4ndaravtal</a>.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|HK", "<h1><strong>Godk\u00E4nnande f\u00F6r framtida betalningar</strong></h1><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att ditt PayPal-konto debiteras senare, men inga pengar \u00F6verf\u00F6rs.</p><p>PayPal-k\u00F6pen betalas med betalningsmetoden du har valt som standard.</p><p>Om du vill avbryta godk\u00E4nnandet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina kontoinst\u00E4llningar</strong> > <strong>Logga in med</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Mer information finns i avsnittet \u201CF\u00F6rgodk\u00E4nda betalningar\u201D i <a href='%s'>PayPals anv\u00E4ndaravtal</a>.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|JP", "<h1><strong>Godk\u00E4nnande f\u00F6r framtida betalningar</strong></h1><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att ditt PayPal-konto debiteras senare, men inga pengar \u00F6verf\u00F6rs.</p><p>PayPal-k\u00F6pen betalas med betalningsmetoden du har valt som standard.</p><p>Om du vill avbryta godk\u00E4nnandet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Mer information finns i avsnitten \u201CGodk\u00E4nda betalningar\u201D och \u201CF\u00F6rgodk\u00E4nda betalningar\u201D i <a href='%s'>PayPals anv\u00E4ndaravtal</a>.</p>");
    // The MX variant also has no %s, while the default and the other variants of this key each end
    // with a %s link. The number of placeholders for one key can therefore differ by country.
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|MX", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att ditt PayPal-konto debiteras senare, men inga pengar \u00F6verf\u00F6rs.</p><p>PayPal-k\u00F6pen betalas med ditt PayPal-saldo eller prim\u00E4ra betalkort.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p>");
    // AT through PT share one text whose paragraphs differ from the default. Like the consent
    // entries, each country holds a separate copy that must be edited on its own.
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|AT", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|BE", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|CH", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|DE", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|ES", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|FR", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|GB", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|IE", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|IT", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|NL", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    countryMessages.put("FUTURE_PAYMENT_LEGAL_DETAILS|PT", "<h1><strong>Avtal f\u00F6r framtida betalningar</strong></h1><p>Dina framtida PayPal-betalningar betalas med betalningsalternativet du har valt som standard fr\u00E5n den h\u00E4r appen.</p><p>Om du vill upph\u00E4va avtalet loggar du in p\u00E5 PayPal-kontot och g\u00E5r till <strong>Profil</strong> > <strong>Mina inst\u00E4llningar</strong> > <strong>Logga in med PayPal</strong> och tar bort handlaren fr\u00E5n listan.</p><p>Avsnittet \u00C5terkommande betalningar i <a href='%s'>PayPals anv\u00E4ndaravtal</a> g\u00E4ller.</p><p>Appen simulerar eventuellt en liten testtransaktion f\u00F6r att se till att du kan g\u00F6ra betalningar fr\u00E5n ditt PayPal-konto, men inga pengar \u00F6verf\u00F6rs.</p>");
    // Error texts start here. Many different codes and names map to the same generic system-error
    // sentence. Each is still its own entry, so any one can be reworded without touching the rest.
    errorMessages.put("10001", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10002", "Tidsgr\u00E4nsen f\u00F6r din session har uppn\u00E5tts. Logga in och f\u00F6rs\u00F6k igen.");
    // The bracketed [1] is not a Formatter specifier, so String.format would leave it unchanged in
    // the output.
    errorMessages.put("10003", "Parameter saknas i beg\u00E4ran. Ta med [1] och skicka igen.");
    errorMessages.put("10004", "Transaktionen misslyckades.");
    errorMessages.put("10081", "Felaktigt l\u00F6senord eller pinkod.");
    errorMessages.put("10800", "Serverfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10801", "Ditt konto \u00E4r begr\u00E4nsat eller l\u00E5st. Du kan l\u00F6sa det h\u00E4r p\u00E5 https://www.paypal.com.");
    errorMessages.put("10802", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10803", "Ogiltig inloggning. F\u00F6rs\u00F6k igen.");
    errorMessages.put("10804", "Det gick inte att logga in. L\u00F6s problemet p\u00E5 n\u00E4tet.");
    errorMessages.put("10805", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10806", "Vi kan tyv\u00E4rr inte behandla den h\u00E4r transaktionen just nu. F\u00F6rs\u00F6k igen p\u00E5 www.paypal.com.");
    errorMessages.put("10807", "Transaktionen misslyckades.");
    errorMessages.put("10808", "Vi kan tyv\u00E4rr inte slutf\u00F6ra din betalning. G\u00E5 till www.paypal.com om du forts\u00E4tter att f\u00E5 det h\u00E4r felmeddelandet.");
    errorMessages.put("10809", "Transaktionen ej slutf\u00F6rd. Ogiltigt telefonnummer eller e-postadress.");
    errorMessages.put("10810", "Betalningen slutf\u00F6rdes inte. Du kan inte g\u00F6ra en betalning till dig sj\u00E4lv.");
    errorMessages.put("10811", "Betalningen avvisades. Mottagaren kan inte ta emot betalningar.");
    errorMessages.put("10812", "Betalningen slutf\u00F6rdes inte. Mer information finns p\u00E5 https://www.paypal.com.");
    errorMessages.put("10813", "Betalningen avvisades. Mottagaren godk\u00E4nner inte den valda valutan.");
    errorMessages.put("10814", "Betalningen slutf\u00F6rdes inte. Mottagaren godk\u00E4nner endast betalningar fr\u00E5n bekr\u00E4ftade adresser. G\u00E5 till https://www.paypal.com f\u00F6r att bekr\u00E4fta din adress.");
    errorMessages.put("10815", "Betalningen slutf\u00F6rdes inte. Betalningen avvisades av mottagaren.");
    errorMessages.put("10816", "Det gick inte att aktivera din enhet. Bes\u00F6k oss p\u00E5 n\u00E4tet f\u00F6r att f\u00E5 mer information.");
    errorMessages.put("10817", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10818", "Tidsgr\u00E4nsen f\u00F6r din session har uppn\u00E5tts. Logga in och f\u00F6rs\u00F6k igen.");
    errorMessages.put("10819", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10820", "Betalningen slutf\u00F6rdes inte. Beloppet \u00F6verstiger din \u00F6verf\u00F6ringsgr\u00E4ns f\u00F6r mobil.");
    errorMessages.put("10821", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10822", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10823", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10824", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10825", "Ogiltigt telefonnummer.");
    errorMessages.put("10847", "L\u00E4gg till numret f\u00F6r din s\u00E4kerhetsnyckel i slutet av ditt l\u00F6senord om du vill logga in.");
    errorMessages.put("10848", "Ogiltig betalningstyp. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10849", "Ditt PayPal-konto har begr\u00E4nsningar. Endast en f\u00F6r\u00E4lder kan ta bort begr\u00E4nsningen.");
    errorMessages.put("10850", "Det finns inte tillr\u00E4ckligt med pengar p\u00E5 ditt PayPal-konto f\u00F6r den h\u00E4r betalningen. Fyll p\u00E5 pengar p\u00E5 ditt konto och f\u00F6rs\u00F6k igen.");
    errorMessages.put("10851", "Det gick inte att logga in. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10852", "Det h\u00E4r kontot finns redan.");
    errorMessages.put("10853", "Kontonyckeln har upph\u00F6rt att g\u00E4lla. Skaffa en ny kontonyckel och f\u00F6rs\u00F6k igen.");
    errorMessages.put("10854", "F\u00F6rgodk\u00E4nnandekoden har g\u00E5tt ut.");
    errorMessages.put("10855", "F\u00F6rgodk\u00E4nnandet har redan godk\u00E4nts.");
    errorMessages.put("10856", "Pinkoden \u00E4r ogiltig eller saknas.");
    errorMessages.put("10857", "Ogiltig f\u00F6rgodk\u00E4nnandekod.");
    errorMessages.put("10858", "Kortet nekades.");
    errorMessages.put("10859", "K\u00F6parens kredit avvisades.");
    errorMessages.put("10860", "Dubblerad transaktion.");
    errorMessages.put("10861", "\u00D6verf\u00F6ringsgr\u00E4nsen har \u00F6verskridits. F\u00F6rs\u00F6k igen fr\u00E5n en dator ist\u00E4llet.");
    errorMessages.put("10862", "Landet st\u00F6ds inte.");
    errorMessages.put("10863", "Det g\u00E5r inte att l\u00E4gga till telefonen.");
    errorMessages.put("10864", "Du har n\u00E5tt telefonnummergr\u00E4nsen f\u00F6r kontot.");
    // The dash between 4 and 8 is an escaped en dash, not an ASCII hyphen.
    errorMessages.put("10865", "Ogiltig pinkod. Skapa en pinkod best\u00E5ende av 4\u20138 unika siffror som \u00E4r sv\u00E5ra f\u00F6r andra att gissa.");
    errorMessages.put("10866", "Mobil-pinkoden f\u00E5r inte vara samma som den gamla pinkoden.");
    errorMessages.put("10867", "Det g\u00E5r inte att skapa en pinkod.");
    errorMessages.put("10868", "Det g\u00E5r inte att l\u00E4gga till mobilnumret. Det h\u00E4r numret har redan lagts till f\u00F6r ett annat PayPal-konto.");
    errorMessages.put("10869", "Det har uppst\u00E5tt ett problem med enheten. Skicka enhetsinformationen igen.");
    errorMessages.put("10870", "G\u00E5 till App Store om du vill installera den senaste versionen av PayPal-appen.");
    errorMessages.put("10871", "PayPal st\u00F6der inte den h\u00E4r enheten.");
    errorMessages.put("10872", "PayPal st\u00F6der inte den h\u00E4r plattformen.");
    errorMessages.put("10873", "Uppdatera din enhet till den senaste versionen.");
    errorMessages.put("10874", "Ogiltigt program-id f\u00F6r PayPal.");
    errorMessages.put("10875", "Mobil\u00F6verf\u00F6ring ej tillg\u00E4nglig.");
    errorMessages.put("10876", "Du m\u00E5ste koppla ett bankkonto om du vill \u00F6verf\u00F6ra pengar fr\u00E5n ditt PayPal-saldo. G\u00E5 till PayPals webbplats om du vill koppla din bank nu.");
    errorMessages.put("10877", "\u00D6verf\u00F6ringsmetoden st\u00F6ds inte.");
    errorMessages.put("10878", "\u00D6verf\u00F6ring misslyckades p.g.a. ogiltigt verktyg.");
    errorMessages.put("10879", "\u00D6verf\u00F6ring misslyckades: \u00F6verskrider saldo.");
    errorMessages.put("10880", "\u00D6verf\u00F6ring misslyckades eftersom det inte finns tillr\u00E4ckligt med pengar f\u00F6r att betala avgiften.");
    errorMessages.put("10881", "\u00D6verf\u00F6ring misslyckades: saldot understiger minimisaldot.");
    errorMessages.put("10882", "\u00D6verf\u00F6ring misslyckades.");
    errorMessages.put("10883", "\u00D6verf\u00F6ring misslyckades eftersom kortet inte har verifierats.");
    errorMessages.put("10884", "\u00D6verf\u00F6ring misslyckades eftersom kortet inte finns eller \u00E4r inaktivt.");
    errorMessages.put("10885", "\u00D6verf\u00F6ring har redan genomf\u00F6rts.");
    errorMessages.put("10886", "\u00D6verf\u00F6ring misslyckades. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("10889", "Mobil ins\u00E4ttning ej tillg\u00E4nglig.");
    errorMessages.put("10890", "Anv\u00E4nd ditt lokala bankkonto f\u00F6r den h\u00E4r transaktionen.");
    errorMessages.put("10891", "Du m\u00E5ste koppla ett bankkonto om du vill fylla p\u00E5 pengar p\u00E5 ditt PayPal-saldo. G\u00E5 till PayPals webbplats om du vill koppla din bank nu.");
    errorMessages.put("10892", "Det h\u00E4r beloppet \u00F6verskrider PayPals \u00F6verf\u00F6ringsgr\u00E4ns. Ange ett nytt belopp.");
    errorMessages.put("10895", "Obs:beloppet som du f\u00F6rs\u00F6ker \u00F6verf\u00F6ra m\u00E5ste vara i samma valuta som det bankkonto du v\u00E4ljer att anv\u00E4nda.");
    errorMessages.put("10896", "Banken m\u00E5ste bekr\u00E4ftas f\u00F6r att \u00F6verf\u00F6ringar ska medges.");
    errorMessages.put("10902", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("11084", "Kortuppgifterna \u00E4r ogiltiga. Korrigera det och skicka igen, eller l\u00E4gg till ett nytt kort.");
    errorMessages.put("13800", "Detta kort \u00E4r redan kopplat till ditt PayPal-konto. L\u00E4gg till ett annat kort.");
    errorMessages.put("13801", "Det h\u00E4r kortet \u00E4r redan kopplat till ett annat PayPal-konto. L\u00E4gg till ett annat kort.");
    errorMessages.put("13802", "Du m\u00E5ste verifiera ditt PayPal-konto innan du l\u00E4gger till fler kort.");
    // Codes are compared as strings of any length, so this six-digit code sits alongside
    // five-digit ones. A code written with a leading zero or padding would not match.
    errorMessages.put("520002", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    // Keys from here on are names rather than numbers. Lower-case prefixed names, upper-case names
    // and plain lower-case names share the one map. Because lookups are case-sensitive,
    // "VALIDATION_ERROR" and "validation_error" are different keys, and only the first is stored.
    errorMessages.put("pp_service_error_empty_response", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("pp_service_error_json_parse_error", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("pp_service_error_missing_error_name", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("pp_service_error_bad_currency", "Den h\u00E4r valutan st\u00F6ds inte f\u00F6r n\u00E4rvarande.");
    errorMessages.put("INTERNAL_SERVICE_ERROR", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("EXPIRED_CREDIT_CARD", "Kortet har upph\u00F6rt att g\u00E4lla");
    // The text embeds a newline escape, so it spans two lines wherever the view honours line
    // breaks.
    errorMessages.put("EXPIRED_CREDIT_CARD_TOKEN", "Informationen f\u00F6r det h\u00E4r kortet finns inte l\u00E4ngre sparad.\nSkicka igen.");
    errorMessages.put("INVALID_ACCOUNT_NUMBER", "Kontonumret finns inte.");
    errorMessages.put("INVALID_RESOURCE_ID", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("DUPLICATE_REQUEST_ID", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("TRANSACTION_LIMIT_EXCEEDED", "Beloppet \u00F6verskrider den till\u00E5tna gr\u00E4nsen.");
    errorMessages.put("REFUND_EXCEEDED_TRANSACTION_AMOUNT", "Den beg\u00E4rda \u00E5terbetalningen \u00F6verskrider beloppet f\u00F6r den ursprungliga transaktionen.");
    errorMessages.put("REFUND_TIME_LIMIT_EXCEEDED", "Transaktionen \u00E4r f\u00F6r gammal f\u00F6r att \u00E5terbetalas.");
    errorMessages.put("FULL_REFUND_NOT_ALLOWED_AFTER_PARTIAL_REFUND", "Transaktionen har delvis \u00E5terbetalats.");
    errorMessages.put("TRANSACTION_ALREADY_REFUNDED", "Transaktionen har redan \u00E5terbetalats.");
    errorMessages.put("CAPTURE_AMOUNT_LIMIT_EXCEEDED", "Beloppet \u00F6verskrider den till\u00E5tna gr\u00E4nsen.");
    errorMessages.put("AUTHORIZATION_ALREADY_COMPLETED", "Godk\u00E4nnandet har redan slutf\u00F6rts.");
    errorMessages.put("CANNOT_REAUTH_CHILD_AUTHORIZATION", "Det g\u00E5r endast att omgodk\u00E4nna det ursprungliga godk\u00E4nnandet, inte ett omgodk\u00E4nnande.");
    errorMessages.put("CANNOT_REAUTH_INSIDE_HONOR_PERIOD", "Det \u00E4r inte till\u00E5tet att omgodk\u00E4nna inom garantiperioden.");
    errorMessages.put("TOO_MANY_REAUTHORIZATIONS", "Inga fler omgodk\u00E4nnanden \u00E4r till\u00E5tna f\u00F6r det h\u00E4r godk\u00E4nnandet.");
    errorMessages.put("PERMISSION_DENIED", "Det finns inget tillst\u00E5nd f\u00F6r den beg\u00E4rda \u00E5tg\u00E4rden.");
    errorMessages.put("AUTHORIZATION_VOIDED", "Ditt godk\u00E4nnande har annullerats.");
    errorMessages.put("AUTHORIZATION_ID_DOES_NOT_EXIST", "Det id f\u00F6r godk\u00E4nnande som har beg\u00E4rts finns inte.");
    errorMessages.put("VALIDATION_ERROR", "Betalningsuppgifterna \u00E4r ogiltiga. Korrigera och skicka igen.");
    // Holds the same wording as numeric code "10858" above. The two stay independent entries, and
    // callers get identical text whichever key they pass.
    errorMessages.put("CREDIT_CARD_REFUSED", "Kortet nekades.");
    errorMessages.put("CREDIT_CARD_CVV_CHECK_FAILED", "Kortuppgifterna \u00E4r ogiltiga. Korrigera och skicka igen.");
    errorMessages.put("PAYEE_ACCOUNT_RESTRICTED", "Den h\u00E4r s\u00E4ljaren kan inte ta emot betalningar just nu.");
    errorMessages.put("PAYMENT_NOT_APPROVED_FOR_EXECUTION", "Betalaren inte har godk\u00E4nt betalningen.");
    errorMessages.put("INVALID_PAYER_ID", "Systemfel (betalarens id \u00E4r ogiltigt). F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("PAYEE_ACCOUNT_LOCKED_OR_CLOSED", "Den h\u00E4r s\u00E4ljaren kan inte ta emot betalningar just nu.");
    errorMessages.put("PAYMENT_APPROVAL_EXPIRED", "Godk\u00E4nnandet av betalningen har upph\u00F6rt att g\u00E4lla.");
    errorMessages.put("PAYMENT_EXPIRED", "Betalningen har upph\u00F6rt att g\u00E4lla.");
    errorMessages.put("DATA_RETRIEVAL", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("PAYEE_ACCOUNT_NO_CONFIRMED_EMAIL", "Det finns ingen bekr\u00E4ftad e-postadress f\u00F6r betalningsmottagarens konto.");
    errorMessages.put("PAYMENT_STATE_INVALID", "Denna beg\u00E4ran \u00E4r ogiltig p\u00E5 grund av betalningens nuvarande status.");
    errorMessages.put("TRANSACTION_REFUSED", "Transaktionen nekades.");
    errorMessages.put("AMOUNT_MISMATCH", "Totalbeloppet f\u00F6r objekten i kundvagnen matchar inte f\u00F6rs\u00E4ljningsbeloppet.");
    errorMessages.put("CURRENCY_NOT_ALLOWED", "Den h\u00E4r valutan st\u00F6ds inte f\u00F6r n\u00E4rvarande av PayPal.");
    errorMessages.put("CURRENCY_MISMATCH", "Inkasseringsvalutan m\u00E5ste vara samma som valutan f\u00F6r godk\u00E4nnandet.");
    errorMessages.put("AUTHORIZATION_EXPIRED", "Godk\u00E4nnandet har g\u00E5tt ut.");
    errorMessages.put("INVALID_ARGUMENT", "Transaktionen nekades p\u00E5 grund av ett ogiltigt argument");
    errorMessages.put("PAYER_ID_MISSING_FOR_CARD_TOKEN", "Det gick inte att komma \u00E5t de sparade kortuppgifterna.");
    errorMessages.put("CARD_TOKEN_PAYER_MISMATCH", "Det gick inte att komma \u00E5t de sparade kortuppgifterna.");
    errorMessages.put("AUTHORIZATION_CANNOT_BE_VOIDED", "Godk\u00E4nnandets nuvarande status g\u00F6r att det inte kan annulleras.");
    errorMessages.put("REQUIRED_SCOPE_MISSING", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("UNAUTHORIZED_PAYMENT", "Handlaren accepterar inte den h\u00E4r typen av betalningar.");
    errorMessages.put("DCC_UNSUPPORTED_CURRENCY_CC_TYPE", "Valutan st\u00F6ds inte f\u00F6r korttypen.");
    errorMessages.put("DCC_CC_TYPE_NOT_SUPPORTED", "Korttypen st\u00F6ds inte.");
    // Lower-case names such as this are distinct from any upper-case spelling, so
    // getText("INVALID_USER") misses and returns null.
    errorMessages.put("invalid_user", "Fel anv\u00E4ndarnamn/l\u00F6senord. F\u00F6rs\u00F6k igen.");
    errorMessages.put("invalid_request", "Ett fel har intr\u00E4ffat.");
    errorMessages.put("unauthorized_client", "Beg\u00E4ran medges ej.");
    errorMessages.put("access_denied", "Beg\u00E4ran medges ej.");
    errorMessages.put("unsupported_response_type", "Ett fel har intr\u00E4ffat.");
    errorMessages.put("invalid_scope", "Beg\u00E4ran medges ej.");
    errorMessages.put("server_error", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    errorMessages.put("temporarily_unavailable", "Systemfel. F\u00F6rs\u00F6k igen senare.");
    // Last entry. A code listed nowhere in errorMessages makes getText(String) return null, with
    // no built-in fallback text.
    errorMessages.put("unexpected_payment_flow", "Det gick inte att behandla din betalning. F\u00F6rs\u00F6k igen.");
  }

  /**
   * Does no work. Every table is static and already filled when a constructor runs, because class
   * initialisation completes before the first instance is created.
   */
  public SwedishMessages()
  {
  }

  @Override
  public final String getLanguage()
  {
    // Returns the ISO 639-1 code for Swedish. It is a constant and does not depend on any table.
    return "sv";
  }

  @Override
  public final String getText(Enum key)
  {
    // The parameter is typed Enum, but this cast admits only MessageKey values; a constant from
    // another enum throws ClassCastException here. A null key passes the cast, and
    // HashMap.get(null) then returns null because no null key is stored.
    MessageKey messagekey = (MessageKey)key;
    // Returns null for a MessageKey with no default entry. The String cast cannot fail for the
    // values put above, because all of them are string literals.
    return (String)messages.get(messagekey);
  }

  // A country-specific text, keyed as "KEY|COUNTRY", takes precedence over the default one.
  @Override
  public final String getText(Enum key, String country)
  {
    // Follows the same cast rule as the one-argument getText. Here a null key does not reach a map
    // but throws NullPointerException on toString in the next line.
    MessageKey messagekey = (MessageKey)key;
    // Builds the lookup key in the same form as the literals in countryMessages. For example, key
    // FUTURE_PAYMENT_LEGAL_DETAILS with country "HK" gives "FUTURE_PAYMENT_LEGAL_DETAILS|HK". A
    // null country is appended as the four letters null, giving a key that matches nothing. The
    // result relies on MessageKey's toString, which for an enum returns the constant name unless
    // overridden.
    String countryKey = (new StringBuilder()).append(messagekey.toString()).append("|").append(country).toString();
    // Worked cases: (CONSENT_AGREEMENT_FUTURE_PAYMENTS, "DE") finds the DE entry.
    // (CONSENT_AGREEMENT_FUTURE_PAYMENTS, "HK") finds none and returns the default from messages.
    // (EMAIL, "DE") has no country entries at all and also returns the default. The result is null
    // only when the default table lacks the key too.
    return countryMessages.containsKey(countryKey) ? (String)countryMessages.get(countryKey) : (String)messages.get(messagekey);
  }

  @Override
  public final String getText(String s)
  {
    // Looks up the given string in errorMessages with no cast, so any string, including null, is
    // accepted. Unknown codes and a null argument both return null. Matching is exact, so a code
    // with extra spaces or different case misses.
    return (String)errorMessages.get(s);
  }
}
