/*
 * Keeps each player's standing with every faction, from -100 to 100, in one tag on the player's
 * persistent data, and reacts to damage, kills and respawn copies. get migrates old data and
 * applies time-based recovery before any read, and every adjustment goes through it first.
 * Political changes also move a separate political floor and shift rival factions through a
 * per-pair percentage carry. After writing, adjust notifies the hostility logic and then posts
 * reputation-changed API events for the faction and each affected rival.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.event.NpcApiEvents;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Per-player faction standings. */
@Mod.EventBusSubscriber(modid="lazarusnpcs")
final class NpcReputation {
    private static final String DATA_KEY="GartelioNpcsReputation";
    /**
     * One recovery step per this many game ticks; each full step lifts a score 5 points toward its
     * political floor.
     */
    private static final long RECOVERY_TICKS=24000L;
    /**
     * Player tag that boosts positive reputation gains in withSkill.
     */
    static final String TAG_GOOD_NAME="gartelio_diplomata";

    private NpcReputation(){}

    /**
     * Resets the recovery clock when it is missing or ahead of the current game time. Otherwise it
     * applies whole recovery steps to every faction and reports each faction's old and new
     * standing to the hostility logic.
     */
    static int get(ServerPlayer player,String faction){
        CompoundTag data=player.getPersistentData().m_128469_(DATA_KEY);migrate(data);
        long now=player.m_284548_().m_46467_();long last=data.m_128454_("LastRecoveryTick");
        if(!data.m_128441_("LastRecoveryTick")||last>now){data.m_128356_("LastRecoveryTick",now);}
        else if(now-last>=RECOVERY_TICKS){
            long days=(now-last)/RECOVERY_TICKS;
            int[] before=new int[NpcIdentity.FACTIONS.length];
            for(int i=0;i<before.length;i++){String name=NpcIdentity.FACTIONS[i];before[i]=data.m_128451_(name);data.m_128405_(name,recover(before[i],data.m_128451_("Political_"+name),days));}
            // The clock advances only by whole steps, so leftover ticks count toward the next
            // step. For example, 50000 elapsed ticks give 2 steps and 2000 ticks remain.
            data.m_128356_("LastRecoveryTick",last+days*RECOVERY_TICKS);player.getPersistentData().m_128365_(DATA_KEY,data);
            for(int i=0;i<before.length;i++)NpcHostility.standingChanged(player,NpcIdentity.FACTIONS[i],before[i],data.m_128451_(NpcIdentity.FACTIONS[i]));
        }
        player.getPersistentData().m_128365_(DATA_KEY,data);
        return data.m_128451_(faction);
    }
    /**
     * Runs once per player tag. Any of haven, rovers or wardens still missing starts from the old
     * single "survivor" score.
     */
    static void migrate(CompoundTag data){if(data.m_128471_("FactionMigration"))return;int legacy=data.m_128451_("survivor");for(String name:new String[]{"haven","rovers","wardens"}){if(!data.m_128441_(name))data.m_128405_(name,legacy);}data.m_128379_("FactionMigration",true);}
    static int adjust(ServerPlayer player,String faction,int delta){return adjust(player,faction,delta,null);}
    /**
     * Only gains are boosted, by half again with a minimum of 1: 4 becomes 6, and 1 becomes 2.
     */
    static int withSkill(ServerPlayer player,int amount){return amount>0&&player.m_19880_().contains(TAG_GOOD_NAME)?amount+Math.max(1,amount/2):amount;}
    static int adjust(ServerPlayer player,String faction,int delta,ResourceLocation reason){return adjust(player,faction,delta,reason,false);}
    static int adjustPolitical(ServerPlayer player,String faction,int delta,ResourceLocation reason){return adjust(player,faction,delta,reason,true);}
    private static int adjust(ServerPlayer player,String faction,int delta,ResourceLocation reason,boolean political){
        // Independents never have standing. The boosted delta goes through get first, so pending
        // recovery lands before the change, and the result is clamped.
        if("independent".equals(faction))return 0;delta=withSkill(player,delta);int before=get(player,faction);int next=clamp(before+delta);
        CompoundTag data=player.getPersistentData().m_128469_(DATA_KEY);data.m_128405_(faction,next);Map<String,int[]> rivalChanges=new LinkedHashMap<>();
        NpcFactions.Definition definition=NpcFactions.get(faction);
        // Political bookkeeping runs only when the score actually moved, so a change fully
        // absorbed by the clamp shifts neither the floor nor any rival.
        if(political&&definition!=null&&!definition.rivals().isEmpty()&&next!=before){
            data.m_128405_("Political_"+faction,clamp(data.m_128451_("Political_"+faction)+next-before));
            // An old per-faction carry is copied once into each missing per-rival carry. The
            // actual change times the configured percent builds up in hundredths. With a percent
            // of 25, a +10 change adds 250, so the rival drops 2 and 50 stays. A -10 change gives
            // -250, so the rival rises 2 and -50 stays, since Java's remainder keeps the sign.
            for(String rival:definition.rivals()){if(NpcFactions.get(rival)==null)continue;String carryKey="RivalCarry_"+faction+"_"+rival;if(!data.m_128441_(carryKey)&&data.m_128441_("RivalCarry_"+faction))data.m_128405_(carryKey,data.m_128451_("RivalCarry_"+faction));int carry=data.m_128451_(carryKey)+(next-before)*NpcConfig.RIVAL_REPUTATION_PERCENT.get();int rivalDelta=rivalDelta(carry);data.m_128405_(carryKey,carry%100);int old=data.m_128451_(rival);int now=clamp(old+rivalDelta);data.m_128405_(rival,now);data.m_128405_("Political_"+rival,clamp(data.m_128451_("Political_"+rival)+now-old));rivalChanges.put(rival,new int[]{old,now});}
        }
        // Hostility is told about the main faction even when the score didn't change; rivals, and
        // all API events, only on a real change.
        player.getPersistentData().m_128365_(DATA_KEY,data);NpcHostility.standingChanged(player,faction,before,next);
        rivalChanges.forEach((rival,change)->{if(change[0]!=change[1])NpcHostility.standingChanged(player,rival,change[0],change[1]);});
        if(next!=before)ApiBackend.post(new NpcApiEvents.ReputationChanged(player,faction,before,next,reason));
        rivalChanges.forEach((rival,change)->{if(change[0]!=change[1])ApiBackend.post(new NpcApiEvents.ReputationChanged(player,rival,change[0],change[1],reason));});
        return next;
    }
    static int rivalDelta(int carry){return -(carry/100);}
    private static int clamp(int value){return Math.max(-100,Math.min(100,value));}
    /**
     * Only the part of a score below its political floor recovers, at 5 per step and never past
     * the floor. With score -50, floor -20 and 2 steps, the result is -40; with 10 steps it is
     * -20. Scores at or above the floor are unchanged.
     */
    static int recover(int score,int political,long days){int recoverable=score-political;if(recoverable>=0)return score;return (int)Math.max(-100L,Math.min(100L,political+Math.min(0L,recoverable+days*5L)));}
    /**
     * Only entity types registered under that one namespace count. Anything else yields null, and
     * both handlers ignore it.
     */
    private static String friendlyFaction(LivingEntity npc){ResourceLocation id=ForgeRegistries.ENTITY_TYPES.getKey(npc.m_6095_());return id!=null&&"apocalypsenow".equals(id.m_135827_())?NpcIdentity.faction(npc):null;}
    private static ServerPlayer attacker(Entity source){return source instanceof ServerPlayer p?p:null;}

    /**
     * Only positive damage dealt by a player to a friendly NPC other than the player is penalised,
     * at -5 per hit, rate-limited per NPC and per attacking player UUID.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent event){
        if(event.getAmount()<=0||event.getEntity().m_9236_().m_5776_())return;
        String faction=friendlyFaction(event.getEntity());ServerPlayer player=attacker(event.getSource().m_7639_());
        if(faction==null||player==null||player==event.getEntity())return;
        CompoundTag hits=event.getEntity().getPersistentData().m_128469_("GartelioNpcsHitPenalty");
        long now=event.getEntity().m_9236_().m_46467_();String key=player.m_20148_().toString();
        if(!penaltyDue(hits.m_128441_(key)?hits.m_128454_(key):null,now))return;
        hits.m_128356_(key,now);event.getEntity().getPersistentData().m_128365_("GartelioNpcsHitPenalty",hits);
        adjust(player,faction,-5);
    }
    /**
     * Due on the first hit, when the stored time is ahead of the current time, or once 1200 ticks
     * have passed since the last penalty.
     */
    static boolean penaltyDue(Long lastPenalty,long now){return lastPenalty==null||now<lastPenalty||now-lastPenalty>=1200L;}

    /**
     * Moves the score through adjust so hostility and events fire, then clears this faction's
     * political floor and its rival carries.
     */
    static void set(ServerPlayer player,String faction,int value){adjust(player,faction,clamp(value)-get(player,faction));CompoundTag data=player.getPersistentData().m_128469_(DATA_KEY);data.m_128473_("Political_"+faction);data.m_128473_("RivalCarry_"+faction);if(NpcFactions.get(faction)!=null)for(String rival:NpcFactions.get(faction).rivals())data.m_128473_("RivalCarry_"+faction+"_"+rival);player.getPersistentData().m_128365_(DATA_KEY,data);}

    /**
     * Kills cost 20 with no cooldown, on top of any hit penalties already applied.
     */
    @SubscribeEvent public static void killed(LivingDeathEvent event){
        if(event.getEntity().m_9236_().m_5776_())return;
        String faction=friendlyFaction(event.getEntity());ServerPlayer player=attacker(event.getSource().m_7639_());
        if(faction!=null&&player!=null&&player!=event.getEntity())adjust(player,faction,-20);
    }

    /**
     * Standings survive death and the way back from the End by copying the tag onto the new player.
     */
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event){var old=event.getOriginal().getPersistentData();if(old.m_128441_(DATA_KEY))event.getEntity().getPersistentData().m_128365_(DATA_KEY,old.m_128469_(DATA_KEY).m_6426_());}
}
