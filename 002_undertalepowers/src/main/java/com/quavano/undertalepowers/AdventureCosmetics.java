/*
 * Gives each player a cosmetic style stored in AdventureState. The style is sent to clients as a
 * CosmeticPayload along with the owner's name, and while the style is above 0, tick leaves colored
 * dust at the player's feet.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.network.CosmeticPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class AdventureCosmetics {
    /**
     * NAMES and COLORS are parallel arrays indexed by style. Style 0 is the plain look and draws
     * nothing, and a positive style must stay below the length of COLORS.
     */
    static final String[] NAMES={"Original outfit","Golden SAVE Cape","Patience Star Scarf","Judgment Halo"};
    static final int[] COLORS={16777215,15913345,9366000,15624332};
    static void initialize(){PayloadTypeRegistry.clientboundPlay().register(CosmeticPayload.TYPE,CosmeticPayload.CODEC);}
    static int style(ServerPlayer p){return AdventureState.get(p.level().getServer()).player(p.getUUID()).style();}
    /**
     * Skips receivers whose client has not registered the payload type.
     */
    static void send(ServerPlayer receiver,ServerPlayer owner){if(ServerPlayNetworking.canSend(receiver,CosmeticPayload.TYPE))ServerPlayNetworking.send(receiver,new CosmeticPayload(owner.getGameProfile().name(),style(owner)));}
    /**
     * Sends to every online player, the owner included.
     */
    static void broadcast(ServerPlayer p){for(ServerPlayer receiver:PlayerLookup.all(p.level().getServer()))send(receiver,p);}
    /**
     * Runs every 12th tick, emitting 2 dust particles 0.15 above the feet in the style's color.
     */
    static void tick(ServerPlayer p){int style=style(p);if(style<=0||!p.isAlive()||p.isSpectator()||p.tickCount%12!=0)return;Vec3 at=p.position().add(0,.15,0);p.level().sendParticles(new DustParticleOptions(COLORS[style],.65F),at.x,at.y,at.z,2,.25,.10,.25,0.0);}
}
