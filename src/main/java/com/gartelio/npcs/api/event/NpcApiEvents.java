/*
 * Defines the Forge events that carry NPC API happenings to listeners: scenario lifecycle and
 * harm, dialogue choices, task state and progress, reputation shifts and prisoner decisions. Each
 * event keeps final fields set once in its constructor and read back through getters, with no
 * validation of what is passed in. Scenario and Prisoner are abstract bases that hold the shared
 * NPC and assignment, or player, NPC and kind, so their subclasses add only what differs.
 * PrisonerChoices alone has state that changes after construction: listeners add choice ids to an
 * ordered set that callers read back as a view.
 */
package com.gartelio.npcs.api.event;

import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.task.TaskState;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public final class NpcApiEvents {
    /**
     * Private, so the outer class cannot be constructed from outside and serves only to hold the
     * nested event types.
     */
    private NpcApiEvents() {
    }

    /** Base for events about an NPC and its scenario assignment. */
    public abstract static class Scenario extends Event {
        private final LivingEntity npc;
        private final ScenarioAssignment assignment;

        /**
         * Stores both references exactly as given; neither the NPC nor the assignment is checked
         * for null here.
         */
        protected Scenario(LivingEntity npc, ScenarioAssignment assignment) {
            this.npc = npc;
            this.assignment = assignment;
        }

        public LivingEntity getNpc() {
            return npc;
        }

        public ScenarioAssignment getAssignment() {
            return assignment;
        }
    }

    /**
     * Carries only the base NPC and assignment, so listeners tell it apart from the other scenario
     * events by its type alone.
     */
    public static final class ScenarioStarted extends Scenario {
        public ScenarioStarted(LivingEntity npc, ScenarioAssignment assignment) {
            super(npc, assignment);
        }
    }

    public static final class ScenarioEnded extends Scenario {
        /**
         * Six values give listeners the cause of the ending; the event only stores the one passed
         * in and never derives it.
         */
        public enum Reason {CLEARED, EXPIRED, REPLACED, DIED, REMOVED, OWNER_MISSING}

        private final Reason reason;

        public ScenarioEnded(LivingEntity npc, ScenarioAssignment assignment, Reason reason) {
            super(npc, assignment);
            this.reason = reason;
        }

        public Reason getReason() {
            return reason;
        }
    }

    public static final class ScenarioActorHurt extends Scenario {
        private final DamageSource source;
        /**
         * Damage is kept as the raw float passed in, with no clamping, so zero or negative amounts
         * reach listeners unchanged.
         */
        private final float amount;

        public ScenarioActorHurt(LivingEntity npc, ScenarioAssignment assignment, DamageSource source, float amount) {
            super(npc, assignment);
            this.source = source;
            this.amount = amount;
        }

        public DamageSource getSource() {
            return source;
        }

        public float getAmount() {
            return amount;
        }
    }

    /**
     * Same shape as ScenarioActorHurt minus the amount: only the damage source is added to the
     * base.
     */
    public static final class ScenarioActorDied extends Scenario {
        private final DamageSource source;

        public ScenarioActorDied(LivingEntity npc, ScenarioAssignment assignment, DamageSource source) {
            super(npc, assignment);
            this.source = source;
        }

        public DamageSource getSource() {
            return source;
        }
    }

    /** A dialogue option was chosen. */
    public static final class DialogueChoice extends Event {
        private final ServerPlayer player;
        private final LivingEntity npc;
        private final ResourceLocation dialogueId;
        private final String optionId;
        /**
         * Nullable here as in DialogueContext, so a listener must check it before use; the other
         * four fields carry no such mark.
         */
        @Nullable
        private final UUID encounterId;

        public DialogueChoice(ServerPlayer player, LivingEntity npc, ResourceLocation dialogueId,
                              String optionId, @Nullable UUID encounterId) {
            this.player = player;
            this.npc = npc;
            this.dialogueId = dialogueId;
            this.optionId = optionId;
            this.encounterId = encounterId;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public LivingEntity getNpc() {
            return npc;
        }

        public ResourceLocation getDialogueId() {
            return dialogueId;
        }

        public String getOptionId() {
            return optionId;
        }

        @Nullable
        public UUID getEncounterId() {
            return encounterId;
        }
    }

    /** A player's task moved from one state to another. */
    public static final class TaskStateChanged extends Event {
        private final ServerPlayer player;
        private final UUID instanceId;
        private final ResourceLocation taskId;
        /**
         * Unlike DialogueChoice, task events do not mark the encounter id nullable.
         */
        private final UUID encounterId;
        /**
         * Only from carries the nullable mark, so a listener comparing the two states must check
         * from before calling methods on it.
         */
        @Nullable
        private final TaskState from;
        private final TaskState to;
        /**
         * A plain string, whereas ReputationChanged uses a nullable ResourceLocation for its
         * reason.
         */
        private final String reason;

        public TaskStateChanged(ServerPlayer player, UUID instanceId, ResourceLocation taskId, UUID encounterId,
                                @Nullable TaskState from, TaskState to, String reason) {
            this.player = player;
            this.instanceId = instanceId;
            this.taskId = taskId;
            this.encounterId = encounterId;
            this.from = from;
            this.to = to;
            this.reason = reason;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public UUID getInstanceId() {
            return instanceId;
        }

        public ResourceLocation getTaskId() {
            return taskId;
        }

        public UUID getEncounterId() {
            return encounterId;
        }

        @Nullable
        public TaskState getFrom() {
            return from;
        }

        public TaskState getTo() {
            return to;
        }

        public String getReason() {
            return reason;
        }
    }

    /** A progress {@code key} of a task took a new value. */
    public static final class TaskProgress extends Event {
        private final ServerPlayer player;
        private final UUID instanceId;
        private final ResourceLocation taskId;
        private final UUID encounterId;
        /**
         * Each event holds one key and its value, so reporting several progress keys takes several
         * events.
         */
        private final String key;
        private final int value;

        public TaskProgress(ServerPlayer player, UUID instanceId, ResourceLocation taskId,
                            UUID encounterId, String key, int value) {
            this.player = player;
            this.instanceId = instanceId;
            this.taskId = taskId;
            this.encounterId = encounterId;
            this.key = key;
            this.value = value;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public UUID getInstanceId() {
            return instanceId;
        }

        public ResourceLocation getTaskId() {
            return taskId;
        }

        public UUID getEncounterId() {
            return encounterId;
        }

        public String getKey() {
            return key;
        }

        public int getValue() {
            return value;
        }
    }

    /** Reputation with a faction changed from {@code before} to {@code after}. */
    public static final class ReputationChanged extends Event {
        private final ServerPlayer player;
        private final String faction;
        /**
         * Both ends are kept so listeners can derive the change themselves, for example before 10
         * and after 25 gives a gain of 15, and before 25 after 10 a loss of 15.
         */
        private final int before;
        private final int after;
        /**
         * May be null; listeners must not assume every change names a reason.
         */
        @Nullable
        private final ResourceLocation reason;

        public ReputationChanged(ServerPlayer player, String faction, int before, int after,
                                 @Nullable ResourceLocation reason) {
            this.player = player;
            this.faction = faction;
            this.before = before;
            this.after = after;
            this.reason = reason;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public String getFaction() {
            return faction;
        }

        public int getBefore() {
            return before;
        }

        public int getAfter() {
            return after;
        }

        @Nullable
        public ResourceLocation getReason() {
            return reason;
        }
    }

    /** Base for prisoner decision events. */
    public abstract static class Prisoner extends Event {
        private final ServerPlayer player;
        private final LivingEntity npc;
        /**
         * Passed through unchanged to each subclass; the strings it may hold are not defined in
         * this class.
         */
        private final String kind;

        /**
         * Package-private, so only classes in this package can subclass Prisoner, as the three
         * here do.
         */
        Prisoner(ServerPlayer player, LivingEntity npc, String kind) {
            this.player = player;
            this.npc = npc;
            this.kind = kind;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public LivingEntity getNpc() {
            return npc;
        }

        public String getKind() {
            return kind;
        }
    }

    /**
     * Collects the prisoner choices for this entity. Listeners call
     * {@link #offer} to add choice ids; order of offering is kept.
     */
    public static final class PrisonerChoices extends Prisoner {
        /**
         * Two predefined ids listeners may offer, though offer accepts any string, not just these.
         */
        public static final String INTERROGATE = "interrogate";
        public static final String REFUGE = "refuge";

        /**
         * A LinkedHashSet keeps first-offer order and drops repeats: offering refuge, interrogate,
         * refuge yields [refuge, interrogate].
         */
        private final Set<String> choices = new LinkedHashSet<>();

        public PrisonerChoices(ServerPlayer player, LivingEntity npc, String kind) {
            super(player, npc, kind);
        }

        public void offer(String choice) {
            choices.add(choice);
        }

        /**
         * Returns a read-only view, not a copy, so ids offered after this call still appear in a
         * set obtained earlier.
         */
        public Set<String> getChoices() {
            return Collections.unmodifiableSet(choices);
        }
    }

    /**
     * Carries only the base player, NPC and kind; the type alone marks the decision, as with
     * PrisonerSentAway.
     */
    public static final class PrisonerInterrogated extends Prisoner {
        public PrisonerInterrogated(ServerPlayer player, LivingEntity npc, String kind) {
            super(player, npc, kind);
        }
    }

    public static final class PrisonerSentAway extends Prisoner {
        public PrisonerSentAway(ServerPlayer player, LivingEntity npc, String kind) {
            super(player, npc, kind);
        }
    }
}
