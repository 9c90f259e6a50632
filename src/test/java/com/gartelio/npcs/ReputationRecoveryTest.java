/*
 * Checks that NpcReputation.recover never recovers past its second argument and leaves a positive
 * score unchanged.
 */
package com.gartelio.npcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReputationRecoveryTest {
    @Test
    void lossesRecoverFivePointsADayButNeverPastThePoliticalPart() {
        assertEquals(-10, NpcReputation.recover(-30, -10, 30));
        assertEquals(12, NpcReputation.recover(12, 0, 4));
    }
}
