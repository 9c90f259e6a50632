/*
 * Holds tactical tuning settings and refuses any instance whose values fall outside fixed bounds,
 * such as range 4 to 32, 1 to 4 bursts or spacing 1 to 8.
 */
package com.gartelio.npcs.api.ai;

/** Per-kind tactical tuning. */
public record Doctrine(Stance stance,
                       int preferredRange,
                       int repositionAfterBursts,
                       double flankShare,
                       boolean bounding,
                       double retreatHealth,
                       Formation formation,
                       int spacing,
                       boolean scavenges) {
    public enum Stance { MOBILE, HOLD }
    public enum Formation { FILE, WEDGE, LOOSE }

    /**
     * Holds at range 16, repositions after 2 bursts, no flank share, no bounding, retreat health
     * 0.35, file formation at spacing 3, scavenging on.
     */
    public static final Doctrine DEFAULT = new Doctrine(
            Stance.HOLD, 16, 2, 0D, false, 0.35D, Formation.FILE, 3, true);

    public Doctrine {
        // isFinite is checked first because NaN fails every comparison and would otherwise slip
        // past the range checks.
        if (stance == null || formation == null || preferredRange < 4 || preferredRange > 32
                || repositionAfterBursts < 1 || repositionAfterBursts > 4
                || !Double.isFinite(flankShare) || flankShare < 0D || flankShare > 1D
                || !Double.isFinite(retreatHealth) || retreatHealth < 0D || retreatHealth > 1D
                || spacing < 1 || spacing > 8) {
            throw new IllegalArgumentException("Invalid NPC doctrine");
        }
    }
}
