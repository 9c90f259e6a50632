/*
 * Arms scenario NPCs with tacz guns and makes them fire those guns. When a mob joins a level,
 * arsenal() turns its encounter kind, role or faction into a table name. On the first join roll()
 * draws a gun once and stores the gun name or "none" under KEY, so later joins only re-attach
 * goals. attach() adds FireControlGoal and CombatMoveGoal to armed mobs, and armScenario() does
 * the same on demand without the chance roll. Event handlers empty the guns these NPCs drop, and
 * cancel or scale their tacz bullet damage by side and hostility.
 */
package com.gartelio.npcs;

import com.gartelio.npcs.ai.AiFireState;
import com.gartelio.npcs.ai.CombatMoveGoal;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Gives scenario humans role-appropriate tacz guns and a goal to fire them. */
@Mod.EventBusSubscriber(modid = "lazarusnpcs")
final class NpcGuns {
    /**
     * Persistent-data key for the rolled gun name or "none"; join() never rolls again once the key
     * exists.
     */
    static final String KEY = "GartelioNpcsGun";
    /** Drop chance of the equipped gun. */
    static final float DROP_CHANCE = 0.12F;
    /** Bullets from NPC guns hit players at half damage. */
    static final float PLAYER_DAMAGE = 0.5F;

    /**
     * chance is the probability of arming at first join, spread scales aim noise in
     * FireControlGoal, and guns maps a tacz gun path to an integer pick weight.
     */
    record Arsenal(float chance, float spread, Map<String, Integer> guns) {
    }

    /**
     * Weights are relative within each table: for medic, pick() chooses m9a4 for 3 of every 5
     * slots and glock_17 for 2.
     */
    static final Map<String, Arsenal> ARSENALS = Map.of(
            "military", new Arsenal(0.25F, 1.5F, Map.of(
                    "m4a1", 4, "m16a4", 3, "hk_mp5a5", 2, "scar_l", 1, "m9a4", 2, "m870", 1)),
            "medic", new Arsenal(0.12F, 2.0F, Map.of("m9a4", 3, "glock_17", 2)),
            "soldier", new Arsenal(0.20F, 2.5F, Map.of(
                    "ak47", 4, "type_81", 2, "sks_tactical", 2, "m1911", 2, "uzi", 2, "rpk", 1)),
            "looter", new Arsenal(0.10F, 4.0F, Map.of(
                    "glock_17", 3, "m1911", 2, "db_short", 3, "cz75", 1, "uzi", 1, "taurus943", 1)),
            "hunter", new Arsenal(0.30F, 1.0F, Map.of(
                    "m700", 3, "kar98", 2, "springfield1873", 2, "db_long", 2, "m870", 1)),
            "haven", new Arsenal(0.06F, 3.5F, Map.of("glock_17", 3, "m1911", 2, "db_short", 1)),
            "rovers", new Arsenal(0.10F, 3.0F, Map.of(
                    "m870", 2, "db_long", 2, "taurus943", 1, "rhino357", 1, "sks_tactical", 1)),
            "wardens", new Arsenal(0.14F, 2.5F, Map.of(
                    "m1014", 2, "hk_mp5a5", 2, "ump45", 1, "p320", 2, "m700", 1)),
            "independent", new Arsenal(0.06F, 3.5F, Map.of(
                    "glock_17", 2, "db_short", 1, "m1911", 1)));

    private NpcGuns() {
    }

    /** Arsenal table an NPC rolls from, null when it has none. */
    static String arsenal(LivingEntity npc) {
        // Encounter kind comes before identity: looter and soldier use their own tables, and any
        // other non-null kind gives no table even when a role is set.
        String kind = HumanEncounters.kind(npc);
        if ("looter".equals(kind) || "soldier".equals(kind)) return kind;
        if (kind != null) return null;
        String role = NpcIdentity.role(npc);
        if (role == null) return null;
        // The military, medic and hunter roles have their own tables; every other role uses the
        // NPC's faction name as the table key.
        return switch (role) {
            case "military", "medic", "hunter" -> role;
            default -> NpcIdentity.faction(npc);
        };
    }

    /** Weighted, deterministic gun pick: the roll maps across each gun's weight share. */
    static String pick(Map<String, Integer> guns, int roll) {
        // The weights must sum to a positive total; an empty map gives zero, and floorMod then
        // throws ArithmeticException.
        int total = guns.values().stream().mapToInt(Integer::intValue).sum();
        // floorMod keeps slot in [0, total) even for a negative roll.
        int slot = Math.floorMod(roll, total);
        // TreeMap walks keys alphabetically, so a roll maps to the same gun whatever order Map.of
        // iterates in. Medic example: total 5, roll 7 gives slot 2; glock_17 (2) takes it to 0,
        // which is not below zero, then m9a4 (3) takes it to -3, so m9a4 is returned.
        for (Map.Entry<String, Integer> e : new TreeMap<>(guns).entrySet()) {
            slot -= e.getValue();
            if (slot < 0) return e.getKey();
        }
        // Reached only when the weights fail to cover slot, which positive weights always do.
        throw new IllegalStateException();
    }

    static boolean armed(LivingEntity npc) {
        return IGun.getIGunOrNull(npc.m_21205_()) != null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Runs on every join of the mob, so the KEY check limits the chance roll to one per NPC,
        // and a stored "none" keeps the NPC unarmed on later joins.
        String arsenalName = arsenal(mob);
        if (arsenalName == null) return;

        if (!mob.getPersistentData().m_128441_(KEY)) roll(mob, ARSENALS.get(arsenalName));
        // Runs even after a "none" roll; attach() returns early for an unarmed mob and re-adds the
        // goals to an armed one on each join.
        attach(mob, ARSENALS.get(arsenalName).spread());
    }

    static void attach(Mob mob, float spread) {
        if (!armed(mob)) return;
        // The check for an existing FireControlGoal lets join() and armScenario() both call
        // attach() without adding the goals twice.
        if (mob.f_21345_.m_148105_().stream().anyMatch(
                w -> w.m_26015_() instanceof FireControlGoal)) {
            return;
        }
        // Priority -1 sorts ahead of goals with non-negative priorities; the goal claims only the
        // LOOK flag.
        mob.f_21345_.m_25352_(-1, new FireControlGoal(mob, spread));
        CombatMoveGoal.attach(mob);
        AttributeInstance range = mob.m_21051_(Attributes.f_22277_);
        // Raised to 24 only when lower, so a larger value set elsewhere is kept.
        if (range != null && range.m_22115_() < 24.0D) range.m_22100_(24.0D);
    }

    static void roll(Mob mob, Arsenal arsenal) {
        RandomSource random = mob.m_217043_();
        // The first draw is compared with chance; the second, with argument 1 << 16, is reduced
        // modulo the weight total by pick().
        String gun = random.m_188501_() < arsenal.chance()
                ? pick(arsenal.guns(), random.m_188503_(1 << 16)) : "none";
        // Stored before equipping so the roll is not repeated; equip() overwrites it with "none"
        // when the gun is not loaded.
        mob.getPersistentData().m_128359_(KEY, gun);
        if ("none".equals(gun)) return;
        equip(mob, gun);
    }

    /**
     * Arms the NPC from its arsenal on demand; false means it has no arsenal or the gun
     * could not be equipped.
     */
    static boolean armScenario(Mob mob) {
        // Returns true for any mob already holding a gun, even one with no table, and then
        // attaches nothing.
        if (armed(mob)) return true;
        String arsenalName = arsenal(mob);
        Arsenal arsenal = arsenalName == null ? null : ARSENALS.get(arsenalName);
        if (arsenal == null) return false;
        // No chance roll here, so a mob with a table is given a gun even if "none" was stored
        // earlier.
        String gun = pick(arsenal.guns(), mob.m_217043_().m_188503_(1 << 16));
        if (!equip(mob, gun)) return false;
        // Written only after a successful equip; after a failure the "none" stored by equip()
        // remains.
        mob.getPersistentData().m_128359_(KEY, gun);
        attach(mob, arsenal.spread());
        return true;
    }

    private static boolean equip(Mob mob, String gun) {
        // The table name becomes the path under the tacz namespace, e.g. "m4a1" gives tacz:m4a1.
        ResourceLocation id = new ResourceLocation("tacz", gun);
        Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(id);
        if (index.isEmpty()) {
            // Missing gun packs must never crash a spawn; the NPC stays unarmed instead.
            GartelioNpcs.LOGGER.warn("NPC arsenal gun {} is not in the loaded gun packs; NPC stays unarmed", id);
            mob.getPersistentData().m_128359_(KEY, "none");
            return false;
        }
        ItemStack stack = GunItemBuilder.create()
                .setId(id).setAmmoCount(magazine(index.get())).setAmmoInBarrel(true).build();
        mob.m_8061_(EquipmentSlot.MAINHAND, stack);
        // A 0.12 drop chance for the main-hand gun; drops() then empties whatever gun drops.
        mob.m_21409_(EquipmentSlot.MAINHAND, DROP_CHANCE);
        return true;
    }

    /** One full magazine, read from the gun's pack data. */
    private static int magazine(CommonGunIndex index) {
        // Clamped so a pack reporting zero or negative ammo still gives one round.
        return Math.max(1, index.getGunData().getAmmoAmount());
    }

    /** Maximum engagement distance for the gun in hand, from its type. */
    static double range(ItemStack gun) {
        IGun iGun = IGun.getIGunOrNull(gun);
        // A stack that is not a gun, or whose index is missing, gets the empty type and so the
        // 16-block default, like any type not listed.
        String type = iGun == null ? "" : TimelessAPI.getCommonGunIndex(iGun.getGunId(gun))
                .map(i -> i.getType()).orElse("");
        return switch (type) {
            case "sniper", "mg" -> 28.0D;
            case "rifle" -> 28.0D;
            case "smg" -> 20.0D;
            default -> 16.0D;
        };
    }

    /** Guns dropped by arsenal NPCs come out empty. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void drops(LivingDropsEvent event) {
        // Tests the dying entity's table, not what it rolled, so every tacz gun among its drops is
        // emptied; LOW priority lets higher-priority handlers change the drop list first.
        if (arsenal(event.getEntity()) == null) return;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.m_32055_();
            IGun gun = IGun.getIGunOrNull(stack);
            if (gun == null) continue;
            gun.setCurrentAmmoCount(stack, 0);
            gun.setBulletInBarrel(stack, false);
        }
    }

    /**
     * tacz bullets fired by arsenal NPCs: allies take no damage, players take reduced damage
     * or none when the shooter is not hostile to them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void bulletHit(LivingHurtEvent event) {
        Entity direct = event.getSource().m_7640_();
        // Hits where the direct entity is the shooter itself, such as melee, are ignored; only
        // projectiles from a Mob go on.
        if (direct == null || !(event.getSource().m_7639_() instanceof Mob shooter) || direct == shooter) return;
        // Only tacz projectiles count as gun fire.
        ResourceLocation shot = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
        // The projectile's registry namespace marks it as tacz fire; projectiles from any other
        // namespace keep their damage.
        if (shot == null || !"tacz".equals(shot.m_135827_())) return;
        if (arsenal(shooter) == null) return;
        LivingEntity victim = event.getEntity();
        // Same-side hits are cancelled outright, whether the victim is a player or not.
        if (sameSide(shooter, victim)) {
            event.setCanceled(true);
            return;
        }
        if (victim instanceof ServerPlayer) {
            // Role NPCs other than hunters don't hurt players they aren't hostile to.
            if (NpcIdentity.role(shooter) != null && !"hunter".equals(NpcIdentity.role(shooter))
                    && !NpcHostility.hostileTo(shooter, (ServerPlayer) victim)) {
                event.setCanceled(true);
                return;
            }
            // Hunters and NPCs without a role reach here with no hostility check; a 10-point hit
            // becomes 5.
            event.setAmount(event.getAmount() * PLAYER_DAMAGE);
        }
    }

    static boolean sameSide(LivingEntity shooter, LivingEntity victim) {
        String kind = HumanEncounters.kind(shooter);
        // An encounter shooter sides only with victims of the same kind, never with role NPCs that
        // have no kind.
        if (kind != null) return kind.equals(HumanEncounters.kind(victim));
        String role = NpcIdentity.role(shooter);
        String theirRole = NpcIdentity.role(victim);
        // A victim without a role is never on the shooter's side, so its hits are not cancelled
        // here.
        if (role == null || theirRole == null) return false;
        // Hunters only side with other hunters.
        if ("hunter".equals(role)) return "hunter".equals(theirRole);
        return NpcIdentity.faction(shooter).equals(NpcIdentity.faction(victim));
    }

    /** Aims and fires the held tacz gun at the mob's target in bursts. */
    static final class FireControlGoal extends Goal {
        private final Mob mob;
        private final float spread;
        /**
         * Shots left in the current burst; 0 means the next successful shot starts a new burst.
         */
        private int burst;
        /**
         * Ticks to wait before shooting; m_8037_ counts it down and may take it below zero.
         */
        private int pause;
        /**
         * Consecutive m_8045_ calls in which the m_148306_ check on the target failed; it is reset
         * to 0 when the check passes.
         */
        private int seen;

        FireControlGoal(Mob mob, float spread) {
            this.mob = mob;
            this.spread = spread;
            // Only LOOK is claimed, so goals needing other flags, such as the one CombatMoveGoal
            // adds, can run alongside.
            m_7021_(EnumSet.of(Flag.LOOK));
        }

        private boolean ready() {
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_() || !armed(mob)) return false;
            // A surrendered NPC holds fire.
            if (HumanSurrender.surrendered(mob)) return false;
            double distance = mob.m_20270_(target);
            // The range depends on the gun type: at 18 blocks an smg (20) may fire but a
            // default-type gun (16) may not, and targets within 1.5 blocks are never shot.
            return distance > 1.5 && distance <= range(mob.m_21205_());
        }

        @Override
        public boolean m_8036_() {
            // Starting needs the m_148306_ check to pass; continuing tolerates up to 39
            // consecutive failures.
            return ready() && mob.m_21574_().m_148306_(mob.m_5448_());
        }

        @Override
        public boolean m_8045_() {
            if (!ready()) return false;
            seen = mob.m_21574_().m_148306_(mob.m_5448_()) ? 0 : seen + 1;
            return seen < 40;
        }

        @Override
        public void m_8056_() {
            seen = 0;
            pause = 10 + mob.m_217043_().m_188503_(10);
            burst = 0;
            IGunOperator operator = IGunOperator.fromLivingEntity(mob);
            // The held gun is drawn and aimed before any shot; a NOT_DRAW result later draws it
            // again.
            operator.draw(mob::m_21205_);
            operator.aim(true);
        }

        @Override
        public void m_8041_() {
            // Aim is dropped whenever the goal stops, so the NPC does not stay aimed between
            // engagements.
            IGunOperator.fromLivingEntity(mob).aim(false);
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = mob.m_5448_();
            if (target == null) return;
            mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
            // While seen > 0, pause keeps falling below zero, so firing resumes on the first tick
            // the target passes the check again.
            if (pause > 0 || seen > 0) {
                pause--;
                return;
            }
            IGunOperator operator = IGunOperator.fromLivingEntity(mob);
            ItemStack stack = mob.m_21205_();
            Vec3 muzzle = mob.m_146892_();
            // The aim point sits 0.35 blocks below the target position that m_146892_ gives, the
            // same method used for the muzzle.
            Vec3 center = target.m_146892_().m_82492_(0, 0.35, 0);
            // Lead the target's horizontal movement by the bullet's flight time.
            float noise = spread * 0.5F * (1.0F + mob.m_20270_(target) / 40.0F)
                    * (mob.m_20184_().m_165925_() > 0.0025D ? 1.3F : 1.0F);
            // The lead is the target's horizontal velocity times distance over bullet speed, e.g.
            // 20 blocks at 4 blocks per tick leads by 5 ticks of movement.
            center = center.m_82549_(target.m_20184_().m_82542_(1, 0, 1).m_82490_(
                    mob.m_20270_(target) / bulletSpeed(stack)));
            Vec3 delta = center.m_82546_(muzzle);
            // Yaw and pitch are turned from radians into degrees, and each gets its own random
            // term scaled by noise.
            float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F
                    + (float) mob.m_217043_().m_188583_() * noise;
            float pitch = (float) -(Mth.m_14136_(delta.f_82480_,
                    Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_))
                    * (180.0F / (float) Math.PI)) + (float) mob.m_217043_().m_188583_() * noise;

            ShootResult result = operator.shoot(() -> pitch, () -> yaw);
            switch (result) {
                case SUCCESS -> {
                    // The burst length is set on the first success: 3 plus a draw with argument 3
                    // for automatic guns, otherwise 1 plus a draw with argument 2. With 4, the
                    // decrement leaves 3, so four successes end the burst.
                    if (burst <= 0) {
                        burst = automatic(stack) ? 3 + mob.m_217043_().m_188503_(3)
                                : 1 + mob.m_217043_().m_188503_(2);
                    }
                    if (--burst <= 0) {
                        // The end of a burst brings a longer pause, 20 plus a draw with argument
                        // 25, and is reported to AiFireState.
                        pause = 20 + mob.m_217043_().m_188503_(25);
                        AiFireState.burst(mob);
                    }
                }
                case NO_AMMO -> reload(stack);
                case NOT_DRAW -> operator.draw(mob::m_21205_);
                case NEED_BOLT -> operator.bolt();
                // Any other result does nothing; the shot is tried again on the next tick.
                default -> {
                }
            }
        }

        /** Bullet speed in blocks per tick, at least 2. */
        private static double bulletSpeed(ItemStack stack) {
            IGun gun = IGun.getIGunOrNull(stack);
            float perSecond = gun == null ? 0.0F : TimelessAPI.getCommonGunIndex(gun.getGunId(stack))
                    .map(i -> i.getGunData().getBulletData().getSpeed()).orElse(0.0F);
            // tacz speed is per second, so dividing by 20 gives blocks per tick, e.g. 300 gives
            // 15; the floor of 2 keeps the lead division away from zero when data is missing.
            return Math.max(2.0, perSecond / 20.0);
        }

        private boolean automatic(ItemStack stack) {
            IGun gun = IGun.getIGunOrNull(stack);
            // Only AUTO mode counts as automatic, which gives the longer bursts.
            return gun != null && gun.getFireMode(stack) == FireMode.AUTO;
        }

        private void reload(ItemStack stack) {
            // Mobs get a direct top-up followed by a pause.
            IGun gun = IGun.getIGunOrNull(stack);
            if (gun == null) return;
            // The magazine is refilled at once when the gun index exists, but the barrel round is
            // set either way.
            TimelessAPI.getCommonGunIndex(gun.getGunId(stack))
                    .ifPresent(i -> gun.setCurrentAmmoCount(stack, NpcGuns.magazine(i)));
            gun.setBulletInBarrel(stack, true);
            pause = 50;
            // AiFireState gets the level time value plus the 50-tick pause as the end of the
            // reload.
            AiFireState.reload(mob, mob.m_9236_().m_46467_() + pause);
        }
    }
}
