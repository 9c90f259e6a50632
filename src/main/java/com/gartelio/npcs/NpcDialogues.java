/*
 * Registers dialogue definitions and runs one dialogue session per player. open checks that the
 * NPC can be reached and picks the highest-priority matching definition whose provider builds a
 * valid page. It then stores a Session keyed by the player's UUID, holding a random token and the
 * page's option ids, and sends the line and option labels to the client. choose checks the reply's
 * token, NPC and index against that session and removes it. It then asks the provider for the page
 * again, runs the chosen option's action and posts a DialogueChoice event. Sessions are dropped
 * when the player logs out and when the server stops.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcDialogues {
	/**
	 * Upper bound in reachable on the m_20270_ value between NPC and player.
	 */
	static final double MAX_DISTANCE = 8.0;
	/**
	 * choose rejects a reply once the player level's m_46467_ minus createdAt is above 1200; a
	 * difference of exactly 1200 still passes.
	 */
	private static final long SESSION_TICKS = 1_200L;

	/**
	 * Keyed by definition id; the first registration of an id wins and later ones are refused.
	 */
	private static final Map<ResourceLocation, DialogueDefinition> REGISTRY = new ConcurrentHashMap<>();
	/**
	 * One entry per player, so opening a new dialogue replaces the earlier session and its token
	 * stops matching.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	/**
	 * options keeps the option ids in page order, so the index the client sends back maps to an
	 * id; token is the random value the client must echo.
	 */
	record Session(UUID npc, ResourceLocation dialogue, DialogueTrigger trigger, UUID taskId,
				   List<String> options, long token, long createdAt) {
	}

	/** A page built from a definition the engine validated as deliverable. */
	private record Selection(DialogueDefinition definition, DialoguePage page) {
	}

	private NpcDialogues() {
	}

	static ApiResult register(DialogueDefinition definition) {
		// Missing id, provider or triggers (null or empty) gives INVALID_CONTEXT before the
		// registry is touched.
		if (definition == null || definition.id() == null || definition.provider() == null
				|| definition.triggers() == null || definition.triggers().isEmpty())
			return ApiResult.fail(ApiResult.Status.INVALID_CONTEXT, "id, triggers and provider are required");
		if (REGISTRY.putIfAbsent(definition.id(), definition) != null)
			return ApiResult.fail(ApiResult.Status.DUPLICATE, "dialogue " + definition.id() + " is already registered");
		return ApiResult.ok("dialogue registered");
	}

	static DialogueContext context(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger, UUID taskId) {
		// The encounter id is null when the NPC has no current scenario assignment.
		UUID encounter = NpcScenarios.current(npc).map(ScenarioAssignment::encounterId).orElse(null);
		return new DialogueContext(player, npc, trigger, encounter, taskId);
	}

	/**
	 * The highest-priority definition that yields a deliverable page: a matching
	 * provider returning empty, throwing, or building an out-of-limit page is
	 * skipped exactly as if it had not matched.
	 */
	private static Optional<Selection> select(DialogueContext context) {
		// Only definitions listing the context's trigger are tried, highest priority first;
		// definitions with equal priority come in the map's iteration order, which is not defined.
		List<DialogueDefinition> candidates = REGISTRY.values().stream()
				.filter(candidate -> candidate.triggers().contains(context.trigger()))
				.sorted(Comparator.comparingInt(DialogueDefinition::priority).reversed())
				.toList();
		for (DialogueDefinition definition : candidates) {
			Optional<DialoguePage> page = ask(definition, context);
			if (page.isPresent()) return Optional.of(new Selection(definition, page.get()));
		}
		return Optional.empty();
	}

	/** A definition's page, validated against the delivery limits. */
	private static Optional<DialoguePage> ask(DialogueDefinition definition, DialogueContext context) {
		try {
			Optional<DialoguePage> page = definition.provider().apply(context);
			// A provider returning null is treated like an empty result.
			if (page == null || page.isEmpty()) return Optional.empty();
			List<DialogueOption> options = page.get().options();
			if (page.get().line() == null || options == null || options.isEmpty()
					|| options.size() > DialoguePage.MAX_OPTIONS) {
				GartelioNpcs.LOGGER.warn("[api] dialogue {} returned an invalid page (1-{} options required)",
						definition.id(), DialoguePage.MAX_OPTIONS);
				return Optional.empty();
			}
			var ids = new HashSet<String>();
			for (DialogueOption option : options) {
				// Each option needs an id of 1 to 32 characters, unique within the page, plus a
				// label and an action. For ids "a", "b", "a", the second "a" fails ids.add and the
				// whole page is rejected.
				if (option == null || option.id() == null || option.id().isEmpty()
						|| option.id().length() > 32
						|| option.label() == null || option.action() == null || !ids.add(option.id())) {
					GartelioNpcs.LOGGER.warn("[api] dialogue {} has a malformed or duplicate option", definition.id());
					return Optional.empty();
				}
			}
			return page;
		} catch (RuntimeException failure) {
			GartelioNpcs.LOGGER.error("[api] dialogue {} failed to build a page", definition.id(), failure);
			return Optional.empty();
		}
	}

	static boolean reachable(ServerPlayer player, LivingEntity npc) {
		return npc.m_6084_()
				&& npc.m_9236_() == player.m_9236_()
				&& npc.m_20270_(player) <= MAX_DISTANCE
				&& player.m_142582_(npc);
	}

	static boolean open(ServerPlayer player, LivingEntity npc, DialogueTrigger trigger, UUID taskId) {
		// Refuses when the NPC is out of reach, or when it is a Mob whose m_5448_() is this
		// player.
		if (!reachable(player, npc) || npc instanceof Mob mob && mob.m_5448_() == player) return false;
		Optional<Selection> selection = select(context(player, npc, trigger, taskId));
		if (selection.isEmpty()) return false;
		var page = selection.get().page();
		// choose accepts only this token, so a late reply to an earlier session of the same player
		// is ignored.
		long token = ThreadLocalRandom.current().nextLong();
		SESSIONS.put(player.m_20148_(), new Session(npc.m_20148_(), selection.get().definition().id(), trigger, taskId,
				page.options().stream().map(DialogueOption::id).toList(), token,
				player.m_284548_().m_46467_()));
		var line = page.line();
		// Lines longer than MAX_LINE characters are cut to three fewer characters plus "...", which
		// gives exactly MAX_LINE. Doing this replaces any styling with plain text.
		if (line.getString().length() > DialoguePage.MAX_LINE)
			line = Component.m_237113_(line.getString().substring(0, DialoguePage.MAX_LINE - 3) + "...");
		var labels = new ArrayList<String>();
		for (var option : page.options())
			labels.add(json(option.label(), 40));
		NpcNetwork.sendDialogue(player, npc,
				json(line, DialoguePage.MAX_LINE), labels, token);
		return true;
	}

	/** Serialize a component into the wire component budget, truncating safely when oversized. */
	private static String json(Component component, int maxChars) {
		String json = Component.Serializer.m_130703_(component);
		// If the serialized JSON exceeds MAX_COMPONENT_JSON characters, it is rebuilt as unstyled
		// text capped at maxChars, so oversized formatting cannot push it over the budget.
		if (json.length() <= NpcNetwork.MAX_COMPONENT_JSON) return json;
		// Example: with maxChars 40, a 100-character text whose styled JSON is too long is sent as
		// its first 40 characters, unstyled.
		String text = component.getString();
		return Component.Serializer.m_130703_(Component.m_237113_(
				text.length() > maxChars ? text.substring(0, maxChars) : text));
	}

	/**
	 * Answer an open dialogue. Re-checks the session token, NPC and distance,
	 * then re-renders the provider to find the chosen option's action. A
	 * negative index closes the dialogue and reopens the NPC screen.
	 */
	static void choose(ServerPlayer player, UUID npcId, long token, int index) {
		Session session = SESSIONS.get(player.m_20148_());
		// A mismatched token or NPC returns without touching the session; past this check the
		// session is consumed whatever happens next.
		if (session == null || session.token() != token || !session.npc().equals(npcId)) return;
		SESSIONS.remove(player.m_20148_());
		Entity entity = player.m_284548_().m_8791_(npcId);
		if (!(entity instanceof LivingEntity npc)) { NpcNetwork.closeDialogue(player); return; }
		if (index < 0) {
			NpcNetwork.closeDialogue(player);
			// A negative index reopens the NPC screen only for an NPC with a role that is still
			// reachable.
			if (NpcIdentity.role(npc) != null && reachable(player, npc)) NpcNetwork.openNpc(player, npc);
			return;
		}
		// An index past the stored options, a stale session or an NPC now out of reach ends the
		// conversation with a message.
		if (index >= session.options().size()
				|| player.m_284548_().m_46467_() - session.createdAt() > SESSION_TICKS
				|| !reachable(player, npc)) {
			player.m_5661_(Component.m_237113_("That conversation is over."), true);
			NpcNetwork.closeDialogue(player);
			return;
		}
		DialogueDefinition definition = REGISTRY.get(session.dialogue());
		DialogueContext context = context(player, npc, session.trigger(), session.taskId());
		String optionId = session.options().get(index);
		// The option is matched by id on a freshly built page, so the provider may reorder
		// options, but an option it no longer offers, a page that now fails validation, or an
		// unregistered definition all end here.
		Optional<DialogueOption> option = definition == null ? Optional.<DialogueOption>empty()
				: ask(definition, context).flatMap(page -> page.options().stream()
						.filter(o -> o.id().equals(optionId))
						.findFirst());
		if (option.isEmpty()) {
			player.m_5661_(Component.m_237113_("That option is no longer available."), true);
			NpcNetwork.closeDialogue(player);
			return;
		}
		// A failing action is logged and the DialogueChoice event is still posted.
		try {
			option.get().action().accept(context);
		} catch (RuntimeException failure) {
			GartelioNpcs.LOGGER.error("[api] dialogue {} option {} failed", definition.id(), optionId, failure);
		}
		ApiBackend.post(new NpcApiEvents.DialogueChoice(player, npc, definition.id(), optionId, context.encounterId()));
		// A session present here was stored during the action, for example by open, so that new
		// dialogue stays up; otherwise the screen is closed.
		if (!SESSIONS.containsKey(player.m_20148_())) NpcNetwork.closeDialogue(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		SESSIONS.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		SESSIONS.clear();
	}

	/**
	 * Null when the player has no open dialogue.
	 */
	static Session session(ServerPlayer player) {
		return SESSIONS.get(player.m_20148_());
	}
}
