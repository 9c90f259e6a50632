/*
 * Lists the three duties a resident may take at night.
 */
package com.gartelio.npcs.api.ai;

public enum NightDuty { SLEEP, SHELTER, WATCH }
