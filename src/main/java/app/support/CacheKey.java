/*
 * Key type; its constructor takes three values and stores none.
 */
package app.support;

final class CacheKey {

    public CacheKey(String packageName, int statsType, int uid) {
    }

}
