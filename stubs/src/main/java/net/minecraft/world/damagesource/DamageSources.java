// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: factory for the damage sources the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Each call builds a new source here; Minecraft reuses one shared instance for sources without
     * entities.
     */
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC, null, null); }

    public DamageSource inFire() { return new DamageSource(DamageTypes.IN_FIRE, null, null); }

    public DamageSource genericKill() { return new DamageSource(DamageTypes.GENERIC_KILL, null, null); }

    public DamageSource indirectMagic(Entity source, Entity indirect) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, source, indirect);
    }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player); }
}
