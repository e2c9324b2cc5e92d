// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: picks each entity's renderer
// (players use the AvatarRenderer, other types the providers given to EntityRendererRegistry).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/**
 * Renderers are made lazily on first request and cached per entity type, instead of being built
 * all at once on resource reload as in Minecraft.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private AvatarRenderer<Avatar> avatarRenderer;

    public EntityRenderDispatcher(ItemModelResolver itemModelResolver) {
        this.context = new EntityRendererProvider.Context(this, itemModelResolver);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof Avatar) {
            // Every Avatar shares one wide (non-slim) renderer, while Minecraft picks the wide or
            // slim renderer from the player's skin.
            if (avatarRenderer == null) avatarRenderer = new AvatarRenderer<>(context, false);
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) avatarRenderer;
        }
        EntityType<?> type = entity.getType();
        EntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRendererRegistry.get(type);
            if (provider == null) throw new IllegalStateException("No renderer registered for " + type);
            renderer = provider.create(context);
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T, ?>) renderer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer.createRenderState(entity, partialTick);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(Entity entity, EntityRenderState state, PoseStack poses, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        EntityRenderer renderer = getRenderer(entity);
        renderer.submit(state, poses, collector, camera);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AABB cullingBox(Entity entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer.getBoundingBoxForCulling(entity, partialTick);
    }
}
