/*
 * Stores, reads and applies a profession for survivor NPCs whose faction enables professions,
 * keeping the choice in one tag on the NPC's persistent data. The tag holds the profession id, a
 * format version and an optional base UUID. The read methods check the NPC's role and faction
 * first and fall back to an empty string when they don't apply. assign validates a request, writes
 * the tag and dresses the NPC through outfit, which picks armour per slot with piece from the
 * faction-and-profession loadout table.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcFactions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Faction-owned profession roles for survivor NPCs. */
final class NpcProfessions {
    /**
     * Persistent-data key of the profession tag, which holds "Id", "Version" and, for base-bound
     * NPCs, "Base".
     */
    private static final String KEY="GartelioNpcsProfession";
    /**
     * Stored with each assignment, so re-assigning the same profession to an NPC whose tag has a
     * lower version re-applies the outfit instead of reporting no change.
     */
    private static final int VERSION=2;
    /**
     * Boolean flag written into each armour item this class equips, so later outfits can tell
     * their own pieces from gear the NPC got elsewhere.
     */
    private static final String OUTFIT="GartelioProfessionOutfit";
    /**
     * Index order matches the rows of every LOADOUTS entry, so loadout[i] is always the candidate
     * list for ARMOR[i].
     */
    private static final EquipmentSlot[] ARMOR={EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET};
    // [head, chest, legs, feet]; each slot lists candidate items, the first matching armor piece wins.
    static final Map<String,String[][]> LOADOUTS=Map.ofEntries(
        Map.entry("rovers_leader",new String[][]{{"apocalypsenow:cowboy_hat_helmet"},{"apocalypsenow:bvd_assault_vest_chestplate"},{},{"apocalypsenow:construction_boots"}}),
        Map.entry("rovers_guard",new String[][]{{"apocalypsenow:black_motorcycle_helmet_helmet"},{"apocalypsenow:rusty_chestplate"},{},{"apocalypsenow:rusty_boots"}}),
        Map.entry("rovers_expedition_soldier",new String[][]{{"mm:tan_combat_helmet","apocalypsenow:mo4_mud_camo_helmet"},{"mm:tan_kevlar_chestplate","apocalypsenow:desertcamo_6b_chestplate"},{},{"mm:tan_kevlar_boots","apocalypsenow:brazilian_army_boots"}}),
        Map.entry("wardens_leader",new String[][]{{"apocalypsenow:officer_helmet"},{"apocalypsenow:officer_beret_chestplate"},{},{"apocalypsenow:police_boots"}}),
        Map.entry("wardens_guard",new String[][]{{"mm:black_combat_helmet","apocalypsenow:swat_helmet"},{"mm:black_kevlar_chestplate","apocalypsenow:swat_chestplate"},{"mm:black_kevlar_leggings","apocalypsenow:swat_leggings"},{"mm:black_kevlar_boots","apocalypsenow:swat_boots"}}),
        Map.entry("wardens_expedition_soldier",new String[][]{{"mm:green_ssh68_helmet","apocalypsenow:un_armor_helmet"},{"mm:green_kevlar_chestplate","apocalypsenow:military_bulletprooft_vest_chestplate"},{},{"mm:green_kevlar_boots","apocalypsenow:military_urban_boots"}}),
        Map.entry("haven_guard",new String[][]{{"apocalypsenow:hunting_helmet"},{"apocalypsenow:civilian_body_vest_chestplate"},{},{}}));
    /**
     * Its keys are also the full set of valid profession ids; a stored or requested id not found
     * here is treated as unknown.
     */
    private static final Map<String,String> LABELS=Map.of("leader","Leader","guard","Guard","armorer","Armorer","trader","Trader","medic","Medic","expedition_soldier","Expedition soldier");
    /**
     * Professions that must be tied to a base UUID; only expedition_soldier can be assigned
     * without one.
     */
    private static final Set<String> BASE=Set.of("leader","guard","armorer","trader","medic");
    private NpcProfessions(){}

    /**
     * Effective profession. It is empty for non-survivors and for factions without professions,
     * and "trader" when the tag is missing or holds an unknown id, so every eligible NPC has a
     * role.
     */
    static String get(LivingEntity npc){
        if(!"survivor".equals(NpcIdentity.role(npc)))return "";
        String faction=NpcIdentity.faction(npc);
        if(NpcFactions.get(faction)==null||!NpcFactions.get(faction).professions())return "";
        String stored=npc.getPersistentData().m_128469_(KEY).m_128461_("Id");
        return LABELS.containsKey(stored)?stored:"trader";
    }

    /**
     * Same checks as get, but it yields "" instead of the "trader" fallback, which tells an
     * explicit assignment apart from the default.
     */
    static String assigned(LivingEntity npc){
        if(!"survivor".equals(NpcIdentity.role(npc)))return "";
        String faction=NpcIdentity.faction(npc);
        if(NpcFactions.get(faction)==null||!NpcFactions.get(faction).professions())return "";
        String stored=npc.getPersistentData().m_128469_(KEY).m_128461_("Id");
        return LABELS.containsKey(stored)?stored:"";
    }

    static String label(LivingEntity npc){return LABELS.getOrDefault(get(npc),"");}
    static UUID base(LivingEntity npc){CompoundTag tag=npc.getPersistentData().m_128469_(KEY);return tag.m_128403_("Base")?tag.m_128342_("Base"):null;}
    /**
     * Only armorers and medics offer a base service; every other profession gives null.
     */
    static String baseService(LivingEntity npc){return switch(get(npc)){case "armorer"->"repair";case "medic"->"stabilize";default->null;};}
    /**
     * NPCs outside the profession system (empty role) keep trading, as do traders and armorers;
     * leaders, guards, medics and expedition soldiers do not.
     */
    static boolean canTrade(LivingEntity npc){String role=get(npc);return role.isEmpty()||"trader".equals(role)||"armorer".equals(role);}

    static ApiResult assign(Mob npc,ResourceLocation profession,UUID base){
        String faction=NpcIdentity.faction(npc);
        if(!"survivor".equals(NpcIdentity.role(npc))||NpcFactions.get(faction)==null||!NpcFactions.get(faction).professions())return ApiResult.fail(ApiResult.Status.UNSUPPORTED_NPC,"professional faction survivor required");
        // The id must sit in the lazarusnpcs namespace and its path must be a LABELS key, for
        // example lazarusnpcs:medic.
        if(profession==null||!"lazarusnpcs".equals(profession.m_135827_())||!LABELS.containsKey(profession.m_135815_()))return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,"unknown profession");
        String id=profession.m_135815_();
        if(BASE.contains(id)&&base==null)return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,"base profession requires base id");
        CompoundTag existing=npc.getPersistentData().m_128469_(KEY);
        // An NPC already bound to a base can't be moved to a different base, or assigned with a
        // null base, without the tag first being cleared.
        if(existing.m_128403_("Base")&&!existing.m_128342_("Base").equals(base))return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT,"NPC belongs to another base");
        // Same profession at the same base (or no base given): only an outdated version triggers
        // work, and then just the version bump and a re-outfit, with no skin broadcast.
        if(id.equals(existing.m_128461_("Id"))&&(base==null||existing.m_128403_("Base")&&base.equals(existing.m_128342_("Base")))){
            if(existing.m_128451_("Version")>=VERSION)return ApiResult.ok("profession unchanged");
            existing.m_128405_("Version",VERSION);
            outfit(npc,id);
            return ApiResult.ok("profession outfit updated");
        }
        // A fresh tag replaces the old one entirely, so a previous base is dropped only when none
        // was stored.
        CompoundTag tag=new CompoundTag();tag.m_128405_("Version",VERSION);tag.m_128359_("Id",id);if(base!=null)tag.m_128362_("Base",base);
        npc.getPersistentData().m_128365_(KEY,tag);outfit(npc,id);ProfessionSkins.broadcast(npc);
        return ApiResult.ok("profession assigned");
    }
    // Only empty slots or pieces previously placed by this outfit are replaced.
    private static void outfit(Mob npc,String profession){
        // The lookup key is faction plus profession, such as "wardens_guard". Without an entry,
        // four empty candidate lists are used, so each replaceable slot gets an empty stack and
        // earlier outfit pieces are removed.
        String[][] loadout=LOADOUTS.getOrDefault(NpcIdentity.faction(npc)+"_"+profession,new String[4][0]);
        // Slots holding unflagged gear are skipped. The replacement is flagged before being
        // equipped so the next outfit call may swap it again, and an empty row such as the legs of
        // most loadouts clears that slot.
        for(int i=0;i<ARMOR.length;i++){EquipmentSlot slot=ARMOR[i];ItemStack current=npc.m_6844_(slot);if(!current.m_41619_()&&!(current.m_41782_()&&current.m_41783_().m_128471_(OUTFIT)))continue;ItemStack next=piece(loadout[i],slot);if(!next.m_41619_())next.m_41784_().m_128379_(OUTFIT,true);npc.m_8061_(slot,next);npc.m_21409_(slot,0F);}
    }
    /**
     * Candidates are tried in order, and the first registry item that is armour for this exact
     * slot wins. If none match, the shared empty stack is returned, which callers test before
     * flagging.
     */
    static ItemStack piece(String[] candidates,EquipmentSlot slot){for(String id:candidates){Item item=ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));if(item instanceof ArmorItem armor&&armor.m_40402_()==slot)return new ItemStack(item);}return ItemStack.f_41583_;}
}
