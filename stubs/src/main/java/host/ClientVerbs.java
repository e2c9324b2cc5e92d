// Stand-in for the Minecraft client's main loop: the client of the player Dev in this process, its connection
// events, a mirror of the server's players in its level, and the verbs that look at its screen, HUD and renderers.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

final class ClientVerbs {
    private static ClientPacketListener connection;

    private ClientVerbs() {}

    static void connect(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(player.level().dimension());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.level.addFreshEntity(mc.player);
        connection = new ClientPacketListener(mc);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(connection, mc);
        sync(player);
    }

    static void respawned(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.level.removeEntity(mc.player);
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.level.addFreshEntity(mc.player);
        sync(player);
    }

    static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        if (connection != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        mc.gui.setScreen(null);
        mc.player = null;
        mc.level = null;
        connection = null;
    }

    // The client's copy of the world follows the server, as the game's entity tracking would.
    static void sync(ServerPlayer self) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        copy(self, mc.player);
        for (ServerPlayer other : self.server().getPlayerList().getPlayers()) {
            if (other == self) continue;
            AbstractClientPlayer mirror = null;
            for (Player p : mc.level.players()) {
                if (p.getUUID().equals(other.getUUID()) && p instanceof AbstractClientPlayer a) mirror = a;
            }
            if (mirror == null) {
                mirror = new RemotePlayer(mc.level, other.getGameProfile());
                mc.level.addFreshEntity(mirror);
            }
            copy(other, mirror);
        }
        for (Player p : java.util.List.copyOf(mc.level.players())) {
            if (p != mc.player && self.server().getPlayerList().getPlayer(p.getUUID()) == null) mc.level.removeEntity(p);
        }
    }

    private static void copy(ServerPlayer from, Player to) {
        to.setPos(from.position());
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.getAttribute(Attributes.MAX_HEALTH).setBaseValue(from.getMaxHealth());
        to.setHealth(from.getHealth());
        to.setAbsorptionAmount(from.getAbsorptionAmount());
        to.getInventory().setSelectedSlot(from.getInventory().getSelectedSlot());
        for (int i = 0; i < from.getInventory().getContainerSize(); i++) {
            to.getInventory().setItem(i, from.getInventory().getItem(i).copy());
        }
        to.tickCount = from.tickCount;
    }

    // Client verbs; false when the verb is not one of them.
    static boolean run(String[] w, String line) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        switch (w[0]) {
            case "screen" -> {
                if (screen == null) {
                    System.out.println("no screen open");
                    return true;
                }
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
                screen.extractRenderState(g, 0, 0, 0);
                System.out.println("screen " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
                for (String text : g.texts()) System.out.println("  text: " + text);
                for (AbstractWidget widget : screen.children()) {
                    System.out.println("  " + (widget instanceof Button ? "button" : "widget") + ": "
                            + widget.getMessage().getString() + (widget.active ? "" : " (inactive)"));
                }
            }
            case "key", "release" -> {
                if (screen == null) {
                    System.out.println("no screen open");
                    return true;
                }
                KeyEvent event = new KeyEvent(Integer.parseInt(w[1]));
                boolean used = w[0].equals("key") ? screen.keyPressed(event) : screen.keyReleased(event);
                System.out.println(w[0] + " " + w[1] + ": " + (used ? "taken" : "ignored"));
            }
            case "press" -> {
                String label = line.substring(line.indexOf(' ') + 1).strip();
                if (screen == null) {
                    System.out.println("no screen open");
                    return true;
                }
                for (AbstractWidget widget : screen.children()) {
                    if (widget instanceof Button b && b.getMessage().getString().equalsIgnoreCase(label)) {
                        b.onPress();
                        System.out.println("pressed " + label);
                        return true;
                    }
                }
                System.out.println("no button " + label);
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                if (screen == null) {
                    System.out.println("no screen open");
                    return true;
                }
                text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
            }
            case "hud" -> {
                if (mc.player == null) return true;
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                HudElementRegistry.extractAll(g, DeltaTracker.of(1.0F));
                System.out.println("hud: " + HudElementRegistry.ids());
                for (String text : g.texts()) System.out.println("  text: " + text);
                System.out.println("  " + g.drawnItems().size() + " items, " + g.fillCount() + " fills, " + g.blitCount() + " sprites");
            }
            case "render" -> {
                if (mc.level == null) return true;
                for (Entity e : mc.level.entitiesForRendering()) render(mc, e);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void render(Minecraft mc, Entity e) {
        var dispatcher = mc.getEntityRenderDispatcher();
        EntityRenderState state = dispatcher.extractEntity(e, 0);
        System.out.println("render " + e.getName().getString() + " (" + state.getClass().getSimpleName() + ")");
        dispatcher.submit(e, state, new PoseStack(), new SubmitNodeCollector() {
            @Override
            public void submitItem(PoseStack poses, ItemStackRenderState item, int light, int overlay, int outlineColor) {
                System.out.println("  item " + item);
            }

            @Override
            public void submitModel(PoseStack poses, Object model, EntityRenderState s, Identifier texture, int light, int overlay) {
                System.out.println("  model " + model.getClass().getSimpleName() + " texture " + texture);
                if (model instanceof net.minecraft.client.model.player.PlayerModel m) print("", m.root());
            }
        }, new CameraRenderState());
    }

    private static void print(String prefix, ModelPart part) {
        for (Map.Entry<String, ModelPart> c : part.children().entrySet()) {
            ModelPart p = c.getValue();
            if (p.xRot != 0 || p.yRot != 0 || p.zRot != 0 || !p.visible) {
                System.out.printf("  %s%s rot %.2f %.2f %.2f%s%n", prefix, c.getKey(), p.xRot, p.yRot, p.zRot, p.visible ? "" : " hidden");
            }
            print(prefix + c.getKey() + ".", p);
        }
    }
}
