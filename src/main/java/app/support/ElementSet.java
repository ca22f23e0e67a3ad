package app.support;

/**
 * DerSet under the name SeriesFactory uses.
 */
final class ElementSet extends DerSet {

    ElementSet() {
    }

    ElementSet(ElementVector vector, boolean doSort) {
        super(vector, doSort);
    }
}
