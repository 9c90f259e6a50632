// Stand-in for TaCZ's GunData: magazine, bullet, fire mode and bolt of a gun.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

public class GunData {
    private final int ammoAmount;
    private final BulletData bulletData;
    private final FireMode fireMode;
    /**
     * A flag where TaCZ's GunData has a bolt type.
     */
    private final boolean manualBolt;

    public GunData(int ammoAmount, BulletData bulletData, FireMode fireMode, boolean manualBolt) {
        this.ammoAmount = ammoAmount;
        this.bulletData = bulletData;
        this.fireMode = fireMode;
        this.manualBolt = manualBolt;
    }

    public int getAmmoAmount() { return ammoAmount; }

    public BulletData getBulletData() { return bulletData; }

    /** The default fire mode of a new gun. */
    public FireMode getFireMode() { return fireMode; }

    /** Manual-action guns need a bolt action to chamber each round. */
    public boolean isManualBolt() { return manualBolt; }
}
