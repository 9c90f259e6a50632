// Stand-in for Minecraft's ServerPlayer: only what the mod calls. No network: chat and action-bar text are
// printed, menus open on the shared player object.
package net.minecraft.server.level;

import java.util.Locale;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private int containerCounter;
    private int permissionLevel = 4;
    private BlockPos respawnPosition;
    private Component menuTitle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    /** The host's player is an operator (level 4) unless set otherwise. */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    /**
     * Reads the level set here; Minecraft asks the server's operator list.
     */
    public boolean m_20310_(int level) { return permissionLevel >= level; }
    public BlockPos m_8961_() { return respawnPosition; }
    public void setRespawnPosition(BlockPos pos) { respawnPosition = pos; }

    @Override public void m_213846_(Component message) { System.out.println("[chat] " + message.getString()); }
    public void sendSystemMessage(Component message) { m_213846_(message); }
    @Override public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }

    /** Played to this player only, as a sound packet would be. */
    @Override public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Source and pitch go unused here; Minecraft sends both in the sound packet.
        System.out.println(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f volume %.2f", sound.m_11660_(), m_20185_(), m_20186_(), m_20189_(), volume));
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36095_ != inventoryMenu) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        // No PlayerContainerEvent.Open is posted, unlike Forge.
        f_36095_ = menu;
        menuTitle = provider.m_5446_();
        return OptionalInt.of(containerCounter);
    }
    /** The title of the open menu, as the client's screen would show it; null with no menu open. */
    public Component menuTitle() { return f_36095_ == inventoryMenu ? null : menuTitle; }

    /** What the client does with the offers packet: the open trade menu shows these offers. */
    public void m_7662_(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        if (f_36095_ instanceof MerchantMenu menu && menu.f_38840_ == containerId) menu.setOffers(offers);
    }

    /** A removed player (e.g. replaced on respawn) closes its open menu first. */
    @Override public void m_142687_(RemovalReason reason) {
        if (f_36095_ != inventoryMenu) m_6915_();
        super.m_142687_(reason);
    }

    public void m_6915_() {
        // No PlayerContainerEvent.Close is posted, unlike Forge.
        f_36095_.m_6877_(this);
        f_36095_ = inventoryMenu;
    }
}
