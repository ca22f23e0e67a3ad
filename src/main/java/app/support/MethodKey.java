/*
 * Identifies a subscriber method for event dispatch by holding the Method, its thread mode and the
 * event parameter type. Equality compares a string key built lazily from the declaring class,
 * method name and parameter type, while the hash comes from the Method.
 */
package app.support;

import java.lang.reflect.Method;

import de.greenrobot.event.ThreadMode;

final class MethodKey {
    final ThreadMode threadMode;
    final Method method;
    String key;
    final Class<?> parameterType;

    MethodKey(Method method, ThreadMode threadMode, Class<?> parameterType) {
        this.method = method;
        this.threadMode = threadMode;
        this.parameterType = parameterType;
    }

    /**
     * Compares declaring class, method name and parameter type through the lazily built key; the
     * thread mode plays no part.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof MethodKey) {
            buildKey();
            MethodKey invocation = (MethodKey) obj;
            invocation.buildKey();
            return key.equals(invocation.key);
        }
        return false;
    }

    /**
     * Synchronized so concurrent equals calls see one built key, which looks like
     * "pkg.Foo#onEvent(pkg.Bar" with no closing parenthesis.
     */
    private synchronized void buildKey() {
        if (key == null) {
            StringBuilder builder = new StringBuilder(64);
            builder.append(method.getDeclaringClass().getName());
            builder.append('#').append(method.getName());
            builder.append('(').append(parameterType.getName());
            key = builder.toString();
        }
    }

    @Override
    public final int hashCode() {
        return method.hashCode();
    }
}
