// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: only what Polis calls. Its uuid is its
// profile's; its hands and armour are its inventory's.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu, the inventory's when none is. */
    public AbstractContainerMenu f_36096_;
    /**
     * Nothing here sets these two fields, so isCreative and isSpectator stay false; vanilla
     * derives both from the game mode.
     */
    private boolean creative;
    private boolean spectator;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.m_5776_(), this);
        this.f_36096_ = f_36095_;
    }

    /**
     * Fixed at the standing height, even while sneaking; vanilla lowers it to 1.27 when crouching.
     */
    @Override protected float eyeHeight() { return 1.62F; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }

    /** getGameProfile */
    public GameProfile m_36316_() { return gameProfile; }

    /** isSecondaryUseActive: sneaking. */
    public boolean m_36341_() { return m_6144_(); }

    /** isCreative */
    public boolean m_7500_() { return creative; }

    /** isSpectator */
    @Override public boolean m_5833_() { return spectator; }

    /** getName */
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** displayClientMessage: shown in chat, or above the hotbar. */
    public void m_5661_(Component message, boolean actionBar) {}

    /** playNotifySound: heard by this player alone. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public ItemStack m_6844_(EquipmentSlot slot) {
        switch (slot) {
            case MAINHAND: return inventory.m_36056_();
            case OFFHAND: return inventory.f_35976_.get(0);
            default: return inventory.f_35975_.get(slot.m_20749_());
        }
    }

    /**
     * Writes straight into the inventory, without the equip handling vanilla runs first.
     */
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND: inventory.f_35974_.set(inventory.f_35977_, stack); break;
            case OFFHAND: inventory.f_35976_.set(0, stack); break;
            default: inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
}
