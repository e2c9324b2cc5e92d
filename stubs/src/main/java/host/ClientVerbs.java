// Stand-in for the Minecraft client's main loop: the client of the player Dev in this process, its connection
// events, a mirror of the server's players in its level, and the verbs that look at its screen, HUD and renderers.
package host;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.impl.networking.PayloadBus;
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
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Vector3f;

final class ClientVerbs {
    private static ClientPacketListener connection;

    private ClientVerbs() {}

    static void connect(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(player.level().dimension());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        mc.level.addFreshEntity(mc.player);
        connection = new ClientPacketListener(mc);
        // Only INIT is fired on connect. Fabric's ClientPlayConnectionEvents.JOIN, which the game
        // fires once the client is ready to play, is never invoked by this host.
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
        // A change of dimension gives the client a fresh level, as the game's respawn packet does.
        if (mc.level.dimension() != self.level().dimension()) {
            mc.level = new ClientLevel(self.level().dimension());
            mc.player.setLevel(mc.level);
            mc.level.addFreshEntity(mc.player);
        }
        mc.level.setGameTime(self.level().getGameTime());
        copy(self, mc.player);
        for (ServerPlayer other : self.server().getPlayerList().getPlayers()) {
            if (other == self || other.level() != self.level()) continue;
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
            ServerPlayer other = self.server().getPlayerList().getPlayer(p.getUUID());
            if (p != mc.player && (other == null || other.level() != self.level())) mc.level.removeEntity(p);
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
                    if (!widget.visible) continue;
                    System.out.println("  " + (widget instanceof Button ? "button" : "widget") + ": "
                            + widget.getMessage().getString() + (widget.active ? "" : " (inactive)")
                            + (widget.isFocused() ? " (focused)" : ""));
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
                // A click at the middle of the visible widget with that label: a button runs, a text box takes the focus.
                // "press LABEL N" picks the N-th widget of a label that several widgets share.
                int nth = 1;
                String whole = label;
                if (screen.children().stream().noneMatch(x -> x.getMessage().getString().equalsIgnoreCase(whole))
                        && label.matches(".* \\d+")) {
                    nth = Integer.parseInt(label.substring(label.lastIndexOf(' ') + 1));
                    label = label.substring(0, label.lastIndexOf(' '));
                }
                for (AbstractWidget widget : screen.children()) {
                    if (widget.visible && widget.getMessage().getString().equalsIgnoreCase(label) && --nth == 0) {
                        int x = widget.getX() + widget.getWidth() / 2, y = widget.getY() + widget.getHeight() / 2;
                        // One frame with the pointer there, then the click, as a user moves the mouse and clicks.
                        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), x, y, 0);
                        boolean taken = screen.mouseClicked(x, y);
                        System.out.println((taken ? "pressed " : "ignored ") + label);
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
                long taken = text.codePoints().filter(c -> screen.charTyped(new CharacterEvent(c))).count();
                System.out.println("typed " + taken + " of " + text.codePointCount(0, text.length()) + " characters");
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
                // This host keeps no client copy of other entities: those with a registered renderer (the bosses)
                // are drawn from the server's copy, as the game's entity tracking would show them.
                if (PayloadBus.clientPlayer != null) for (Entity e : PayloadBus.clientPlayer.level().getAllEntities()) {
                    if (!(e instanceof Player) && EntityRendererRegistry.get(e.getType()) != null) render(mc, e);
                }
                // The local player's held item in first person, as the game draws the main hand each frame.
                if (mc.player != null && !mc.player.getMainHandItem().isEmpty()) {
                    PlayerRenderState self = new PlayerRenderState();
                    self.mainArm = mc.player.getMainArm();
                    FirstPersonHandsAndItemsRenderState hands = new FirstPersonHandsAndItemsRenderState();
                    mc.getItemModelResolver().updateForLiving(hands.mainHandItem, mc.player.getMainHandItem(), ItemDisplayContext.NONE, mc.player);
                    System.out.println("first person " + mc.player.getGameProfile().name());
                    new FirstPersonHandsAndItemsRenderer().submitArmWithItem(self, hands, 0, mc.player.getXRot(), InteractionHand.MAIN_HAND,
                            0, mc.player.getMainHandItem(), 0, new PoseStack(), PRINTER, self.lightCoords);
                }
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
        System.out.println("render " + e.getName().getString() + " (" + state.getClass().getSimpleName() + ")"
                + (dispatcher.getRenderer(e) instanceof LivingEntityRenderer r && state instanceof LivingEntityRenderState l
                ? " skin " + r.getTextureLocation(l) : "")
                + String.format(" culling box %.1f x %.1f x %.1f", dispatcher.cullingBox(e, 0).getXsize(),
                dispatcher.cullingBox(e, 0).getYsize(), dispatcher.cullingBox(e, 0).getZsize()));
        dispatcher.submit(e, state, new PoseStack(), PRINTER, new CameraRenderState());
    }

    // Prints what a renderer submits.
    private static final SubmitNodeCollector PRINTER = new SubmitNodeCollector() {
            // A rig part or held item: its model (or item), where the pose put it (blocks) and where its up axis points.
            @Override
            public void submitItem(PoseStack poses, ItemStackRenderState item, int light, int overlay, int outlineColor) {
                Identifier model = item.stack().get(DataComponents.ITEM_MODEL);
                Vector3f at = poses.last().pose().getTranslation(new Vector3f());
                Vector3f up = poses.last().pose().transformDirection(new Vector3f(0, 1, 0)).normalize();
                System.out.printf("  part %s at %.2f %.2f %.2f up %.2f %.2f %.2f%n",
                        model != null ? model.getPath() : BuiltInRegistries.ITEM.getKey(item.stack().getItem()),
                        at.x, at.y, at.z, up.x, up.y, up.z);
            }

            @Override
            public void submitModel(PoseStack poses, Object model, EntityRenderState s, Identifier texture, int light, int overlay) {
                System.out.println("  model " + model.getClass().getSimpleName() + " texture " + texture);
                if (model instanceof net.minecraft.client.model.player.PlayerModel m) print("", m.root());
            }
        };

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
