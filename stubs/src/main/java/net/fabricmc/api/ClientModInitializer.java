// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: plain state, only the members the mod calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
