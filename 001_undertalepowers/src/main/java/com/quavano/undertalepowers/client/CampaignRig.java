/*
 * Builds one MonsterRig.Frame for an adventure boss by adding named parts: body, head, cape, arms
 * and legs, plus six orbiting stars for kind 5. Idle sway comes from arrival age plus partial
 * ticks, and the attack curve comes from attack age.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.AdventureBossEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

final class CampaignRig {
    private CampaignRig() {}

    static MonsterRig.Frame capture(AdventureBossEntity boss, AbstractClientPlayer avatar, float partialTicks) {
        // Kind is zero-based and goes into every part name; a timelineKind of 3 gives the prefix
        // "timeline_guardian_2".
        int kind = boss.timelineKind() - 1;
        float arrival = boss.arrivalAge() + partialTicks;
        float idle = (float)Math.sin(arrival * 0.045D);
        // Attack follows sin(π·attackAge/160), reaching 1 at attackAge 80, 0 at 160, and turning
        // negative after that.
        float attack = (float)Math.sin(Math.PI * boss.attackAge() / 160.0D);
        List<MonsterRig.Part> parts = new ArrayList<>();
        String base = "timeline_guardian_" + kind;
        MonsterRig.add(parts, avatar, base + "_body", 0.0F, 1.05F, 0.0F,
                0.08F * idle, 0.12F * idle, 0.0F, 1.0F, false);
        // The blink shows for 5 of every 110 arrival units, shifted by 17 per kind; otherwise the
        // cast face shows after attackAge 60 for the first 55 of each 160-unit window, so
        // attackAge 100 (offset 40) casts.
        String face = Math.floorMod((int)arrival + kind * 17, 110) < 5 ? "_blink"
                : (boss.attackAge() > 60 && Math.floorMod(boss.attackAge() - 60, 160) < 55) ? "_cast" : "";
        MonsterRig.add(parts, avatar, base + "_head" + face, 0.0F, 1.82F, 0.0F,
                -0.12F * attack, 0.20F * idle, 0.05F * idle, 1.0F, false);
        MonsterRig.add(parts, avatar, base + "_cape", 0.0F, 1.05F, 0.03F,
                -0.06F + idle * 0.05F, 0.06F * idle, 0.0F, 1.0F, false);

        // Kinds 1, 3 and 5 get four arms: indexes 0 and 1 sit high at 1.5 and the rest low at
        // 0.92, with even indexes on the left.
        int arms = kind == 1 || kind == 3 || kind == 5 ? 4 : 2;
        for (int i = 0; i < arms; i++) {
            int side = i % 2 == 0 ? -1 : 1;
            float height = i < 2 ? 1.5F : 0.92F;
            // Kind 2 spreads its arms much further out and draws them at scale 1.5.
            float outward = kind == 2 ? side * (1.0F + attack * 0.5F) : side * (0.15F + attack * 0.4F);
            MonsterRig.add(parts, avatar, base + "_arm", side * 0.55F, height, 0.0F,
                    -attack * 1.2F + idle * 0.13F, 0.0F, outward, kind == 2 ? 1.5F : 1.0F, false);
        }
        for (int side : new int[]{-1, 1}) {
            MonsterRig.add(parts, avatar, base + "_leg", side * 0.25F, 0.57F, 0.0F,
                    side * idle * 0.12F, 0.0F, side * 0.05F, 1.0F, false);
        }
        if (kind == 5) {
            for (int i = 0; i < 6; i++) {
                // Six stars spaced π/3 apart rotate together as arrival grows.
                double angle = arrival * 0.025D + i * Math.PI / 3.0D;
                MonsterRig.add(parts, avatar, "timeline_star", (float)Math.sin(angle) * 1.3F,
                        1.7F + (float)Math.cos(angle) * 0.7F, (float)Math.cos(angle) * 0.6F,
                        0.0F, arrival * 0.03F, 0.0F, 0.5F, true);
            }
        }
        return new MonsterRig.Frame(parts, List.of(), boss.getScale() * 0.82F, boss.getYRot(),
                0.0F, 0.0F, 0.0F, 0.05F * idle, 0.0F, 0.0F, 0.0F, 0.0F, 0.8F);
    }
}
