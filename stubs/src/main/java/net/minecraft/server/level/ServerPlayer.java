// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, with its messages and op flag.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final Set<ResourceKey<Recipe<?>>> knownRecipes = new LinkedHashSet<>();
    private boolean operator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer server() { return server; }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    // Moves the player into the given level at the given spot and facing.
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
        ServerLevel from = level();
        if (from != to) {
            from.removeEntity(this);
            setLevel(to);
            to.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        return true;
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    // There is no client: the message is printed.
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + (overlay ? "actionbar " : "chat ") + getGameProfile().name() + "] " + message.getString());
    }

    // Adds the recipes to the player's recipe book; returns how many were new.
    public int awardRecipesByKey(List<ResourceKey<Recipe<?>>> recipes) {
        int added = 0;
        for (ResourceKey<Recipe<?>> key : recipes) if (knownRecipes.add(key)) added++;
        return added;
    }

    public boolean isOperator() { return operator; }

    public void setOperator(boolean operator) { this.operator = operator; }

    public PermissionSet permissions() { return operator ? PermissionSet.ALL_PERMISSIONS : PermissionSet.NO_PERMISSIONS; }
}
