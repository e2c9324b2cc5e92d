// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType: id, empty-state factory and codec of saved data.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

// The last component stands for the data-fixer type, which the stand-in never uses (callers pass null).
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
