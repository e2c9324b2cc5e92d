/*
 * Client-side setup that wires server packets to the screens, animation trackers and visual stores
 * they feed, and keeps a per-player role table. Incoming role packets update that table and remove
 * per-player state that the new role no longer uses. Ability and form packets are routed by
 * numeric range or role. A client tick handler advances every tracker once per tick. All of this
 * state is wiped when a connection starts or ends, and other client code reads roles back through
 * role(), where an NPC avatar's role takes priority over a player's.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureContent;
import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.network.AbilityAnimationPayload;
import com.quavano.undertalepowers.network.ArenaBattlePayload;
import com.quavano.undertalepowers.network.AsgoreCastPayload;
import com.quavano.undertalepowers.network.CharaSoulPayload;
import com.quavano.undertalepowers.network.CosmeticPayload;
import com.quavano.undertalepowers.network.DialoguePayload;
import com.quavano.undertalepowers.network.EntrancePayload;
import com.quavano.undertalepowers.network.FloweryFormPayload;
import com.quavano.undertalepowers.network.MonsterFormPayload;
import com.quavano.undertalepowers.network.RolePayload;
import com.quavano.undertalepowers.network.SansLifePayload;
import com.quavano.undertalepowers.network.SoulBattlePayload;
import com.quavano.undertalepowers.network.SoulboundBattlePayload;
import com.quavano.undertalepowers.network.SoulboundEditorReply;
import com.quavano.undertalepowers.network.TeamworkPayload;
import com.quavano.undertalepowers.network.UndyneFormPayload;
import com.quavano.undertalepowers.network.YellowForgePayload;
import com.quavano.undertalepowers.network.YellowPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public class UndertalePowersClient implements ClientModInitializer {
    /**
     * Last role per player, keyed by lower-cased name. It is filled on network handling and read
     * from render code, and it only ever holds roles 1 to 71.
     */
    private static final Map<String, Integer> ROLES = new ConcurrentHashMap<>();
    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(YellowForgePayload.TYPE, (p, c) -> MonsterForgeScreen.receive(p));
        ClientPlayNetworking.registerGlobalReceiver(YellowPayload.TYPE, (p, c) -> YellowClient.receive(p));
        YellowClient.register();
        ClientPlayNetworking.registerGlobalReceiver(SoulboundBattlePayload.TYPE, (p, c) -> SoulboundPartyScreen.receive(p));
        ClientPlayNetworking.registerGlobalReceiver(SoulboundEditorReply.TYPE, (p, c) -> BattleMakerScreen.receive(p));
        ClientPlayNetworking.registerGlobalReceiver(ArenaBattlePayload.TYPE, (p, c) -> ArenaBattleScreen.receive(p));
        EntityRendererRegistry.register(AdventureContent.BOSS, AdventureBossRenderer::new);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.registerGlobalReceiver(TeamworkPayload.TYPE,
                (p, c) -> TeamworkVisuals.set(p.playerName(), p.code(), p.age(), p.serial()));
        ClientPlayNetworking.registerGlobalReceiver(SoulBattlePayload.TYPE, (p, c) -> SoulBattleScreen.receive(p));
        ClientPlayNetworking.registerGlobalReceiver(DialoguePayload.TYPE, (p, c) -> ResidentDialogueScreen.receive(p));
        ClientPlayNetworking.registerGlobalReceiver(CosmeticPayload.TYPE, (p, c) -> CosmeticVisuals.set(p.playerName(), p.style()));
        ClientPlayNetworking.registerGlobalReceiver(RolePayload.TYPE, (p, c) -> {
            // Names are lower-cased so that role() finds them regardless of case. Empty names are
            // dropped, so the "" key that role() uses for a null name never matches.
            String n = p.playerName().toLowerCase(java.util.Locale.ROOT);
            if (n.isEmpty()) return;
            // A role outside 1..71, such as 0, deletes the entry, so role() reports 0 for that
            // player.
            if (p.role() >= 1 && p.role() <= 71) ROLES.put(n, p.role()); else ROLES.remove(n);
            // Each tracker keeps its per-player state only while the player holds the matching
            // role, so switching from role 2 to 3 removes the Sans animation and life display but
            // keeps the Flowery ones.
            EntranceVisuals.removeUnlessRole(n, p.role());
            if (p.role() != 1) CharaAnimations.remove(n);
            if (p.role() != 2) { SansAnimations.remove(n); SansLifeVisuals.remove(n); }
            if (p.role() != 3) { FloweryAnimations.remove(n); FloweryVisuals.remove(n); }
            if (p.role() != 4) AsgoreAnimations.remove(n);
            BossAnimations.removeUnlessRole(n, p.role());
            MonsterVisuals.removeUnlessRole(n, p.role());
            FanVisuals.removeUnlessRole(n, p.role());
            if (p.role() != 5) { UndyneAnimations.remove(n); UndyneVisuals.remove(n); }
        });
        ClientPlayNetworking.registerGlobalReceiver(EntrancePayload.TYPE,
                (p, c) -> EntranceVisuals.set(p.playerName(), p.role(), p.age(), p.serial(), p.clearance()));
        ClientPlayNetworking.registerGlobalReceiver(AbilityAnimationPayload.TYPE,
                (p, c) -> {
                    // Ability ids are grouped in ranges per character; the rest fall back to Sans.
                    if (p.ability() >= 400 && p.ability() <= 402) {
                        CharaAnimations.start(p.playerName(), p.ability() - 400, p.durationTicks());
                    } else if (p.ability() >= 100 && p.ability() <= 107) {
                        FloweryAnimations.start(p.playerName(), p.ability() - 100, p.durationTicks());
                    } else if (p.ability() >= 200 && p.ability() <= 206) {
                        UndyneAnimations.start(p.playerName(), p.ability() - 200, p.durationTicks());
                    } else if (p.ability() >= 300 && p.ability() <= 466 || p.ability() >= 1000 && p.ability() <= 1383) {
                        BossAnimations.start(p.playerName(), p.ability(), p.durationTicks());
                    } else {
                        SansAnimations.start(p.playerName(), p.ability(), p.durationTicks());
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(CharaSoulPayload.TYPE,
                (p, c) -> CharaSouls.set(p.playerId(), p.mode()));
        ClientPlayNetworking.registerGlobalReceiver(SansLifePayload.TYPE,
                (p, c) -> SansLifeVisuals.set(p.playerName(), p.life()));
        ClientPlayNetworking.registerGlobalReceiver(FloweryFormPayload.TYPE,
                (p, c) -> FloweryVisuals.set(p.playerName(), p.form(), p.transitionTicks()));
        ClientPlayNetworking.registerGlobalReceiver(AsgoreCastPayload.TYPE,
                (p, c) -> AsgoreAnimations.start(p.playerName(), p.ability(), p.durationTicks(), p.pattern()));
        ClientPlayNetworking.registerGlobalReceiver(UndyneFormPayload.TYPE,
                (p, c) -> UndyneVisuals.set(p.playerName(), p.form(), p.transitionTicks()));
        ClientPlayNetworking.registerGlobalReceiver(MonsterFormPayload.TYPE,
                (p, c) -> {
                    // Form transitions end any boss animation still running for the player.
                    if (p.role() == 11 && (p.transitionTicks() > 0 || p.form() != 1)
                            || FanKit.of(p.role()) != null && p.transitionTicks() > 0) {
                        BossAnimations.remove(p.playerName());
                    }
                    // Both stores receive the same form data, and each one is given the role to
                    // work with.
                    FanVisuals.set(p.playerName(), p.role(), p.form(), p.transitionTicks());
                    MonsterVisuals.set(p.playerName(), p.role(), p.form(), p.transitionTicks(), p.soul());
                });

        // Runs once at the end of every client tick, so durations given in ticks count down in
        // step with the game clock.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CharaAnimations.tick();
            SansAnimations.tick();
            FloweryAnimations.tick();
            AsgoreAnimations.tick();
            UndyneAnimations.tick();
            BossAnimations.tick();
            MonsterVisuals.tick();
            FanVisuals.tick();
            EntranceVisuals.tick();
            TeamworkVisuals.tick();
            NpcAvatars.tick();
        });
        // Clearing on both join and disconnect stops roles, animations and open battle state from
        // carrying over into the next server or world.
        ClientPlayConnectionEvents.INIT.register((h, c) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> clear());
        CharaHud.register();
        CharaAbilityHud.register();
        SansAbilityHud.register();
        FloweryHud.register();
        AsgoreHud.register();
        UndyneHud.register();
        BossHud.register();
    }

    /**
     * Resets the client-side stores to empty. Its only callers are the connection join and
     * disconnect handlers.
     */
    private static void clear() {
        SoulboundPartyScreen.clear();
        YellowClient.clear();
        ROLES.clear();
        TeamworkVisuals.clear();
        NpcAvatars.clear();
        CosmeticVisuals.clear();
        SoulBattleScreen.clear();
        ArenaBattleScreen.clear();
        ResidentDialogueScreen.clear();
        CharaAnimations.clear();
        SansAnimations.clear();
        CharaSouls.clear();
        SansLifeVisuals.clear();
        FloweryAnimations.clear();
        FloweryVisuals.clear();
        AsgoreAnimations.clear();
        UndyneAnimations.clear();
        UndyneVisuals.clear();
        BossAnimations.clear();
        MonsterVisuals.clear();
        FanVisuals.clear();
        EntranceVisuals.clear();
    }

    /**
     * Returns the NPC avatar role when it is positive, otherwise the stored player role. Unknown
     * names and null both give 0.
     */
    public static int role(String name) {
        int npc = NpcAvatars.role(name);
        return npc > 0 ? npc : ROLES.getOrDefault(name == null ? "" : name.toLowerCase(java.util.Locale.ROOT), 0);
    }
}
