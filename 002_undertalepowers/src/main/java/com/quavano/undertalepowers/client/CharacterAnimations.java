/*
 * Returns the first non-null NPC pose, then a teamwork pose only if its weight is positive, then a
 * casting pose chosen by role number. When the casting weight is not positive, the entrance pose
 * is used instead.
 */
package com.quavano.undertalepowers.client;

/**
 * Pose selection for character bodies.  NPC and teamwork poses take priority,
 * then the role's own casting pose, and otherwise the entrance pose.
 */
public final class CharacterAnimations {
    private CharacterAnimations() {
    }

    /**
     * A living player who is riding as a passenger, for example, gets false; any one of the five
     * states blocks animation.
     */
    public static boolean allowed(boolean alive, boolean sleeping, boolean spectator,
                                  boolean flying, boolean swimming, boolean passenger) {
        return alive && !sleeping && !spectator && !flying && !swimming && !passenger;
    }

    public static SansPose pose(String name, float partialTick) {
        SansPose npc = NpcAvatars.pose(name, partialTick);
        if (npc != null) return npc;
        SansPose team = TeamworkVisuals.pose(name, partialTick);
        if (team.weight() > 0.0F) return team;
        SansPose casting = switch (UndertalePowersClient.role(name)) {
            case 1 -> CharaAnimations.pose(name, partialTick);
            case 2 -> SansAnimations.pose(name, partialTick);
            case 3 -> FloweryAnimations.pose(name, partialTick);
            case 4 -> AsgoreAnimations.pose(name, partialTick);
            case 5 -> UndyneAnimations.pose(name, partialTick);
            // For roles 9 and 11, the Mettaton or transition pose is used while MonsterVisuals
            // reports remaining time for that role; after that, the ordinary boss pose applies.
            case 6, 7, 8, 10, 12 -> BossAnimations.pose(name, partialTick);
            case 9 -> MonsterVisuals.remaining(name, 9) > 0
                    ? MonsterVisuals.mettatonPose(name, partialTick)
                    : BossAnimations.pose(name, partialTick);
            case 11 -> MonsterVisuals.remaining(name, 11) > 0
                    ? MonsterVisuals.transitionPose(name, partialTick)
                    : BossAnimations.pose(name, partialTick);
            // Roles of 13 and above share BossAnimations. Zero, negative and other unlisted roles
            // get REST.
            default -> UndertalePowersClient.role(name) >= 13
                    ? BossAnimations.pose(name, partialTick) : SansPose.REST;
        };
        return casting.weight() > 0.0F ? casting : EntranceVisuals.pose(name, partialTick);
    }
}
