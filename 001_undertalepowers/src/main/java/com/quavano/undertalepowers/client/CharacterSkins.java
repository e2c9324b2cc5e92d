/*
 * Resolves the player skin used to draw each character role. Almost every skin is built once, when
 * the class is loaded, as a WIDE-model texture under the undertale_powers namespace. forPlayer
 * switches on the player's role id. Fixed roles get a constant skin, and animated roles get an
 * array frame whose index comes from the matching Visuals or Animations helper. Fan forms instead
 * get textures that are built on first use and cached by texture name.
 */
package com.quavano.undertalepowers.client;

import com.quavano.undertalepowers.FanKit;
import com.quavano.undertalepowers.YellowCatalog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

// Maps each character role to the player skin texture it renders with.
public final class CharacterSkins {
   /**
    * Indexed by role minus 6: roles 6, 7, 8 and 10 read slots 0 to 4 directly. Slot 3 is only
    * reached through role 9, and slot 5 through role 11.
    */
   private static final PlayerSkin[] BOSSES = {
      create("papyrus"), create("toriel"), create("muffet"), create("mettaton"), create("napstablook"), create("asriel")
   };
   private static final PlayerSkin OMEGA = create("omega_flowey");
   private static final PlayerSkin ASRIEL_SECOND = create("asriel_second");
   private static final PlayerSkin NEO = create("mettatonneo");
   /**
    * Thirteen entries, read by roles 13 to 25 at index role minus 13.
    */
   private static final PlayerSkin[] ENCOUNTERS = {
      create("maddummy"), create("madmewmew"), create("doggo"), create("lesserdog"), create("dogamy"),
      create("dogaressa"), create("greaterdog"), create("annoyingdog"), create("endogeny"), create("memoryhead"),
      create("reaperbird"), create("lemonbread"), create("snowdrakemother")
   };
   /**
    * Eleven entries, read by roles 26 to 36 at index role minus 26.
    */
   private static final PlayerSkin[] DELTARUNE = {
      create("king"), create("jevil"), create("queen"), create("gigaqueen"), create("spamtonneo"),
      create("tenna"), create("knight"), create("titan"), create("hammerofjustice"), create("shadowmantle"),
      create("pink")};
   /**
    * Ten entries, read by roles 37 to 46 at index role minus 37.
    */
   private static final PlayerSkin[] COMPANIONS = {
      create("frisk"), create("kris"), create("susie"), create("ralsei"), create("noelle"),
      create("lancer"), create("berdly"), create("rouxls"), create("seam"), create("gaster")
   };
   // One skin per yellow form, in YellowCatalog order.
   private static final PlayerSkin[] YELLOW = Arrays.stream(YellowCatalog.FORMS)
      .map(f -> create("yellow_" + f.key()))
      .toArray(PlayerSkin[]::new);
   // Worn by role 65 once its yellow phase is above zero.
   private static final PlayerSkin ZENITH = create("yellow_martlet_zenith");
   private static final PlayerSkin CHARA = create("chara");
   private static final PlayerSkin SANS = create("sans");
   // Second-life frames, picked from the level's game time.
   private static final PlayerSkin[] SANS_SECOND = createSecondLifeSkins();
   private static final PlayerSkin FLOWERY = create("flowery");
   private static final PlayerSkin[] ASGORE = {
      create("asgore"), create("asgore_blue"), create("asgore_orange") // normal, blue, orange
   };
   private static final PlayerSkin[] UNDYNE = {create("undyne"), create("undyne_undying")}; // normal, undying
   private static final PlayerSkin[] UNDYNE_TRANSITION = createFrames("undyne_transform_", 8);
   private static final PlayerSkin[] FLOWERY_JARONA = {create("flowery_jarona_ready"), create("flowery_jarona_dash")};
   private static final PlayerSkin[] FLOWERY_OMEGA = createFrames("flowery_omega_", 24);
   private static final PlayerSkin[] FLOWERY_TRANSITION = createFrames("flowery_transform_", 8);

   private CharacterSkins() {
   }

   /**
    * Builds count skins named prefix plus 0 up to count minus 1, for example undyne_transform_0 to
    * undyne_transform_7 for a count of 8.
    */
   private static PlayerSkin[] createFrames(String prefix, int count) {
      PlayerSkin[] frames = new PlayerSkin[count];
      for (int i = 0; i < count; i++) {
         frames[i] = create(prefix + i);
      }
      return frames;
   }

   /**
    * Same naming as createFrames, fixed at 24 frames, sans_second_0 to sans_second_23.
    */
   private static PlayerSkin[] createSecondLifeSkins() {
      PlayerSkin[] frames = new PlayerSkin[24];
      for (int i = 0; i < frames.length; i++) {
         frames[i] = create("sans_second_" + i);
      }
      return frames;
   }

   /**
    * Keyed by texture name, so every player with the same kit and phase shares one PlayerSkin
    * instance.
    */
   private static final Map<String, PlayerSkin> FAN_SKINS = new HashMap<>();

   // Fan forms share one texture per kit and phase, created lazily and cached.
   private static PlayerSkin fanSkin(String name) {
      int form = UndertalePowersClient.role(name);
      // For example, a kit key "k" in phase 2 gives the texture name "k_2", which create turns
      // into entity/k_2.
      String tex = FanKit.of(form).key() + "_" + FanVisuals.phase(name);
      return FAN_SKINS.computeIfAbsent(tex, CharacterSkins::create);
   }

   /**
    * Gives the skin no cape or elytra texture, only the body texture at entity/ plus the name.
    */
   private static PlayerSkin create(String name) {
      ClientAsset.ResourceTexture texture = new ClientAsset.ResourceTexture(
         Identifier.fromNamespaceAndPath("undertale_powers", "entity/" + name));
      return PlayerSkin.insecure(texture, null, null, PlayerModelType.WIDE);
   }

   public static PlayerSkin forPlayer(String name) {
      return switch (UndertalePowersClient.role(name)) {
         case 1 -> CHARA;
         case 2 -> sansSkin(name);
         case 3 -> flowerySkin(name);
         case 4 -> ASGORE[AsgoreAnimations.eyeColor(name)];
         // A negative transition frame means no transition is running, so the normal or undying
         // skin is used.
         case 5 -> UndyneVisuals.transitionFrame(name) >= 0
            ? UNDYNE_TRANSITION[UndyneVisuals.transitionFrame(name)]
            : UNDYNE[UndyneVisuals.isUndying(name) ? 1 : 0];
         case 6, 7, 8, 10 ->
            BOSSES[UndertalePowersClient.role(name) - 6];
         // Mettaton EX uses the boss skin, otherwise Neo.
         case 9 -> MonsterVisuals.mettatonEx(name) ? BOSSES[3] : NEO;
         // Asriel switches to his second skin in his second form.
         case 11 -> MonsterVisuals.second(name) ? ASRIEL_SECOND : BOSSES[5];
         case 12 -> OMEGA;
         // Role 65 in a later yellow phase wears the Zenith skin.
         default -> YellowCatalog.valid(UndertalePowersClient.role(name))
            ? (UndertalePowersClient.role(name) == 65 && YellowClient.phase(name) > 0
               ? ZENITH : YELLOW[UndertalePowersClient.role(name) - 52])
            : UndertalePowersClient.role(name) >= 47
               && UndertalePowersClient.role(name) <= 51 ? fanSkin(name)
            : UndertalePowersClient.role(name) >= 37
               && UndertalePowersClient.role(name) <= 46
               ? COMPANIONS[UndertalePowersClient.role(name) - 37]
               : UndertalePowersClient.role(name) >= 26
               && UndertalePowersClient.role(name) <= 36
               ? DELTARUNE[UndertalePowersClient.role(name) - 26]
               : UndertalePowersClient.role(name) >= 13
                  && UndertalePowersClient.role(name) <= 25
                  ? ENCOUNTERS[UndertalePowersClient.role(name) - 13]
                  : null;
      };
   }

   private static PlayerSkin sansSkin(String name) {
      if (!SansLifeVisuals.isSecondLife(name)) return SANS;
      // Uses game time 0 when no client level is loaded, so a frame can still be picked.
      ClientLevel level = Minecraft.getInstance().level;
      return SANS_SECOND[SansLifeVisuals.frame(level == null ? 0L : level.getGameTime())];
   }

   /**
    * Checks run in priority order: the transform frame, then the Jarona phase (1 is ready, 2 is
    * dash), then the Omega frames, and finally the plain skin.
    */
   private static PlayerSkin flowerySkin(String name) {
      int transition = FloweryVisuals.transitionFrame(name);
      if (transition >= 0) {
         return FLOWERY_TRANSITION[transition];
      }
      int phase = FloweryAnimations.skinPhase(name);
      if (phase > 0) {
         return FLOWERY_JARONA[phase - 1];
      }
      if (!FloweryVisuals.isOmega(name)) return FLOWERY;
      return FLOWERY_OMEGA[FloweryVisuals.frameFor(name)];
   }
}
