// Stand-in for Gartelio Stealth's Perception: how aware a mob is of a player, lowest to highest.
package com.gartelio.stealth;

public class Perception {
    public enum State { UNAWARE, SUSPICIOUS, INVESTIGATING, ALERTED, PURSUING }
}
