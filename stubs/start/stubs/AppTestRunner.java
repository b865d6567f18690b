/*
 * Part of the host (Robolectric stands in for the phone): Android creates the content providers a
 * manifest names before Application.onCreate (the libraries' start-up providers, such as
 * WorkManager's); Robolectric does so only when its environment is asked to. This runner asks it,
 * so the app starts as on a device. It also starts the stand-in server of stubs/ once, on loopback,
 * and points the app's HTTP client at it (standin.url) before the app starts.
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Paths;

public class AppTestRunner extends RobolectricTestRunner {
    /** The stand-in server every run of the app talks to. */
    public static final StandInServer server;

    static {
        try {
            server = new StandInServer(Paths.get("stubs/data"), 0);
            server.start();
            System.setProperty("standin.url", server.url());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
