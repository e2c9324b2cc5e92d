// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: DynamicOps that forward to a plain delegate.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;

public class RegistryOps<T> extends DelegatingOps<T> {
    public RegistryOps(DynamicOps<T> delegate) {
        super(delegate);
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate) {
        return delegate instanceof RegistryOps<T> r ? r : new RegistryOps<>(delegate);
    }
}
