/*
 * Checks NpcApi's guard rails in one ordered test: a call before the mod loads throws, every API
 * call made from a plain worker thread is answered without acting, and a second backend install
 * throws. The order matters because Boot.host() loads the mod for the rest of the JVM, so the
 * first assertion has to run before anything boots.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** The API's guard rails, in a JVM of their own: before the mod loads, off the server thread, a second install. */
class ApiGuardTest {
    @Test
    void callsBeforeLoadOffTheServerThreadAndASecondInstallAreRefused() throws InterruptedException {
        // This must stay the first thing the test does, since nothing in this JVM has called
        // Boot.host() yet and so no backend is installed.
        assertEquals("Gartelio NPCs is not loaded", assertThrows(IllegalStateException.class,
                () -> NpcApi.reputation(null, "haven")).getMessage());

        ServerPlayer player = Boot.host().player;
        Mob npc = EncounterTaskTest.spawn("survivor", 3);
        ResourceLocation id = new ResourceLocation("lazarusevents", "x");
        UUID encounter = UUID.randomUUID();
        List<Object> answers = new ArrayList<>();
        // The worker adds one answer per call, in call order. The list is read only after join(),
        // which also makes the worker's writes visible here.
        Thread worker = new Thread(() -> answers.addAll(List.of(
                NpcApi.identity(npc), NpcApi.profession(npc), NpcApi.assignment(npc), NpcApi.encounterTask(player),
                NpcApi.reputation(player, "haven"), NpcApi.clearAssignment(npc, id, encounter),
                NpcApi.assignFaction(npc, "haven"), NpcApi.assignProfession(npc, id, null),
                NpcApi.setPatrolRoute(npc, id, encounter, List.of()), NpcApi.setTravelRoute(npc, id, encounter, List.of()),
                NpcApi.setRoutine(npc, null), NpcApi.assign(npc, null), NpcApi.armScenarioActor(npc, id, encounter),
                NpcApi.adjustReputation(player, "haven", 1, id, null),
                NpcApi.adjustPoliticalReputation(player, "haven", 1, id, null),
                NpcApi.grantPassage(player, npc, 100, id), NpcApi.openDialogue(player, npc, DialogueTrigger.INTERACT),
                NpcApi.openNpcMenu(player, npc), NpcApi.offerTask(player, npc, id, encounter, null),
                NpcApi.progressTask(player, encounter, "k", 1), NpcApi.finishTask(player, encounter, NpcApi.TASK_COMPLETED))));
        worker.start();
        worker.join();
        // The first six calls are reads, so they answer with an empty Optional, a zero reputation
        // or false instead of a status. The remaining calls are actions, and each must report
        // WRONG_THREAD.
        assertEquals(List.of(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), 0, false),
                answers.subList(0, 6));
        answers.subList(6, answers.size()).forEach(r -> assertEquals(ApiResult.Status.WRONG_THREAD, ((ApiResult) r).status()));
        // 6 reads plus 15 actions makes 21, so a call added to or dropped from the worker's list
        // without moving the split above fails here.
        assertEquals(21, answers.size());
        // On the server thread the same call answers.
        assertTrue(NpcApi.identity(npc).isPresent());

        // Boot.host() already installed the mod's backend, so this install is the second one.
        assertEquals("Gartelio NPCs API backend already installed", assertThrows(IllegalStateException.class,
                () -> NpcApi.install(new ApiBackend())).getMessage());
    }
}
