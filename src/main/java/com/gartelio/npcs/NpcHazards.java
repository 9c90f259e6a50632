/*
 * Changes pathfinding types for NPCs that have a role or an encounter kind; other mobs keep the
 * original type. A position is blocked when it, or the one pos.m_7495_() gives, carries the
 * npc_hazards tag, or when it is a door belonging to, or surrounded by blocks from, a namespace
 * containing "locks" or "realisticdoor". Open or walkable ground with a hazard on any of its four
 * sides is marked DANGER_OTHER.
 */
package com.gartelio.npcs;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.registries.ForgeRegistries;

/** Keeps NPC navigation away from hazard-tagged blocks and locked or modded doors. */
public final class NpcHazards {
    private static final TagKey<Block> HAZARDS =
            BlockTags.create(new ResourceLocation("lazarusnpcs", "npc_hazards"));

    private NpcHazards() {
    }

    public static BlockPathTypes pathType(BlockGetter level, BlockPos pos, Mob mob,
                                          BlockPathTypes original) {
        if (NpcIdentity.role(mob) == null && HumanEncounters.kind(mob) == null) return original;
        if (hazard(level, pos) || hazard(level, pos.m_7495_())) return BlockPathTypes.BLOCKED;
        if (lockedOrCustomDoor(level, pos)) return BlockPathTypes.BLOCKED;
        // Only open or walkable ground gets the side check; every other type passes through
        // unchanged.
        if (original != BlockPathTypes.OPEN && original != BlockPathTypes.WALKABLE) return original;
        // Open ground next to a hazard is marked dangerous.
        for (BlockPos side : new BlockPos[]{pos.m_122012_(), pos.m_122029_(), pos.m_122019_(), pos.m_122024_()}) {
            if (hazard(level, side) || hazard(level, side.m_7495_())) return BlockPathTypes.DANGER_OTHER;
        }
        return original;
    }

    private static boolean hazard(BlockGetter level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(HAZARDS);
    }

    private static boolean lockedOrCustomDoor(BlockGetter level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        // Matches on a substring of the namespace, so any block from a mod whose namespace
        // contains "locks" or "realisticdoor" blocks the path, door or not.
        if (id != null && (id.m_135827_().contains("locks") || id.m_135827_().contains("realisticdoor"))) {
            return true;
        }
        if (!(block instanceof DoorBlock)) return false;
        // A plain DoorBlock is blocked when any position between the offsets (-1, -1, -1) and (1,
        // 2, 1) holds a block from such a namespace.
        for (BlockPos nearby : BlockPos.m_121940_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 2, 1))) {
            ResourceLocation nearbyId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(nearby).m_60734_());
            if (nearbyId != null
                    && (nearbyId.m_135827_().contains("locks") || nearbyId.m_135827_().contains("realisticdoor"))) {
                return true;
            }
        }
        return false;
    }
}
