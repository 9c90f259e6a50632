/*
 * Picks chat lines for NPCs to say to a player, chosen by role, faction or action type, and limits
 * how often each NPC speaks. greet and action build a fixed list of lines. say (for greetings) or
 * action itself checks a timestamp kept in the NPC's persistent data under KEY. nextLine then
 * rotates through the list from an offset that differs per NPC, and send prefixes the line with
 * the NPC's name in its faction colour. Greetings and action lines share one LineSequence counter
 * but keep separate timestamps and cooldowns.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.NpcFactions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcDialogue {
	/**
	 * Compound in the NPC's persistent data holding LastLine, LastAction and LineSequence.
	 */
	private static final String KEY = "GartelioNpcsDialogue";

	private NpcDialogue() {
	}

	@SubscribeEvent
	public static void joined(EntityJoinLevelEvent event) {
		// Acts only when the level's m_5776_() is false and the entity is a LivingEntity with a
		// non-null role; the name returned here is not used.
		if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity npc && NpcIdentity.role(npc) != null)
			NpcIdentity.name(npc);
	}

	static void greet(ServerPlayer player, LivingEntity npc) {
		// Hunters get the hunter lines whatever their faction; other NPCs get lines by faction,
		// and any faction not listed falls to the default set.
		String[] lines = "hunter".equals(NpcIdentity.role(npc)) ? new String[]{
				"Fresh tracks lead east. Keep your eyes open.", "I know the roads outside the city. Need directions?",
				"The infected leave signs if you know where to look.", "Bring food and I can scout the area for you.",
				"I travel alone. Fewer footsteps to give me away.", "If the birds go quiet, find cover."
		} : switch (NpcIdentity.faction(npc)) {
			case "haven" -> new String[]{
					"We keep each other alive out here.", "Need supplies? Our people might help.",
					"The shelter is holding, but we could use another pair of hands.", "If you find medicine, bring it back to us.",
					"There's room by the fire if you make it through tonight.", "Check the side streets. We spotted movement on the main road."
			};
			case "wardens" -> new String[]{
					"State your business and keep your hands visible.", "Our patrols don't tolerate trouble.",
					"Stay clear of the barricade after dark.", "We've had reports of infected nearby.",
					"If you need a safe route, ask before heading out.", "Don't mistake a quiet street for a safe one."
			};
			case "military" -> new String[]{
					"Stay behind the line. We'll cover this area.", "Keep moving and watch the rooftops.",
					"Report any large group of infected you see.", "The perimeter won't hold without supplies.",
					"Keep your weapon down until you need it.", "We lost contact with the next patrol. Stay alert."
			};
			case "rovers" -> new String[]{
					"Found anything worth trading?", "Travel light. The roads aren't safe.",
					"Good gear changes hands fast out here.", "I've seen worse roads, but not by much.",
					"Keep an eye on your pack in crowded places.", "If you've got spare parts, I know someone who'll take them."
			};
			default -> new String[]{
					"Roads are rough. Watch your back.", "I don't belong to any camp.",
					"I sleep wherever the doors still lock.", "You headed into town? Take the long way around.",
					"I don't stay in one place for long.", "Not everyone out here wants a fight."
			};
		};
		// The greeting sound plays only when say actually sent a line, so a greeting blocked by
		// the cooldown is silent.
		if (say(player, npc, lines)) NpcSounds.greeting(player, npc);
	}

	static void action(ServerPlayer player, LivingEntity npc, String action) {
		var data = npc.getPersistentData().m_128469_(KEY);
		long now = npc.m_9236_().m_46467_();
		// Action lines use a fixed gap of 80, separate from the greeting cooldown: with LastAction
		// 1000, now 1079 returns silently and 1080 goes ahead. A stored value above now fails the
		// now >= test, so it never blocks.
		if (data.m_128441_("LastAction") && now >= data.m_128454_("LastAction") && now - data.m_128454_("LastAction") < 80) return;
		String[] lines = switch (action) {
			case "trade" -> new String[]{"Fair deal. Stay sharp out there.", "That'll do. Put it to good use.",
					"We both got something we needed.", "Come back if you find anything else worth trading."};
			case "complete" -> new String[]{"You came through. We won't forget it.", "That's one less thing we have to worry about.",
					"Good work. The camp will hear about this.", "You kept your word. That matters out here."};
			case "service" -> new String[]{"All set. Take care out there.", "I did what I could with what we have.",
					"You're ready. Don't waste the second chance.", "That should hold for now."};
			default -> new String[]{"Come back alive. We need the help.", "Take it slow and check every corner.",
					"If things turn bad, get yourself out first.", "We'll be here when you get back."};
		};
		data.m_128356_("LastAction", now);
		send(player, npc, nextLine(data, npc, lines));
		// The compound is written back after nextLine so that the LineSequence increment is stored
		// in the same put as LastAction.
		npc.getPersistentData().m_128365_(KEY, data);
	}

	private static boolean say(ServerPlayer player, LivingEntity npc, String[] lines) {
		var data = npc.getPersistentData().m_128469_(KEY);
		long now = npc.m_9236_().m_46467_();
		if (data.m_128441_("LastLine") && now >= data.m_128454_("LastLine")
				&& now - data.m_128454_("LastLine") < NpcConfig.DIALOGUE_COOLDOWN.get()) return false;
		data.m_128356_("LastLine", now);
		send(player, npc, nextLine(data, npc, lines));
		npc.getPersistentData().m_128365_(KEY, data);
		return true;
	}

	private static String nextLine(CompoundTag data, LivingEntity npc, String[] lines) {
		int sequence = data.m_128451_("LineSequence");
		// The offset comes from the low int of the UUID's least significant bits, then steps one
		// line per call; floorMod keeps the index in range when that int is negative. Example with
		// six lines and offset -7: sequence 0 gives 5, 1 gives 0, 2 gives 1.
		int index = Math.floorMod((int) npc.m_20148_().getLeastSignificantBits() + sequence, lines.length);
		data.m_128405_("LineSequence", sequence + 1);
		return lines[index];
	}

	private static void send(ServerPlayer player, LivingEntity npc, String line) {
		NpcFactions.Definition definition = NpcFactions.get(NpcIdentity.faction(npc));
		// Falls back to the name colour 0xD8C6AA when the NPC's faction has no definition.
		int color = definition == null ? 0xD8C6AA : definition.color();
		player.m_213846_(Component.m_237113_(NpcIdentity.name(npc))
				.m_130938_(style -> style.m_178520_(color).m_131136_(true))
				.m_7220_(Component.m_237113_(": " + line).m_130938_(style -> style.m_178520_(0xEEE7DB))));
	}
}
