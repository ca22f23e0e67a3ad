/*
 * An immutable summary line with a label, a shown value, a page key and a weight. The
 * three-argument constructor delegates with weight 0, so rows made with it all carry 0.
 */
package app.support;

/**
 * One line of a page's summary: a label, the value shown for it and the key of its page.
 */
public final class Row {

    public final String title;
    public final String displayValue;
    public final String pageKey;
    public final int weight;

    public Row(String title, String displayValue, String pageKey) {
        this(title, displayValue, pageKey, 0);
    }

    public Row(String title, String displayValue, String pageKey, int weight) {
        this.title = title;
        this.displayValue = displayValue;
        this.pageKey = pageKey;
        this.weight = weight;
    }
}
