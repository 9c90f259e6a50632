// Stand-in for Minecraft's MerchantOffer: only what the mod calls. Cost A (with the special price), cost B,
// result, uses out of max uses; saved under the "Recipes" entry keys that NpcMerchant names.
package net.minecraft.world.item.trading;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA, costB, result;
    private int uses;
    private final int maxUses;
    private int specialPriceDiff;

    /** The experience and price multiplier the mod passes are not used here. */
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses);
    }

    private MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses) {
        this.baseCostA = costA; this.costB = costB; this.result = result;
        this.uses = uses; this.maxUses = maxUses;
    }

    public MerchantOffer(CompoundTag tag) {
        this(ItemStack.m_41712_(tag.m_128469_("buy")), ItemStack.m_41712_(tag.m_128469_("buyB")), ItemStack.m_41712_(tag.m_128469_("sell")),
                tag.m_128451_("uses"), tag.m_128451_("maxUses"));
        specialPriceDiff = tag.m_128451_("specialPrice");
    }

    /** Cost A as the offer was made, before the special price. */
    public ItemStack m_45352_() { return baseCostA; }
    /** Cost A with the special price added, between 1 and a full stack. */
    public ItemStack m_45358_() {
        if (baseCostA.m_41619_()) return ItemStack.f_41583_;
        // Demand never raises this price; Minecraft also adds count × demand × price multiplier,
        // rounded down.
        int count = Math.max(1, Math.min(baseCostA.m_41613_() + specialPriceDiff, baseCostA.m_41741_()));
        ItemStack cost = baseCostA.m_41777_();
        cost.m_41764_(count);
        return cost;
    }
    public ItemStack m_45364_() { return costB; }
    public ItemStack m_45368_() { return result; }
    public void m_45359_(int diff) { specialPriceDiff = diff; }
    public void m_45374_() { uses++; }
    public boolean isOutOfStock() { return uses >= maxUses; }

    private static boolean isRequiredItem(ItemStack given, ItemStack cost) {
        if (cost.m_41619_() && given.m_41619_()) return true;
        // Tags must be equal; Minecraft also accepts a given tag holding more, and ignores damage.
        return given.m_41720_() == cost.m_41720_() && (cost.m_41783_() == null || Objects.equals(cost.m_41783_(), given.m_41783_()));
    }

    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        ItemStack costA = m_45358_();
        return isRequiredItem(a, costA) && a.m_41613_() >= costA.m_41613_() && isRequiredItem(b, costB) && b.m_41613_() >= costB.m_41613_();
    }

    /** Takes the payment out of the given stacks; false (nothing taken) when they do not pay for it. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.m_41774_(m_45358_().m_41613_());
        if (!costB.m_41619_()) b.m_41774_(costB.m_41613_());
        return true;
    }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("buy", baseCostA.m_41739_(new CompoundTag()));
        tag.m_128365_("sell", result.m_41739_(new CompoundTag()));
        tag.m_128365_("buyB", costB.m_41739_(new CompoundTag()));
        tag.m_128405_("uses", uses);
        tag.m_128405_("maxUses", maxUses);
        tag.m_128405_("specialPrice", specialPriceDiff);
        return tag;
    }
}
