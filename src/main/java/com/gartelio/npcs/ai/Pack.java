/*
 * Keeps scavenged item stacks as a list of compound tags under KEY in the mob's persistent data.
 * add appends one non-empty stack. items reads the list back and skips stacks that load as empty.
 * When a mob dies on the server, drops moves the stored stacks into its death drops and removes
 * the key.
 */
package com.gartelio.npcs.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Scavenged items kept in a mob's persistent data and dropped when it dies. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
public final class Pack {

    private static final String KEY = "GartelioNpcsScavengePack";

    private Pack() {
    }

    public static List<ItemStack> items(Mob actor) {
        List<ItemStack> out = new ArrayList<>();
        // 10 is the compound tag type id
        ListTag list = actor.getPersistentData().m_128437_(KEY, 10);
        for (Tag tag : list) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) tag);
            if (!stack.m_41619_()) out.add(stack);
        }
        return out;
    }

    public static void add(Mob actor, ItemStack stack) {
        if (stack.m_41619_()) return;
        ListTag list = actor.getPersistentData().m_128437_(KEY, 10);
        // The list is written back below because, when the key is absent, the list just read is
        // not yet part of the tag.
        list.add(stack.m_41739_(new CompoundTag()));
        actor.getPersistentData().m_128365_(KEY, list);
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || !(event.getEntity() instanceof Mob actor)) return;
        List<ItemStack> stored = items(actor);
        // The key is cleared before the drops are added, so the stored items cannot be dropped a
        // second time.
        actor.getPersistentData().m_128473_(KEY);
        for (ItemStack stack : stored) event.getDrops().add(new ItemEntity(actor.m_9236_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), stack));
    }
}
