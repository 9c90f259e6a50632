/*
 * Provides NPC services to players standing near NPCs: repair, medical stabilization, military
 * escort and hunter scouting. `show` lists clickable options for the NPCs in range, and each click
 * runs a command that reaches `use`, which picks the nearest matching NPC and dispatches to the
 * service method. `summary` reports the same readiness checks as a status string. Per-player
 * cooldowns and the one-time hint flag live in one compound under `PLAYER_DATA` in the player's
 * persistent data, stamped with overworld game time. Costs are checked with `has` before they are
 * taken with `consume`, and both scan only the 36 main inventory slots.
 */
package com.gartelio.npcs;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcServices {
    /**
     * Key of the per-player compound holding `HintSeen` and the `RepairAt`/`MedicAt`/`ScoutAt`
     * timestamps.
     */
    private static final String PLAYER_DATA="GartelioNpcsServices";
    /**
     * Cooldowns are in game ticks: at 20 ticks per second, 6000 is 5 minutes, 2400 is 2 and 3600
     * is 3.
     */
    private static final long REPAIR_COOLDOWN=6_000L;
    private static final long MEDIC_COOLDOWN=2_400L;
    private static final long SCOUT_COOLDOWN=3_600L;

    private NpcServices() {}

    /**
     * Sends the clickable services hint only the first time; later calls return once `HintSeen` is
     * set.
     */
    static void hint(ServerPlayer player) {
        CompoundTag data=data(player);
        if (data.getBoolean("HintSeen")){
            return;
        }
        data.putBoolean("HintSeen",true);
        // `getCompound` hands back a new empty tag when the key is absent, so the tag must be
        // stored again or the flag would be lost.
        player.getPersistentData().put(PLAYER_DATA,data);
        MutableComponent hint=Component.literal("NPC services: [show nearby options]");
        hint.withStyle(style->style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/lazarusnpcs services")));
        player.sendSystemMessage(hint);
    }

    /**
     * Returns an empty string for entities with no service role, so callers can treat that as
     * "nothing to show".
     */
    static String summary(ServerPlayer player, LivingEntity npc){
        String role=role(npc);
        if(role==null){
            return "";
        }
        if(NpcReputation.get(player,NpcIdentity.faction(npc))<=-20){
            return "Unavailable: this group refuses to help.";
        }
        CompoundTag data=data(player);long now=time(player);
        // Military has no cooldown key here, so its cooldown check is skipped and its status comes
        // from the escort contract.
        String key="survivor".equals(role)?"RepairAt":"medic".equals(role)?"MedicAt":"hunter".equals(role)?"ScoutAt":null;
        long cooldown="survivor".equals(role)?REPAIR_COOLDOWN:"hunter".equals(role)?SCOUT_COOLDOWN:MEDIC_COOLDOWN;
        // The `now>=last` test ignores a timestamp that lies in the future, which treats the
        // service as ready rather than locking it.
        if(key!=null&&data.contains(key)&&now>=data.getLong(key)&&now-data.getLong(key)<cooldown){
            // Remaining ticks are rounded up to whole minutes of 1200 ticks: with 5900 ticks left,
            // (5900+1199)/1200 gives 5.
            return "Available again in about "+((cooldown-(now-data.getLong(key))+1_199)/1_200)+" min.";
        }
        // Any role other than survivor, medic or hunter falls to the default case and gets the
        // escort status.
        return switch(role){
            case"survivor"->!player.getMainHandItem().isDamageableItem()||!player.getMainHandItem().isDamaged()?
                "Hold a damaged item in your main hand.":has(player,"minecraft:iron_ingot",3)?"Ready":"Need 3 iron ingots.";
            case"medic"->player.getHealth()>=player.getMaxHealth()&&!player.hasEffect(MobEffects.POISON)&&
                !player.hasEffect(MobEffects.WEAKNESS)?"No treatment needed.":
                has(player,"apocalypsenow:bandage",2)&&has(player,"apocalypsenow:canned_water",1)?"Ready":
                "Need 2 bandages and 1 canned water.";
            case"hunter"->has(player,"apocalypsenow:canned_food",1)?"Ready":"Need 1 canned food.";
            default->NpcContracts.escortStatus(player,npc);
        };
    }

    static void show(ServerPlayer player){
        ServerLevel level=player.serverLevel();
        // The box inflated by 6 is a cube, so the `distanceToSqr<=36` test narrows it to a 6-block
        // sphere, and line of sight rules out NPCs behind walls.
        List<LivingEntity> near=level.getEntitiesOfClass(LivingEntity.class,player.getBoundingBox().inflate(6),
            npc->role(npc)!=null&&npc.isAlive()&&npc.distanceToSqr(player)<=36&&player.hasLineOfSight(npc));
        if(near.isEmpty()){
            say(player,"No survivor, hunter, medic, or military NPC is within six blocks.");return;
        }
        say(player,"Available NPC services (click an option while standing near the NPC):");
        if(near.stream().anyMatch(npc->"survivor".equals(role(npc)))){
            option(player,"repair","Survivor repair: 3 iron ingots; restore 25% durability of held item.");
        }
        // Stabilization is also offered by any NPC whose base service is "stabilize", whatever its
        // entity role.
        if(near.stream().anyMatch(npc->"medic".equals(role(npc))||"stabilize".equals(NpcProfessions.baseService(npc)))){
            option(player,"stabilize","Medic stabilization: 2 bandages + 1 canned water; heal 4 hearts and clear poison/weakness.");
        }
        if(near.stream().anyMatch(npc->"military".equals(role(npc)))){
            option(player,"escort","Military escort: 3 canned food + 2 iron ingots; soldier follows for 5 minutes.");
            option(player,"guard","Guard duty (military or Wardens): open the NPC screen, Guard tab, to pick the area.");
        }
        if(near.stream().anyMatch(npc->"hunter".equals(role(npc)))){
            option(player,"scout","Hunter scouting: 1 canned food; nearby infected and untouched supply caches.");
        }
    }

    static void use(ServerPlayer player,String service){use(player,service,null);}

    /**
     * `selectedNpc` limits the choice to one entity by UUID; when it is null, any qualifying NPC
     * in range may serve.
     */
    static void use(ServerPlayer player,String service,UUID selectedNpc){
        // Maps each service id to the role that normally offers it; an unrecognised id gives null
        // and is rejected next.
        String requiredRole=switch(service){case"repair"->"survivor";case"stabilize"->"medic";
            case"escort"->"military";case"scout"->"hunter";default->null;};
        if(requiredRole==null){say(player,"Unknown service. Use /lazarusnpcs services to see nearby options.");return;}
        // A candidate qualifies by role or by a matching base service. Base members count only for
        // their own base service. The nearest qualifying entity wins.
        LivingEntity npc=player.serverLevel().getEntitiesOfClass(LivingEntity.class,player.getBoundingBox().inflate(6),
            candidate->candidate.isAlive()&&(requiredRole.equals(role(candidate))||
            service.equals(NpcProfessions.baseService(candidate)))&&
            candidate.distanceToSqr(player)<=36&&player.hasLineOfSight(candidate)&&
            (NpcProfessions.base(candidate)==null||service.equals(
                NpcProfessions.baseService(candidate)))&&
            (selectedNpc==null||candidate.getUUID().equals(selectedNpc)))
            .stream().min(Comparator.comparingDouble(candidate->candidate.distanceToSqr(player))).orElse(null);
        if(npc==null){say(player,"Move within six blocks of a "+requiredRole+" NPC first.");return;}
        if(NpcProfessions.base(npc)!=null&&!service.equals(NpcProfessions.baseService(npc))){
            say(player,"This base member does not offer that service.");return;
        }
        // A reputation of -20 or lower with the NPC's faction blocks every service, matching the
        // check in `summary`.
        if(NpcReputation.get(player,NpcIdentity.faction(npc))<=-20){
            say(player,"This group refuses to help after your attacks.");return;
        }
        switch(service){
            case"repair"->repair(player,npc);
            case"stabilize"->stabilize(player,npc);
            case"escort"->{if(npc instanceof Mob mob){NpcContracts.hireEscort(player,mob);}}
            case"scout"->scout(player,npc);
            default->throw new IllegalStateException("Unhandled service "+service);
        }
    }

    /**
     * Checks run in a fixed order (damaged item, cooldown, cost), so nothing is taken until every
     * check passes.
     */
    private static void repair(ServerPlayer player,LivingEntity npc){
        ItemStack tool=player.getMainHandItem();
        if(!tool.isDamageableItem()||!tool.isDamaged()){say(player,"Hold a damaged tool or weapon in your main hand.");return;}
        if(!cooldownReady(player,"RepairAt",REPAIR_COOLDOWN)){return;}
        if(!has(player,"minecraft:iron_ingot",3)){say(player,"Repair costs 3 iron ingots.");return;}
        consume(player,"minecraft:iron_ingot",3);
        // Restores a quarter of maximum durability, rounded up and at least 1: a tool with 250 max
        // damage regains ceil(62.5)=63 points.
        int repair=Math.max(1,(int)Math.ceil(tool.getMaxDamage()*0.25));
        // Clamped at 0 so a nearly intact item is not pushed below full durability.
        tool.setDamageValue(Math.max(0,tool.getDamageValue()-repair));
        stamp(player,"RepairAt");
        // Sends the changed stacks to the client so the held item and the spent ingots update on
        // screen.
        player.inventoryMenu.broadcastChanges();
        say(player,"Item repaired by up to 25% of its maximum durability.");
        NpcDialogue.action(player,npc,"service");
    }

    private static void stabilize(ServerPlayer player,LivingEntity npc){
        boolean treatable=player.getHealth()<player.getMaxHealth()||player.hasEffect(MobEffects.POISON)||
            player.hasEffect(MobEffects.WEAKNESS);
        if(!treatable){say(player,"You do not need stabilization right now.");return;}
        if(!cooldownReady(player,"MedicAt",MEDIC_COOLDOWN)){return;}
        if(!has(player,"apocalypsenow:bandage",2)||!has(player,"apocalypsenow:canned_water",1)){
            say(player,"Stabilization costs 2 bandages and 1 canned water.");return;
        }
        consume(player,"apocalypsenow:bandage",2);
        consume(player,"apocalypsenow:canned_water",1);
        // Eight health points, which is the "4 hearts" in the message.
        player.heal(8);
        player.removeEffect(MobEffects.POISON);
        player.removeEffect(MobEffects.WEAKNESS);
        stamp(player,"MedicAt");
        player.inventoryMenu.broadcastChanges();
        say(player,"The medic stabilized you: 4 hearts restored, poison and weakness cleared.");
        NpcDialogue.action(player,npc,"service");
    }

    /**
     * The food is taken and the cooldown stamped before searching, so the cost applies even when
     * nothing is found.
     */
    private static void scout(ServerPlayer player,LivingEntity npc){
        if(!cooldownReady(player,"ScoutAt",SCOUT_COOLDOWN)){return;}
        if(!has(player,"apocalypsenow:canned_food",1)){say(player,"Scouting costs 1 canned food.");return;}
        consume(player,"apocalypsenow:canned_food",1);
        stamp(player,"ScoutAt");
        player.inventoryMenu.broadcastChanges();
        ServerLevel level=player.serverLevel();
        // A cube reaching 96 blocks in each axis around the player; only living entities that
        // `isInfected` accepts are kept.
        List<LivingEntity> infected=level.getEntitiesOfClass(LivingEntity.class,player.getBoundingBox().inflate(96),
            entity->entity.isAlive()&&entity!=player&&isInfected(entity));
        LivingEntity closest=infected.stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if(closest==null){
            say(player,"The hunter found no infected signs within roughly 96 blocks.");
        }else{
            // Reported distance is rounded to the nearest 16 blocks with a floor of 16: 40 blocks
            // gives 2.5, which rounds to 3 and reports 48.
            int distance=Math.max(16,(int)(Math.round(Math.sqrt(closest.distanceToSqr(player))/16.0)*16));
            // Ten or more infected count as "many" and four to nine as "several"; fewer are "a
            // few".
            String density=infected.size()>=10?"many":infected.size()>=4?"several":"a few";
            say(player,"The hunter spotted infected signs about "+distance+" blocks "+
                direction(closest.getX()-player.getX(),closest.getZ()-player.getZ())+" ("+density+" around).");
        }
        BlockPos cache=untouchedCache(level,player.blockPosition());
        if(cache==null){
            say(player,"No untouched supply cache stands out within about 48 blocks.");
        }else{
            // Counts infected within 12 blocks (144 is 12 squared) of the cache centre, drawn only
            // from the list already found around the player.
            long crowd=infected.stream().filter(entity->entity.distanceToSqr(
                cache.getX()+0.5,cache.getY(),cache.getZ()+0.5)<144).count();
            // Cache distance is rounded to the nearest 8 blocks with a floor of 8.
            int distance=Math.max(8,(int)(Math.round(Math.sqrt(cache.distSqr(player.blockPosition()))/8.0)*8));
            say(player,"Untouched supplies about "+distance+" blocks "+
                direction(cache.getX()-player.getX(),cache.getZ()-player.getZ())+
                (crowd==0?", and it looks quiet.":crowd<3?", watched by a few infected."
                    :", but infected are crowding it."));
        }
        NpcDialogue.action(player,npc,"service");
    }

    /**
     * Scans the 7x7 chunks centred on the origin's chunk. It keeps the nearest randomizable
     * container within 48 blocks whose saved data still has a `LootTable` entry, and returns null
     * when there is none.
     */
    static BlockPos untouchedCache(ServerLevel level,BlockPos origin){
        BlockPos found=null;
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring correctly
        // for negative values.
        int chunkX=origin.getX()>>4,chunkZ=origin.getZ()>>4;
        for(int x=chunkX-3;x<=chunkX+3;x++){for(int z=chunkZ-3;z<=chunkZ+3;z++){
            // `getChunkNow` returns only chunks already loaded, so the scan never loads or
            // generates terrain.
            LevelChunk chunk=level.getChunkSource().getChunkNow(x,z);if(chunk==null){continue;}
            for(BlockEntity entity:chunk.getBlockEntities().values()){
                if(!(entity instanceof RandomizableContainerBlockEntity)){continue;}
                BlockPos pos=entity.getBlockPos();
                // 48*48 is 2304, keeping containers within a 48-block sphere even though the chunk
                // square reaches further.
                if(pos.distSqr(origin)>48*48){continue;}
                // A container that still holds its loot table has never been opened.
                if(found==null||pos.distSqr(origin)<found.distSqr(origin))
                    if(entity.saveWithoutMetadata().contains("LootTable")){found=pos;}
            }
        }}
        return found;
    }

    /**
     * Maps a horizontal offset to one of eight compass names, with positive z as south and
     * positive x as east. For x=1, z=1, atan2(-1,1) is -45 degrees, giving -1, which `floorMod`
     * turns into 7, "south-east".
     */
    static String direction(double x,double z){
        String[] names={"south","south-west","west","north-west","north","north-east","east","south-east"};
        double angle=Math.toDegrees(Math.atan2(-x,z));int index=Math.floorMod(Math.round(angle/45),8);
        return names[index];
    }

    /**
     * Any zombie subclass counts. Other types count only when their registry namespace is one of
     * the listed ones, and for the last namespace only when their path starts with one of the four
     * listed prefixes.
     */
    static boolean isInfected(LivingEntity entity){
        if(entity instanceof Zombie){return true;}
        ResourceLocation id=ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
        if(id==null){return false;}
        return"undead_revamp2".equals(id.getNamespace())||"hordes".equals(id.getNamespace())||
            ("apocalypsenow".equals(id.getNamespace())&&(id.getPath().startsWith("walker_")||
            id.getPath().startsWith("runner_")||id.getPath().startsWith("crawler_")||
            id.getPath().startsWith("horde_")));
    }

    /**
     * Wraps the text in brackets and makes it run "/lazarusnpcs service <id>" when clicked.
     */
    private static void option(ServerPlayer player,String id,String text){
        MutableComponent option=Component.literal("["+text+"]");
        option.withStyle(style->style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
            "/lazarusnpcs service "+id)));
        player.sendSystemMessage(option);
    }

    /**
     * A missing key means the service was never used, so it is ready; otherwise it reports the
     * minutes left with the same rounding as `summary`.
     */
    private static boolean cooldownReady(ServerPlayer player,String key,long cooldown){
        CompoundTag data=data(player);long last=data.getLong(key);long now=time(player);
        if(data.contains(key)&&now>=last&&now-last<cooldown){
            long minutes=(cooldown-(now-last)+1_199)/1_200;
            say(player,"This service will be available again in about "+minutes+" minutes.");return false;
        }
        return true;
    }

    /**
     * Writes the compound back because `data` may have returned a new tag that is not yet
     * attached.
     */
    private static void stamp(ServerPlayer player,String key){
        CompoundTag data=data(player);data.putLong(key,time(player));player.getPersistentData().put(PLAYER_DATA,data);
    }

    /**
     * Slots 0 to 35 are the hotbar and main inventory, so armor and offhand stacks are not
     * counted. An unregistered item id is logged and treated as not held.
     */
    private static boolean has(ServerPlayer player,String item,int count){
        Item value=item(item);if(value==null){GartelioNpcs.LOGGER.error("Unknown NPC service item {}",item);return false;}
        int found=0;for(int slot=0;slot<36;slot++){ItemStack stack=player.getInventory().getItem(slot);
            if(stack.is(value)){found+=stack.getCount();}}
        return found>=count;
    }

    /**
     * Takes from the lowest slots first until the count is met; it relies on an earlier `has`
     * check for the full amount.
     */
    private static void consume(ServerPlayer player,String item,int count){
        Item value=item(item);int remaining=count;
        for(int slot=0;slot<36&&remaining>0;slot++){ItemStack stack=player.getInventory().getItem(slot);
            if(stack.is(value)){int removed=Math.min(stack.getCount(),remaining);stack.shrink(removed);remaining-=removed;}}
        player.getInventory().setChanged();
    }

    /**
     * Returns null for ids that fail to parse or are not registered.
     */
    private static Item item(String id){
        ResourceLocation key=ResourceLocation.tryParse(id);
        return key!=null&&ForgeRegistries.ITEMS.containsKey(key)?ForgeRegistries.ITEMS.getValue(key):null;
    }

    /**
     * Only entity types from one fixed namespace can have a service role; any other entity yields
     * null.
     */
    private static String role(LivingEntity npc){
        ResourceLocation id=ForgeRegistries.ENTITY_TYPES.getKey(npc.getType());
        return id!=null&&"apocalypsenow".equals(id.getNamespace())?GartelioNpcs.role(id.getPath()):null;
    }

    private static CompoundTag data(ServerPlayer player){return player.getPersistentData().getCompound(PLAYER_DATA);}
    /**
     * Uses the overworld clock so cooldowns run on one time source whichever dimension the player
     * is in.
     */
    private static long time(ServerPlayer player){return player.serverLevel().getServer().overworld().getGameTime();}
    private static void say(ServerPlayer player,String text){player.sendSystemMessage(Component.literal(text));}
}
