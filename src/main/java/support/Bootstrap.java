/*
 * Holds an init hook with an empty body; calling it has no effect.
 */
package support;

/**
 * Called first in DinoApp.onCreate. Nothing needs setting up before the rest of onCreate.
 */
public final class Bootstrap {

    public static void init() {
    }
}
