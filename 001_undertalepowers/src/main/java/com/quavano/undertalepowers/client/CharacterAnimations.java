/*
 * Picks one pose for a named player by trying sources in a fixed priority: the yellow role, NPC
 * avatars, the role 47 fan sequence, other fan-route roles, teamwork, the role's own animation,
 * and finally entrance visuals. A source wins when it returns non-null or has positive weight.
 * allowed separately reports whether the player's state permits animation at all.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.FanRouteSequence;
import com.quavano.undertalepowers.LastBreathSequence;
import com.quavano.undertalepowers.YellowCatalog;

public final class CharacterAnimations {
    private CharacterAnimations() {}

    /**
     * True only when the player is alive and none of the other five states applies.
     */
    public static boolean allowed(boolean alive, boolean sleeping, boolean spectator,
            boolean flying, boolean swimming, boolean passenger) {
        return alive && !sleeping && !spectator && !flying && !swimming && !passenger;
    }

    public static SansPose pose(String playerName, float partialTicks) {
        if (YellowCatalog.valid(UndertalePowersClient.role(playerName))) {
            return YellowClient.pose(playerName, partialTicks);
        }
        SansPose inspected = NpcAvatars.pose(playerName, partialTicks);
        if (inspected != null) return inspected;
        int fan = FanVisuals.remaining(playerName);
        // Role 47 with a fan countdown running goes here before the route check below, so it never
        // reaches the route branch while its countdown lasts.
        if (UndertalePowersClient.role(playerName) == 47 && fan > 0) {
            int phase = FanVisuals.phase(playerName);
            // Age is the completed fraction of the phase; 30 remaining, partial 0.5 and duration
            // 60 give 1 - 29.5/60, about 0.51, clamped to 0..1.
            float age = Math.clamp(1.0F - (fan - partialTicks) / LastBreathSequence.duration(phase), 0.0F, 1.0F);
            return LastBreathMotion.transition(phase, age);
        }
        int role = UndertalePowersClient.role(playerName);
        if (FanRouteSequence.supports(role) && fan > 0) {
            float age = Math.clamp(1.0F - (fan - partialTicks) / FanRouteSequence.duration(role), 0.0F, 1.0F);
            return RouteFanMotion.transition(role, FanVisuals.phase(playerName), age);
        }
        SansPose team = TeamworkVisuals.pose(playerName, partialTicks);
        // Teamwork overrides the role animations only while its weight is above zero.
        if (team.weight() > 0.0F) return team;
        SansPose power = switch (UndertalePowersClient.role(playerName)) {
            case 1 -> CharaAnimations.pose(playerName, partialTicks);
            case 2 -> SansAnimations.pose(playerName, partialTicks);
            case 3 -> FloweryAnimations.pose(playerName, partialTicks);
            case 4 -> AsgoreAnimations.pose(playerName, partialTicks);
            case 5 -> UndyneAnimations.pose(playerName, partialTicks);
            case 6, 7, 8, 10, 12 -> BossAnimations.pose(playerName, partialTicks);
            // Roles 9 and 11 use their monster-visual poses while that countdown remains and
            // otherwise fall back to the boss animations.
            case 9 -> MonsterVisuals.remaining(playerName, 9) > 0
                    ? MonsterVisuals.mettatonPose(playerName, partialTicks)
                    : BossAnimations.pose(playerName, partialTicks);
            case 11 -> MonsterVisuals.remaining(playerName, 11) > 0
                    ? MonsterVisuals.transitionPose(playerName, partialTicks)
                    : BossAnimations.pose(playerName, partialTicks);
            // Roles 13 and above use the boss animations, and any other unmatched role, such as 0
            // or a negative value, gets REST.
            default -> UndertalePowersClient.role(playerName) >= 13
                    ? BossAnimations.pose(playerName, partialTicks)
                    : SansPose.REST;
        };
        // A zero-weight role pose falls back to the entrance pose.
        return power.weight() > 0.0F ? power : EntranceVisuals.pose(playerName, partialTicks);
    }
}
