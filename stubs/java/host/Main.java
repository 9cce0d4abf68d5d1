// Stand-in for the game's launch entry (Fabric's client main): runs the launch, then starts the game,
// net.minecraft.client.main.Main, inside the transforming loader.
package host;

import java.lang.reflect.InvocationTargetException;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader loader = Launch.loader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName("net.minecraft.client.main.Main", true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
