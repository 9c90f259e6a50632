// Stand-in for TaCZ's IGunOperator: a living entity's gun handling (draw, aim, bolt, shoot), kept per entity.
package com.tacz.guns.api.entity;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (Operator.ALL) {
            return Operator.ALL.computeIfAbsent(entity, Operator::new);
        }
    }

    void draw(Supplier<ItemStack> gun);

    /** Aiming only changes accuracy in TaCZ; the stand-in bullet flies straight either way. */
    void aim(boolean aim);

    void bolt();

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    final class Operator implements IGunOperator {
        private static final Map<LivingEntity, Operator> ALL = new WeakHashMap<>();
        private static final double RANGE = 64.0D;
        private final LivingEntity shooter;
        private ItemStack drawn;

        private Operator(LivingEntity shooter) { this.shooter = shooter; }

        @Override
        public void draw(Supplier<ItemStack> gun) { drawn = gun.get(); }

        @Override
        public void aim(boolean aim) {
        }

        /** Chambers a round from the magazine. */
        @Override
        public void bolt() {
            ItemStack stack = held();
            if (stack == null) return;
            IGun gun = IGun.getIGunOrNull(stack);
            int ammo = gun.getCurrentAmmoCount(stack);
            if (gun.hasBulletInBarrel(stack) || ammo <= 0) return;
            gun.setCurrentAmmoCount(stack, ammo - 1);
            gun.setBulletInBarrel(stack, true);
        }

        /** The drawn gun, if it is still the one in the main hand. */
        private ItemStack held() {
            ItemStack stack = shooter.m_21205_();
            return drawn != null && drawn == stack && IGun.getIGunOrNull(stack) != null ? stack : null;
        }

        @Override
        public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            // Unlike TaCZ, no draw time or fire-rate cooldown ever stops a shot here.
            ItemStack stack = held();
            if (stack == null) return ShootResult.NOT_DRAW;
            IGun gun = IGun.getIGunOrNull(stack);
            GunData data = TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).map(i -> i.getGunData()).orElse(null);
            if (data == null) return ShootResult.NOT_DRAW;
            int ammo = gun.getCurrentAmmoCount(stack);
            if (!gun.hasBulletInBarrel(stack)) return ammo > 0 ? ShootResult.NEED_BOLT : ShootResult.NO_AMMO;
            // Fire the chambered round; a closed-bolt gun chambers the next one itself.
            boolean chamber = !data.isManualBolt() && ammo > 0;
            gun.setBulletInBarrel(stack, chamber);
            if (chamber) gun.setCurrentAmmoCount(stack, ammo - 1);
            // Flat bullet damage; TaCZ also scales it by distance and headshots.
            EntityKineticBullet.fire(shooter, pitch.get(), yaw.get(), RANGE, data.getBulletData().getDamageAmount());
            return ShootResult.SUCCESS;
        }
    }
}
