// Stand-in for TaCZ's ShootResult: the outcomes the stand-in operator gives.
package com.tacz.guns.api.entity;

public enum ShootResult { SUCCESS, NOT_DRAW, NO_AMMO, NEED_BOLT }
