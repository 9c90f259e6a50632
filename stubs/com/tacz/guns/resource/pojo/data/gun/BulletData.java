// Stand-in for TaCZ's BulletData: bullet speed and damage of a gun.
package com.tacz.guns.resource.pojo.data.gun;

public class BulletData {
    private final float speed;
    private final float damage;

    public BulletData(float speed, float damage) {
        this.speed = speed;
        this.damage = damage;
    }

    /** Blocks per second. */
    public float getSpeed() { return speed; }

    public float getDamageAmount() { return damage; }
}
