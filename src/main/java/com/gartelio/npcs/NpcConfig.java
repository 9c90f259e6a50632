/*
 * Defines a Forge config spec in one static initializer with three sections, npc_audio, scavenging
 * and factions. Each section is opened by push and closed by pop, and each setting's handle is
 * kept in a static field for other classes to read. defineInRange fixes a default and the bounds a
 * loaded value must fall within; for example, voiceVolume defaults to 0.55 within 0.0–1.0.
 */
package com.gartelio.npcs;

import net.minecraftforge.common.ForgeConfigSpec;

final class NpcConfig {
    static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.DoubleValue VOICE_VOLUME;
    static final ForgeConfigSpec.IntValue DIALOGUE_COOLDOWN;
    static final ForgeConfigSpec.BooleanValue MUTE_VILLAGERS;
    static final ForgeConfigSpec.IntValue RIVAL_REPUTATION_PERCENT;
    static final ForgeConfigSpec.BooleanValue SCAVENGING_ENABLED;
    static final ForgeConfigSpec.IntValue SCAVENGING_MAX_PACK_STACKS;
    static final ForgeConfigSpec.IntValue SCAVENGING_INTERVAL_SECONDS;
    static final ForgeConfigSpec.IntValue SCAVENGING_RADIUS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("npc_audio");
        VOICE_VOLUME = builder.comment("Positional NPC voice volume, from silent to full volume.").defineInRange("voiceVolume", 0.55, 0.0, 1.0);
        // At 20 ticks per second the default of 200 is 10 seconds, and the allowed range 40–2400
        // runs from 2 seconds to 2 minutes.
        DIALOGUE_COOLDOWN = builder.comment("Minimum ticks between an NPC's greeting lines.").defineInRange("greetingCooldownTicks", 200, 40, 2400);
        MUTE_VILLAGERS = builder.comment("Suppress villager vocalizations from Apocalypse Now survivors and soldiers only.").define("muteVillagerVoices", true);
        // Each pop must match the preceding push, or the keys that follow would land in the wrong
        // section.
        builder.pop();
        builder.push("scavenging");
        SCAVENGING_ENABLED = builder.comment("Allow unassigned human NPCs to take a small amount from untouched structure loot.").define("enabled", true);
        // Up to 1–8 stacks carried, default 4. This and the next two settings have no comment text
        // in the file.
        SCAVENGING_MAX_PACK_STACKS = builder.defineInRange("maxPackStacks", 4, 1, 8);
        // Default of 90 seconds between scavenging passes, held to 60–300.
        SCAVENGING_INTERVAL_SECONDS = builder.defineInRange("intervalSeconds", 90, 60, 300);
        // In blocks around the scavenging NPC.
        SCAVENGING_RADIUS = builder.defineInRange("radius", 28, 8, 32);
        builder.pop();
        builder.push("factions");
        // A value of 25 means the rival faction's reputation moves by a quarter of the change, in
        // the opposite direction.
        RIVAL_REPUTATION_PERCENT = builder.comment("Opposite reputation change for confirmed Rovers/Wardens political actions, as a percentage.").defineInRange("rivalReputationPercent", 25, 0, 100);
        builder.pop();
        // SPEC is built only after every value is defined, so it holds all three sections.
        SPEC = builder.build();
    }

    private NpcConfig() {}
}
