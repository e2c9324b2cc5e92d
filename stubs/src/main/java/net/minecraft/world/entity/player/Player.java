// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: profile, inventory, open menu, abilities, food.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(gameProfile.name());
    }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    // As the game's player tick does, item cooldowns count down once per tick.
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }

    /**
     * Creative comes from the instabuild flag here, not from a game mode as in Minecraft.
     */
    public boolean isCreative() { return abilities.instabuild; }

    // Creative players only take damage that kills outright.
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || isCreative() && !source.is(DamageTypes.GENERIC_KILL);
    }

    /**
     * Pose is ignored, while in Minecraft the eyes sit lower when crouching, swimming or sleeping.
     */
    @Override
    public float getEyeHeight() { return 1.62F * getScale(); }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    // Menus

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        // Unlike Minecraft's server player, this sends no open-screen packet and sets up no menu
        // listeners.
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        ItemStack carried = containerMenu.getCarried();
        containerMenu.setCarried(ItemStack.EMPTY);
        if (!carried.isEmpty()) inventory.placeItemBackInInventory(carried, Prediction.SERVER_ONLY);
        containerMenu = inventoryMenu;
    }

    // Items

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    public ItemEntity drop(ItemStack stack, boolean includeThrowerName, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // The last two arguments are ignored and no pickup delay is set, unlike Minecraft's player
        // drops.
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }

    // Attacks

    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel level) || !target.isAlive()) return;
        // This deals flat attribute damage only, while Minecraft also scales by attack cooldown
        // and adds crits, knockback and sweeps.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        target.hurtServer(level, level.damageSources().playerAttack(this), damage);
    }

    /**
     * The teams' friendly-fire setting is not checked here, unlike Minecraft.
     */
    public boolean canHarmPlayer(Player other) { return true; }

    // A weapon's ATTACK_RANGE component, when it has one, gives the reach and widens the target box by its margin.
    public boolean isWithinAttackRange(ItemStack weapon, AABB box, double extra) {
        var reach = weapon.get(net.minecraft.core.component.DataComponents.ATTACK_RANGE);
        double range = (reach == null ? getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)
                : isCreative() ? reach.maxCreativeReach() : reach.maxReach()) + extra;
        if (reach != null) box = box.inflate(reach.hitboxMargin());
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(box.minX - eye.x, 0.0), eye.x - box.maxX);
        double dy = Math.max(Math.max(box.minY - eye.y, 0.0), eye.y - box.maxY);
        double dz = Math.max(Math.max(box.minZ - eye.z, 0.0), eye.z - box.maxZ);
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
