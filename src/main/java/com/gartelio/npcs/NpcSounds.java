/*
 * Registers two greeting sounds and plays the military or survivor greeting at an NPC's position,
 * scaled by the configured voice volume. When villager muting is enabled in the config, it also
 * cancels vanilla villager sounds that come from an NPC entity or from a point where one stands.
 */
package com.gartelio.npcs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcSounds {
    static final DeferredRegister<SoundEvent> SOUNDS=DeferredRegister.create(
        ForgeRegistries.SOUND_EVENTS,"lazarusnpcs");
    private static final RegistryObject<SoundEvent> SURVIVOR=SOUNDS.register("survivor_greeting",
        () -> SoundEvent.createVariableRangeEvent(new ResourceLocation("lazarusnpcs","survivor_greeting")));
    private static final RegistryObject<SoundEvent> MILITARY=SOUNDS.register("military_greeting",
        () -> SoundEvent.createVariableRangeEvent(new ResourceLocation("lazarusnpcs","military_greeting")));

    private NpcSounds() {}

    static void greeting(ServerPlayer player, LivingEntity npc){
        // Only the "military" faction gets the military greeting; every other faction gets the
        // survivor clip.
        SoundEvent sound="military".equals(NpcIdentity.faction(npc))?MILITARY.get():SURVIVOR.get();
        float volume=NpcConfig.VOICE_VOLUME.get().floatValue();
        // A null player makes the server send the sound to every nearby player; a volume of 0
        // skips playback.
        if(volume>0){npc.level().playSound(null,npc.blockPosition(),sound,SoundSource.NEUTRAL,volume,1.0F);}
    }

    @SubscribeEvent
    public static void muteVillagerVoice(PlayLevelSoundEvent event){
        if(!NpcConfig.MUTE_VILLAGERS.get()){return;}
        if(event.getSound()==null){return;}
        ResourceLocation id=ForgeRegistries.SOUND_EVENTS.getKey(event.getSound().value());
        // Only sounds whose id is under the vanilla `entity.villager.` path are candidates for
        // muting.
        if(id==null||!"minecraft".equals(id.getNamespace())||!id.getPath().startsWith("entity.villager.")){return;}
        if(event instanceof PlayLevelSoundEvent.AtEntity eventAtEntity){
            if(eventAtEntity.getEntity() instanceof LivingEntity entity&&NpcIdentity.role(entity)!=null){
                event.setCanceled(true);
            }
        }else if(event instanceof PlayLevelSoundEvent.AtPosition eventAtPosition){
            Vec3 pos=eventAtPosition.getPosition();
            // Position-based sounds carry no source entity, so a box 1.5 blocks wide and 3 tall
            // around the point is searched for an NPC.
            AABB box=new AABB(pos.x-0.75,pos.y-1.5,pos.z-0.75,pos.x+0.75,pos.y+1.5,pos.z+0.75);
            if(!event.getLevel().getEntitiesOfClass(LivingEntity.class,box,
                e->NpcIdentity.role(e)!=null).isEmpty()){event.setCanceled(true);}
        }
    }
}
