/*
 * Customises Robolectric's runner per test method: a class loader configuration unique to the
 * method forces a new sandbox, and beforeTest adjusts the environment and the JVM-wide thread
 * handlers before delegating to the normal setup. The order matters, because everything is reset
 * before super.beforeTest builds this test's app.
 */
package com.pelvevik;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the app's host, starting the app the way Android does: each test in a process
 * of its own (a new sandbox, so the app's static state starts anew), and the manifest's content
 * providers created before the Application's onCreate (Robolectric's default creates them on
 * first use), and no crash handler left by an earlier test's app, nor a crash of a thread that an
 * earlier test's app left running.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A name that matches no class keeps the instrumentation as it is but sets the sandbox apart.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // Called by reflection because the setter lives on the environment's class as loaded by
        // the sandbox's class loader, which no compile-time type here reaches.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // A new process starts with the system's crash handler, not the one an earlier app installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Threads an earlier test's app left running (the usage service's timer) live on in this JVM;
        // what they throw is printed, and reaches no crash handler of this test's app.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread()) {
                // Only threads alive at this moment get the printing handler; threads started
                // later keep the default.
                thread.setUncaughtExceptionHandler((leftOver, error) -> error.printStackTrace());
            }
        }
        // Called last so the app is created after the handlers and provider setting are in place.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
