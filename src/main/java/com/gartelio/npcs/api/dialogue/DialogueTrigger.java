/*
 * Lists the seven moments that can select a scripted dialogue beat.
 */
package com.gartelio.npcs.api.dialogue;

public enum DialogueTrigger {
    GREETING,
    INTERACT,
    TASK_OFFER,
    TASK_PROGRESS,
    TASK_COMPLETE,
    THREAT,
    FAREWELL
}
