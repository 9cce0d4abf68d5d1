// Stand-in for the game's launch under JUnit: when the test session opens it runs the launch, makes
// the transforming loader the context class loader and creates the client (net.minecraft.client.Minecraft).
// Test classes load through that loader because Surefire runs with
// -Djava.system.class.loader=host.TransformingLoader (see pom.xml).
package host;

import java.lang.reflect.InvocationTargetException;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public class JUnitLaunch implements LauncherSessionListener {
    private static Object client;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        ClassLoader loader = Launch.loader();
        Thread.currentThread().setContextClassLoader(loader);
        synchronized (JUnitLaunch.class) {
            if (client != null) {
                return;
            }
            try {
                client = Class.forName("net.minecraft.client.Minecraft", true, loader).getConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("the client failed to start", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start the client", e);
            }
        }
    }
}
