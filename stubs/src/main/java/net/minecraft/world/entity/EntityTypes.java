// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes: the vanilla entity types the mod and stand-ins use.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    private static final ResourceKey<Registry<EntityType<?>>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("entity_type"));

    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY =
            build("item_display", EntityType.Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY =
            build("text_display", EntityType.Builder.<Display.TextDisplay>of(Display.TextDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM =
            build("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ItemFrame> ITEM_FRAME =
            build("item_frame", EntityType.Builder.<ItemFrame>of(ItemFrame::new, MobCategory.MISC).sized(0.5F, 0.5F));
    /**
     * The null factory makes PLAYER.create throw a NullPointerException, whereas Minecraft builds
     * the player type with a factory that returns null.
     */
    public static final EntityType<Player> PLAYER =
            build("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F).noSave());

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> build(String name, EntityType.Builder<T> builder) {
        // Registered by name, so the host's spawn verb finds the vanilla types.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                builder.build(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name))));
    }
}
