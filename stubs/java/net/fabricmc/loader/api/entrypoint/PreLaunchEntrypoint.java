// Stand-in for Fabric Loader's PreLaunchEntrypoint: a mod's "preLaunch" entrypoint, run before Mixin starts.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
