/*
 * Part of the host (Robolectric stands in for the phone): Android creates the content providers a
 * manifest names before Application.onCreate (the libraries' start-up providers, such as
 * WorkManager's); Robolectric does so only when its environment is asked to. This runner asks it,
 * so the app starts as on a device, and, as each run on a device is a new process, it starts the
 * process lifecycle afresh. It also starts the stand-in server of stubs/ once, on loopback,
 * and points the app's HTTP client at it (standin.url) before the app starts. The device it gives
 * has what the app asks of a phone: GPS here, OpenGL ES 3.0 in host.PhoneActivityManager.
 */
package stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

public class AppTestRunner extends RobolectricTestRunner {
    /** The stand-in server every run of the app talks to. */
    public static StandInServer server;
    /** The data it serves: a copy of stubs/data, which a test may change. */
    public static final Path dataDir = Paths.get("target/standin-data");

    static {
        try {
            copy(Paths.get("stubs/data"), dataDir);
            server = new StandInServer(dataDir, 0);
            server.start();
            System.setProperty("standin.url", server.url());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Stops the stand-in server, so the app finds the network there but no server. */
    public static void stopServer() {
        server.stop();
    }

    /** Starts the stand-in server again on the same port. */
    public static void startServer() throws IOException {
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        server = new StandInServer(dataDir, port);
        server.start();
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The stand-in server and this runner stay outside the sandbox: the app and the tests share them. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.").build();
    }

    /**
     * Each run of the app on a device is a new process, so the process lifecycle starts from
     * nothing; Robolectric keeps this library singleton from one test to the next, with the counts
     * of the last test's activities, so it is set back to a new process's state, as is the file
     * provider's cache.
     */
    private static void newProcessLifecycle(ClassLoader loader) throws Exception {
        Class<?> type = Class.forName("androidx.lifecycle.ProcessLifecycleOwner", true, loader);
        Object owner = type.getMethod("get").invoke(null);
        Object[][] fresh = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true},
                {"mRegistry", Class.forName("androidx.lifecycle.LifecycleRegistry", true, loader)
                        .getConstructor(Class.forName("androidx.lifecycle.LifecycleOwner", true, loader)).newInstance(owner)}};
        for (Object[] field : fresh) {
            Field f = type.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(owner, field[1]);
        }
        // nor has a new process the file provider's roots, kept for the last test's data directory
        Field roots = Class.forName("androidx.core.content.FileProvider", true, loader).getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        newProcessLifecycle(bootstrappedMethod.getDeclaringClass().getClassLoader());
        // a phone has GPS; Robolectric's device lists no such feature, and sets its list back after each test
        Field features = Class.forName("org.robolectric.shadows.ShadowPackageManager", true,
                bootstrappedMethod.getDeclaringClass().getClassLoader()).getDeclaredField("systemFeatureList");
        features.setAccessible(true);
        ((Map<String, Boolean>) features.get(null)).put("android.hardware.location.gps", true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
