package com.gartelio.npcs.api.task;

/** Life cycle of an encounter task instance. */
public enum TaskState {
    /**
     * Tests record transitions by these names, in the form "FROM>TO reason".
     */
    OFFERED, ACTIVE, READY, COMPLETED, FAILED, EXPIRED, ABANDONED;

    /** True while the task still needs the player; a READY task stays open until it is reported. */
    public boolean open() {
        // COMPLETED, FAILED, EXPIRED and ABANDONED are final.
        return this == OFFERED || this == ACTIVE || this == READY;
    }
}
