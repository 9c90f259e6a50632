/*
 * Maps entities of the apocalypsenow namespace to a role, a faction and a display name, storing
 * what it must remember in the entity's persistent data. Role gates every other lookup. Faction
 * comes from a stored override, otherwise from the survivor variant number. Generated names are
 * cached on first request together with the faction at that moment.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcFactions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

/** Derives an NPC's role, faction and generated name. */
final class NpcIdentity {
    /**
     * Built once when the class loads, so factions that NpcFactions adds later do not appear in
     * this array.
     */
    static final String[] FACTIONS = NpcFactions.all().stream().map(NpcFactions.Definition::id)
            .toArray(String[]::new);
    private static final String KEY = "GartelioNpcsIdentity";
    private static final String FACTION_OVERRIDE = "GartelioNpcsFaction";
    private static final String[] FIRST = {"Alex", "Morgan", "Sam", "Riley", "Jordan", "Casey", "Taylor", "Avery", "Robin", "Drew", "Jamie", "Quinn"};
    private static final String[] LAST = {"Cole", "Reed", "Vega", "Cross", "Shaw", "Vale", "Brooks", "Stone", "Hayes", "Price"};

    private NpcIdentity() {}

    /**
     * Only entity types in the apocalypsenow namespace get a role, looked up by their registry
     * path; every other entity, or a type missing from the registry, yields null.
     */
    static String role(LivingEntity npc) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_());
        return id != null && "apocalypsenow".equals(id.m_135827_()) ? GartelioNpcs.role(id.m_135815_()) : null;
    }

    static String faction(LivingEntity npc) {
        String role = role(npc);
        if (role == null) return null;
        if ("hunter".equals(role)) return "independent";
        if (!"survivor".equals(role)) return "military";
        // A stored override wins only when it names a faction NpcFactions knows; otherwise the
        // number after the survivor_ prefix decides, and a non-numeric suffix falls back to
        // independent.
        String override = npc.getPersistentData().m_128461_(FACTION_OVERRIDE);
        if (NpcFactions.get(override) != null) return override;
        String path = ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_()).m_135815_();
        int variant;
        try { variant = Integer.parseInt(path.substring("survivor_".length())); }
        catch (NumberFormatException exception) { return "independent"; }
        return factionForVariant(variant);
    }

    /** Faction for a survivor entity variant number. */
    static String factionForVariant(int variant) { return NpcFactions.forVariant(variant); }

    /** Assigns a known faction to a survivor; base residents keep their own. */
    static ApiResult assignFaction(Mob npc, String faction) {
        if (!"survivor".equals(role(npc)) || NpcFactions.get(faction) == null)
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "known faction survivor required");
        // A base resident passes only when the requested faction equals its current one, which
        // still gets stored as an explicit override below.
        if (NpcProfessions.base(npc) != null && !faction.equals(faction(npc)))
            return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,
                    "base resident cannot change faction");
        npc.getPersistentData().m_128359_(FACTION_OVERRIDE, faction);
        ProfessionSkins.broadcast(npc);
        return ApiResult.ok("faction assigned");
    }

    static String name(LivingEntity npc) {
        // A custom name always wins over the generated one.
        if (npc.m_8077_()) return npc.m_7770_().getString();
        CompoundTag data = npc.getPersistentData().m_128469_(KEY);
        if (!data.m_128441_("Name")) {
            // XOR of the UUID halves gives a per-entity seed, and floorMod keeps negative seeds in
            // range; e.g. seed 4 picks FIRST[4] Jordan and, since 4 >>> 16 is 0, LAST[0] Cole.
            long stable = npc.m_20148_().getMostSignificantBits() ^ npc.m_20148_().getLeastSignificantBits();
            String name = FIRST[Math.floorMod(stable, FIRST.length)] + " "
                    + LAST[Math.floorMod(stable >>> 16, LAST.length)];
            data.m_128359_("Name", name);
            // The faction is saved as it stood when the name was first generated and is not
            // updated here afterwards.
            data.m_128359_("Faction", faction(npc));
            npc.getPersistentData().m_128365_(KEY, data);
        }
        return data.m_128461_("Name");
    }

    static String label(String faction) {
        NpcFactions.Definition definition = NpcFactions.get(faction);
        return definition == null ? "Independent" : definition.label();
    }
}
