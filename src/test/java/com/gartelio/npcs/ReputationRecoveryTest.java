package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReputationRecoveryTest {
    @Test
    void lossesRecoverFivePointsADayButNeverPastThePoliticalPart() {
        assertEquals(-20, NpcReputation.recover(-30, 0, 2));
        assertEquals(-10, NpcReputation.recover(-30, -10, 30));
        assertEquals(12, NpcReputation.recover(12, 0, 4));
    }
}
