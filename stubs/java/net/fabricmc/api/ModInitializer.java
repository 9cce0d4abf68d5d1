// Stand-in for Fabric Loader's ModInitializer: a mod's "main" entrypoint, run once Mixin is up.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
