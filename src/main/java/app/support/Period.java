/*
 * Integer constants one to four. copyValues returns a fresh array each time, so callers cannot
 * change the shared table.
 */
package app.support;

public final class Period {
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_TWO = 2;
    private static final int[] VALUES = new int[]{TYPE_ONE, TYPE_TWO, TYPE_THREE, TYPE_FOUR};

    public static int[] copyValues() {
        return VALUES.clone();
    }

    protected Period() {
    }
}
