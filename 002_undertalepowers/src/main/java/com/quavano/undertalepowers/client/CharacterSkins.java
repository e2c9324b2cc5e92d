/*
 * Loads every skin once, at class load, from textures under undertale_powers:entity/<name>. Each
 * uses the wide model with no cape or elytra texture. forPlayer maps a role to either a fixed skin
 * or an animation frame picked by the visual-state classes. The arrays are indexed by offsets from
 * role numbers, so their order must match the roles.
 */
package com.quavano.undertalepowers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Player-skin overrides for bosses, enemy avatars and character forms, built
 * from the mod's bundled entity textures.
 */
public final class CharacterSkins {
    /**
     * Indexed by role minus 6: roles 6, 7, 8 and 10 use slots 0, 1, 2 and 4. Slots 3 and 5 serve
     * roles 9 and 11 through their own checks.
     */
    private static final PlayerSkin[] BOSSES = {
            create("papyrus"), create("toriel"), create("muffet"), create("mettaton"),
            create("napstablook"), create("asriel")
    };

    private static final PlayerSkin OMEGA = create("omega_flowey");
    private static final PlayerSkin ASRIEL_SECOND = create("asriel_second");
    private static final PlayerSkin NEO = create("mettatonneo");

    /**
     * Thirteen entries, one for each role from 13 to 25, indexed by role minus 13.
     */
    private static final PlayerSkin[] ENCOUNTERS = {
            create("maddummy"), create("madmewmew"), create("doggo"), create("lesserdog"),
            create("dogamy"), create("dogaressa"), create("greaterdog"), create("annoyingdog"),
            create("endogeny"), create("memoryhead"), create("reaperbird"),
            create("lemonbread"), create("snowdrakemother")
    };

    /**
     * Eleven entries, one for each role from 26 to 36, indexed by role minus 26.
     */
    private static final PlayerSkin[] DELTARUNE = {
            create("king"), create("jevil"), create("queen"), create("gigaqueen"),
            create("spamtonneo"), create("tenna"), create("knight"), create("titan"),
            create("hammerofjustice"), create("shadowmantle"), create("pink")
    };
    private static final PlayerSkin CHARA = create("chara");
    private static final PlayerSkin SANS = create("sans");
    /**
     * Twenty-four frames, indexed by SansLifeVisuals.frame.
     */
    private static final PlayerSkin[] SANS_SECOND = createSecondLifeSkins();
    private static final PlayerSkin FLOWERY = create("flowery");
    private static final PlayerSkin[] ASGORE = {
            create("asgore"), create("asgore_blue"), create("asgore_orange")
    };
    private static final PlayerSkin[] UNDYNE = {
            create("undyne"), create("undyne_undying")
    };
    private static final PlayerSkin[] UNDYNE_TRANSITION = createFrames("undyne_transform_", 8);
    private static final PlayerSkin[] FLOWERY_JARONA = {
            create("flowery_jarona_ready"), create("flowery_jarona_dash")
    };
    private static final PlayerSkin[] FLOWERY_OMEGA = createFrames("flowery_omega_", 24);
    private static final PlayerSkin[] FLOWERY_TRANSITION = createFrames("flowery_transform_", 8);

    private CharacterSkins() {
    }

    /**
     * Names frames prefix0 to prefix(count−1); for example, undyne_transform_0 to
     * undyne_transform_7.
     */
    private static PlayerSkin[] createFrames(String prefix, int count) {
        PlayerSkin[] frames = new PlayerSkin[count];
        for (int i = 0; i < count; i++) frames[i] = create(prefix + i);
        return frames;
    }

    /**
     * Builds the same frames as createFrames("sans_second_", 24) would.
     */
    private static PlayerSkin[] createSecondLifeSkins() {
        PlayerSkin[] frames = new PlayerSkin[24];
        for (int i = 0; i < frames.length; i++) frames[i] = create("sans_second_" + i);
        return frames;
    }

    private static PlayerSkin create(String name) {
        ClientAsset.ResourceTexture body = new ClientAsset.ResourceTexture(
                Identifier.fromNamespaceAndPath("undertale_powers", "entity/" + name));
        return PlayerSkin.insecure(body, null, null, PlayerModelType.WIDE);
    }

    /** Returns the skin override for the player's role, or null. */
    public static PlayerSkin forPlayer(String name) {
        return switch (UndertalePowersClient.role(name)) {
            case 1 -> CHARA;
            case 2 -> sansSkin(name);
            case 3 -> flowerySkin(name);
            // eyeColor must return 0, 1 or 2 to fit this three-entry array.
            case 4 -> ASGORE[AsgoreAnimations.eyeColor(name)];
            // A non-negative transition frame takes precedence over the Undying form and must be
            // below 8.
            case 5 -> UndyneVisuals.transitionFrame(name) >= 0
                    ? UNDYNE_TRANSITION[UndyneVisuals.transitionFrame(name)]
                    : UNDYNE[UndyneVisuals.isUndying(name) ? 1 : 0];
            case 6, 7, 8, 10 -> BOSSES[UndertalePowersClient.role(name) - 6];
            // Role 9 shows the Mettaton skin while mettatonEx holds, and NEO otherwise.
            case 9 -> MonsterVisuals.mettatonEx(name) ? BOSSES[3] : NEO;
            case 11 -> MonsterVisuals.second(name) ? ASRIEL_SECOND : BOSSES[5];
            case 12 -> OMEGA;
            // Roles outside every range, including 0 and negative roles, give null, which means no
            // override.
            default -> UndertalePowersClient.role(name) >= 26 && UndertalePowersClient.role(name) <= 36
                    ? DELTARUNE[UndertalePowersClient.role(name) - 26]
                    : UndertalePowersClient.role(name) >= 13 && UndertalePowersClient.role(name) <= 25
                    ? ENCOUNTERS[UndertalePowersClient.role(name) - 13] : null;
        };
    }

    private static PlayerSkin sansSkin(String name) {
        if (!SansLifeVisuals.isSecondLife(name)) return SANS;
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, game time 0 is used; the frame index must stay within 0 to 23.
        return SANS_SECOND[SansLifeVisuals.frame(level == null ? 0L : level.getGameTime())];
    }

    /**
     * Checks in order of precedence: a transform frame (0 to 7), then skin phase 1 or 2 mapped to
     * index 0 or 1, then the plain skin unless Omega is active, in which case one of 24 Omega
     * frames is shown.
     */
    private static PlayerSkin flowerySkin(String name) {
        int transition = FloweryVisuals.transitionFrame(name);
        if (transition >= 0) return FLOWERY_TRANSITION[transition];
        int tint = FloweryAnimations.skinPhase(name);
        if (tint > 0) return FLOWERY_JARONA[tint - 1];
        if (!FloweryVisuals.isOmega(name)) return FLOWERY;
        return FLOWERY_OMEGA[FloweryVisuals.frameFor(name)];
    }
}
