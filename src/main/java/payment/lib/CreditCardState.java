/*
 * A fixed list of billing-address states, each turned into an object holding its two-letter code
 * and its full name. getStates is the only way to obtain instances: it builds them from a single
 * flat array of code and name pairs.
 */
package payment.lib;

/**
 * A state a card holder may live in, for the billing address: its name and its two-letter code.
 */
public class CreditCardState {
    /**
     * Holds code and name pairs side by side, code first, so the array length must stay even;
     * getStates reads entry 2i as the code and entry 2i+1 as the name.
     */
    private static final String[] STATES = {
        "AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas", "CA", "California",
        "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware", "DC", "District of Columbia",
        "FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "ID", "Idaho", "IL", "Illinois",
        "IN", "Indiana", "IA", "Iowa", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana",
        "ME", "Maine", "MD", "Maryland", "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota",
        "MS", "Mississippi", "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
        "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
        "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma", "OR", "Oregon",
        "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina", "SD", "South Dakota",
        "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VT", "Vermont", "VA", "Virginia",
        "WA", "Washington", "WV", "West Virginia", "WI", "Wisconsin", "WY", "Wyoming",
    };

    /**
     * The two-letter code, read directly as a field rather than through a getter.
     */
    public final String value;
    private final String name;

    /**
     * Private, so getStates is the only place instances are made.
     */
    private CreditCardState(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static CreditCardState[] getStates() {
        // One object per pair, so the length is half the array's; a new array of new objects is
        // built on every call, in table order. For example, i = 1 reads entries 2 and 3, giving
        // the Alaska object with code "AK".
        CreditCardState[] states = new CreditCardState[STATES.length / 2];
        for (int i = 0; i < states.length; i++) {
            states[i] = new CreditCardState(STATES[2 * i], STATES[2 * i + 1]);
        }
        return states;
    }
}
