/*
 * Serves one NPC's trade offers through the vanilla Merchant interface, keeping the catalog in the
 * entity's persistent data so it survives reloads. Offers load lazily or are generated by
 * TradeCatalog, and every read through m_6616_ first checks whether a restock is due. A parallel
 * treatments array gives each offer index an amount to heal the buyer, and completed trades raise
 * faction standing. Discounts are written as special prices on the live offers and stripped
 * whenever the catalog is saved.
 */
package com.gartelio.npcs;

import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

final class NpcMerchant implements Merchant {
    private static final String DATA_KEY = "GartelioNpcs";
    /** Ticks between offer restocks. */
    private static final long RESTOCK_TICKS = 48_000L;
    /** Version stamped on freshly generated catalogs. */
    private static final int CATALOG_VERSION = 3;
    private final LivingEntity npc;
    private final String role;
    private MerchantOffers offers;
    /**
     * Heal amounts indexed like offers; a zero entry means that trade heals nothing.
     */
    private int[] treatments;
    private Player tradingPlayer;
    /** Haven standing needed for the base-resident discount. */
    static final int HAVEN_DISCOUNT_STANDING = 10;
    /** Player tags granting the bargain and haggle discounts. */
    static final String TAG_BARGAIN = "gartelio_barganha";
    static final String TAG_HAGGLE = "gartelio_pechincha";

    NpcMerchant(LivingEntity npc, String role) {
        this.npc = npc;
        this.role = role;
    }

    void refresh() {
        CompoundTag data = npc.getPersistentData().m_128469_(DATA_KEY);
        if (offers == null) {
            // Catalogs saved before version 2 are regenerated instead of loaded; RestockedAt is
            // set to now so a fresh catalog is not restocked at once.
            if (!data.m_128441_("Offers") || data.m_128451_("CatalogVersion") < 2) {
                TradeCatalog.CatalogOffers generated = TradeCatalog.create(role, NpcIdentity.faction(npc),
                        NpcProfessions.get(npc), npc.m_20148_(), data.m_128451_("OfferRotation"));
                offers = generated.offers();
                treatments = generated.treatments();
                data.m_128405_("CatalogVersion", CATALOG_VERSION);
                data.m_128356_("RestockedAt", npc.m_9236_().m_46467_());
                save(data);
            } else {
                offers = new MerchantOffers(data.m_128469_("Offers"));
                treatments = data.m_128465_("Treatments");
            }
        }
        long now = npc.m_9236_().m_46467_();
        // Restock is lazy: restocked at tick 10000, the first read at or after tick 58000 bumps
        // the rotation and builds a new catalog.
        if (now - data.m_128454_("RestockedAt") >= RESTOCK_TICKS) {
            int rotation = data.m_128451_("OfferRotation") + 1;
            TradeCatalog.CatalogOffers generated = TradeCatalog.create(role, NpcIdentity.faction(npc),
                    NpcProfessions.get(npc), npc.m_20148_(), rotation);
            offers = generated.offers();
            treatments = generated.treatments();
            data.m_128405_("OfferRotation", rotation);
            data.m_128405_("CatalogVersion", CATALOG_VERSION);
            data.m_128356_("RestockedAt", now);
            save(data);
        }
    }

    boolean canTradeWith(Player player) {
        // Distance is compared squared, so the player must be within 8 blocks.
        return npc.m_6084_() && !npc.m_213877_() && npc.m_9236_() == player.m_9236_() && npc.m_20280_(player) <= 64.0;
    }

    /** Applies the standing and skill discounts to the open offers; special prices are stripped on save. */
    void applyDiscount(ServerPlayer player) {
        boolean haven = "haven".equals(NpcIdentity.faction(npc)) && NpcProfessions.base(npc) != null
                && NpcReputation.get(player, "haven") >= HAVEN_DISCOUNT_STANDING;
        boolean bargain = player.m_19880_().contains(TAG_BARGAIN);
        boolean haggle = player.m_19880_().contains(TAG_HAGGLE);
        for (MerchantOffer offer : m_6616_()) {
            int cost = offer.m_45352_().m_41613_();
            // Example: a cost of 20 for a Haven base resident with both skills takes 3 + 1 + 2 = 6
            // off; the cap at cost minus one keeps every price at least one, so a cost of 1 gets
            // nothing off.
            int off = (haven ? Math.max(1, Math.round(cost * .15f)) : 0) + skillDiscount(cost, bargain, haggle);
            offer.m_45359_(-Math.min(off, cost - 1));
        }
    }

    /** @return the skills' markdown: bargain takes one off, haggle 10% (at least one); both stack. */
    static int skillDiscount(int cost, boolean bargain, boolean haggle) {
        // Math.round rounds half up, so a cost of 5 haggles to round(0.5) = 1, and smaller costs
        // still get the minimum of one.
        return (bargain ? 1 : 0) + (haggle ? Math.max(1, Math.round(cost * .1f)) : 0);
    }

    /** Opens the trade screen with the discounted offers. */
    void openTradeScreen(ServerPlayer player, Component title) {
        applyDiscount(player);
        OptionalInt id = player.m_5893_(new SimpleMenuProvider((windowId, inventory, ignored) ->
                new SafeMerchantMenu(windowId, inventory, this), title));
        // The offer list is sent only when the menu actually opened and there is something to
        // sell, at level 1 with zero experience.
        if (id.isPresent() && !m_6616_().isEmpty()) {
            player.m_7662_(id.getAsInt(), m_6616_(), 1, m_7809_(), m_7826_(), m_7862_());
        }
    }

    void playTradeSound() {
        npc.m_9236_().m_5594_(null, npc.m_20183_(), m_7596_(), SoundSource.NEUTRAL, 1f, 1f);
    }

    private void save(CompoundTag data) {
        CompoundTag tag = offers.m_45388_();
        ListTag recipes = tag.m_128437_("Recipes", 10);
        // Removing specialPrice from each compound recipe tag keeps per-player discounts out of
        // the saved catalog.
        for (int i = 0; i < recipes.size(); i++) recipes.m_128728_(i).m_128473_("specialPrice");
        data.m_128365_("Offers", tag);
        data.m_128385_("Treatments", treatments);
        npc.getPersistentData().m_128365_(DATA_KEY, data);
    }

    @Override public void m_7189_(@Nullable Player player) {
        tradingPlayer = player;
        if (offers == null) return;
        // Trusted and allied players get one or two off each price, never below one.
        int standing = player instanceof ServerPlayer serverPlayer ? NpcReputation.get(serverPlayer, NpcIdentity.faction(npc)) : 0;
        int discount = standing >= 30 ? 2 : standing >= 10 ? 1 : 0;
        for (MerchantOffer offer : offers) offer.m_45359_(-Math.min(discount, offer.m_45352_().m_41613_() - 1));
    }

    @Nullable
    @Override public Player m_7962_() { return tradingPlayer; }

    /**
     * Every read runs refresh(), so any caller may trigger a load, a generation or a restock.
     */
    @Override public MerchantOffers m_6616_() {
        refresh();
        return offers;
    }
    /**
     * Treatments are left untouched, so they stay matched to the new offers only by index.
     */
    @Override public void m_6255_(MerchantOffers newOffers) {
        offers = newOffers;
        save(npc.getPersistentData().m_128469_(DATA_KEY));
    }
    @Override public void m_6996_(MerchantOffer offer) {
        offer.m_45374_();
        // The offer's position finds its heal amount; healing happens only when that index is
        // inside the treatments array and a player is trading.
        int index = offers.indexOf(offer);
        if (index >= 0 && index < treatments.length && treatments[index] > 0 && tradingPlayer != null) {
            tradingPlayer.m_5634_(treatments[index]);
            tradingPlayer.m_5661_(Component.m_237115_("lazarusnpcs.treated"), true);
        }
        if (tradingPlayer instanceof ServerPlayer serverPlayer) {
            // Each completed trade adds one standing with this NPC's faction before the updated
            // catalog is saved.
            NpcReputation.adjust(serverPlayer, NpcIdentity.faction(npc), 1);
            NpcDialogue.action(serverPlayer, npc, "trade");
        }
        save(npc.getPersistentData().m_128469_(DATA_KEY));
    }
    @Override public void m_7713_(ItemStack provided) {}
    @Override public int m_7809_() { return 0; }
    @Override public void m_6621_(int xp) {}
    @Override public boolean m_7826_() { return false; }
    @Override public SoundEvent m_7596_() { return SoundEvents.f_12019_; }
    @Override public boolean m_183595_() { return false; }
}
