// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: slot id and serializer of one synced value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
