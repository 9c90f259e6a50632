// The stand-in host start: loads the mod as Forge does (mods.toml, @Mod, subscribers, registries, configs, setup), then makes a world and one player.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.gartelio.stealth.StealthApi;
import com.mojang.authlib.GameProfile;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.init.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class Host {
    /** Mods always present; optional ones are added with --with <modid>. */
    private static final List<String> BASE_MODS = List.of("forge", "minecraft", "apocalypsenow", "tacz");
    private static final List<String> APOCALYPSE_HUMANS = List.of(
            "survivor_1", "survivor_2", "survivor_3", "survivor_4", "survivor_5", "survivor_6", "survivor_7",
            "survivor_8", "survivor_9", "survivor_10", "military_01", "military_02", "military_medic", "soldiers",
            "soldiers_02", "looter_1", "looter_2", "looter_3", "looter_4", "looter_5", "hunter", "cannibal");
    private static final List<String> APOCALYPSE_INFECTED = List.of("walker_1");
    private static final List<String> APOCALYPSE_ITEMS = List.of(
            "alcohol", "army_helmet", "bandage", "black_motorcycle_helmet_helmet", "brazilian_army_boots",
            "broken_military_radio", "broken_radio", "bushcraft_knife", "bvd_assault_vest_chestplate", "canned_food",
            "canned_water", "cheap_survival_knife", "civilian_body_vest_chestplate", "cleanrags", "cloth",
            "construction_boots", "cowboy_hat_helmet", "desertcamo_6b_chestplate", "hunting_helmet", "medicalkit",
            "military_bulletprooft_vest_chestplate", "military_urban_boots", "mo4_mud_camo_helmet", "morphine",
            "officer_beret_chestplate", "officer_helmet", "police_boots", "rusty_boots", "rusty_chestplate",
            "swat_boots", "swat_chestplate", "swat_helmet", "swat_leggings", "un_armor_helmet");

    private static Set<String> modIds;
    private static boolean modsLoaded;
    private static Host running;

    public final MinecraftServer server;
    public final ServerLevel level;
    /** The player; a respawn puts a new one in its place. */
    public ServerPlayer player;
    public final Commands commands = new Commands();

    /** Boots: loads the mod on the first call in this JVM, then makes a fresh server, overworld and operator player. */
    public static synchronized Host boot(String... args) {
        if (running != null) running.stop();
        Set<String> mods = new TreeSet<>(BASE_MODS);
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--with")) mods.add(args[++i]);
        if (modIds == null) modIds = readModIds();
        mods.addAll(modIds);
        ModList.get().setLoaded(mods);
        LoggerFactory.getLogger(Host.class).info("Loading {} mods: {}", mods.size(), String.join(", ", mods));
        if (!modsLoaded) {
            modsLoaded = true;
            loadMods();
        }
        // Gartelio Stealth's own listener, present only when that mod is.
        MinecraftForge.EVENT_BUS.unregister(StealthApi.class);
        if (mods.contains("lazarusstealth")) MinecraftForge.EVENT_BUS.register(StealthApi.class);
        running = new Host();
        return running;
    }

    private Host() {
        server = new MinecraftServer(0L);
        level = server.m_129783_();
        // TaCZ's gun smith table recipes: one per gun and attachment of the pack.
        TimelessAPI.getAllCommonGunIndex().keySet().forEach(id -> server.m_129894_().recipes.put(
                new ResourceLocation("tacz", "gun/" + id.m_135815_()),
                new GunSmithTableRecipe(GunItemBuilder.create().setId(id).build())));
        TimelessAPI.getAllCommonAttachmentIndex().keySet().forEach(id -> {
            ItemStack attachment = new ItemStack(ModItems.ATTACHMENT);
            attachment.m_41784_().m_128359_("AttachmentId", id.toString());
            server.m_129894_().recipes.put(new ResourceLocation("tacz", "attachment/" + id.m_135815_()),
                    new GunSmithTableRecipe(attachment));
        });
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        player = new ServerPlayer(server, level, new GameProfile(
                UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        player.setPermissionLevel(4);
        server.m_6846_().m_11314_().add(player);
        SimpleChannel.localPlayer = () -> player;
        Minecraft.m_91087_().f_91074_ = player;
        level.m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Runs n server ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
    }

    /** The death screen's Respawn button: only a dead player respawns, as a new player (Forge posts Clone). */
    public boolean respawn() {
        if (player.m_6084_()) return false;
        player = server.m_6846_().m_11236_(player, false);
        Minecraft.m_91087_().f_91074_ = player;
        return true;
    }

    /** Stops the server: the player logs out and ServerStoppedEvent is posted. */
    public void stop() {
        if (running != this) return;
        running = null;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        SimpleChannel.localPlayer = () -> null;
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().f_91080_ = null;
        // Only ServerStoppedEvent is posted; Forge posts ServerStoppingEvent before it as well.
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    // Mod loading, once per JVM.

    private static URL modsToml() {
        URL url = Thread.currentThread().getContextClassLoader().getResource("META-INF/mods.toml");
        if (url == null) throw new IllegalStateException("META-INF/mods.toml is not on the classpath");
        return url;
    }

    private static Set<String> readModIds() {
        Set<String> ids = new TreeSet<>();
        try (InputStream in = modsToml().openStream()) {
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = toml.get("mods");
            if (mods != null) for (Config m : mods) ids.add(m.get("modId"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (ids.isEmpty()) throw new IllegalStateException("META-INF/mods.toml names no [[mods]] modId");
        return ids;
    }

    private static void loadMods() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> cls : annotatedClasses()) {
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod != null && modIds.contains(mod.value())) modClasses.put(mod.value(), cls);
            if (cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(cls);
        }
        for (String id : modIds) {
            Class<?> cls = modClasses.get(id);
            if (cls == null) throw new IllegalStateException("No @Mod(\"" + id + "\") class next to META-INF/mods.toml");
            try {
                var constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                // The mod is built with its no-argument constructor and no FMLConstructModEvent
                // follows, which Forge posts on the mod's bus during construction.
                constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct mod " + id, e.getCause() != null ? e.getCause() : e);
            }
            for (Class<?> sub : subscribers) {
                Mod.EventBusSubscriber s = sub.getAnnotation(Mod.EventBusSubscriber.class);
                String owner = s.modid().isEmpty() && modIds.size() == 1 ? id : s.modid();
                if (!owner.equals(id) || !Arrays.asList(s.value()).contains(Dist.CLIENT)) continue;
                (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(sub);
            }
        }
        fillRegistries();
        // RegisterEvent is posted for these four registries only, after their entries are already
        // filled; Forge posts it for every registry.
        for (ForgeRegistry<?> r : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.ENTITY_TYPES,
                ForgeRegistries.SOUND_EVENTS)) modBus.post(new RegisterEvent(r));
        loadConfigs();
        // Only common setup is posted; Forge on a client also posts FMLClientSetupEvent, the
        // inter-mod events and FMLLoadCompleteEvent, so listeners for those never run here.
        modBus.post(new FMLCommonSetupEvent());
    }

    /** Loads each registered config from config/, as at boot (and as Forge does again when a config file is edited). */
    public static void loadConfigs() {
        Config.setInsertionOrderPreserved(true); // as FML sets it: config files keep the spec's order when read back
        // Every registered config, SERVER ones too, is read from config/; Forge reads SERVER
        // configs from the world's serverconfig folder when a server starts.
        for (ModConfig config : ModLoadingContext.get().getConfigs())
            config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
    }

    /** Classes in the folder or jar holding mods.toml whose bytes name the @Mod annotations (as Forge's scan reads them). */
    private static List<Class<?>> annotatedClasses() {
        URL url = modsToml();
        List<String> names = new ArrayList<>();
        byte[] marker = "net/minecraftforge/fml/common/Mod".getBytes(StandardCharsets.UTF_8);
        try {
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            if (contains(in.readAllBytes(), marker)) names.add(e.getName());
                        }
                    }
                }
            } else {
                Path root = Paths.get(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                        if (contains(Files.readAllBytes(p), marker)) names.add(root.relativize(p).toString().replace('\\', '/'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String n : names) {
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("Could not load " + n, e);
            }
        }
        return classes;
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    // Registries: the vanilla entries the mod names, then apocalypsenow's and tacz's.

    private static void fillRegistries() {
        // Only the vanilla entries named in this map are registered, while a real game has every
        // vanilla block, item and entity type; registerFields fails on any holder field left out
        // of it.
        Map<Object, String> vanilla = new IdentityHashMap<>();
        vanilla.put(Items.f_41852_, "air");
        vanilla.put(Items.f_42614_, "writable_book");
        vanilla.put(Items.f_42615_, "written_book");
        vanilla.put(Items.f_151059_, "spyglass");
        vanilla.put(Blocks.f_50016_, "air");
        vanilla.put(Blocks.f_50069_, "stone");
        vanilla.put(Blocks.f_50440_, "grass_block");
        vanilla.put(Blocks.f_50493_, "dirt");
        vanilla.put(Blocks.f_50546_, "coarse_dirt");
        vanilla.put(Blocks.f_49992_, "sand");
        vanilla.put(Blocks.f_49994_, "gravel");
        vanilla.put(Blocks.f_50087_, "chest");
        vanilla.put(Blocks.f_50154_, "oak_door");
        vanilla.put(EntityType.PIG, "pig");
        vanilla.put(EntityType.ZOMBIE, "zombie");
        vanilla.put(EntityType.CREEPER, "creeper");
        vanilla.put(EntityType.ITEM, "item");
        vanilla.put(EntityType.PLAYER, "player");
        registerFields(Blocks.class, Block.class, ForgeRegistries.BLOCKS, vanilla);
        registerFields(Items.class, Item.class, ForgeRegistries.ITEMS, vanilla);
        registerFields(EntityType.class, EntityType.class, ForgeRegistries.ENTITY_TYPES, vanilla);
        // These are plain items: the arrow is no ArrowItem and the cooked beef has no food
        // properties, unlike vanilla.
        for (String id : List.of("arrow", "cooked_beef", "copper_ingot", "iron_ingot"))
            ForgeRegistries.ITEMS.register(new ResourceLocation(id), new Item());
        // Only the red_bed block is registered; vanilla also has a red_bed item.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("red_bed"), new net.minecraft.world.level.block.BedBlock());
        for (Field f : SoundEvents.class.getFields()) {
            Object v = get(f);
            SoundEvent sound = v instanceof Holder<?> h ? (SoundEvent) h.m_203334_() : (SoundEvent) v;
            ForgeRegistries.SOUND_EVENTS.register(sound.m_11660_(), sound);
        }

        for (String id : APOCALYPSE_HUMANS)
            ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("apocalypsenow", id), new EntityType<>(PathfinderMob::new));
        for (String id : APOCALYPSE_INFECTED)
            ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("apocalypsenow", id), new EntityType<>(Zombie::new));
        for (String id : APOCALYPSE_ITEMS)
            ForgeRegistries.ITEMS.register(new ResourceLocation("apocalypsenow", id), apocalypseItem(id));

        ForgeRegistries.ITEMS.register(new ResourceLocation("tacz", "modern_kinetic_gun"), ModItems.MODERN_KINETIC_GUN);
        ForgeRegistries.ITEMS.register(new ResourceLocation("tacz", "attachment"), ModItems.ATTACHMENT);
        ForgeRegistries.ITEMS.register(new ResourceLocation("tacz", "ammo"), ModItems.AMMO);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("tacz", "bullet"), EntityKineticBullet.TYPE);
    }

    /** Armor by its id's suffix; knives and kits stack to 1; the rest are plain stackable items. */
    private static Item apocalypseItem(String id) {
        if (id.endsWith("_helmet")) return new ArmorItem(EquipmentSlot.HEAD, 165);
        if (id.endsWith("_chestplate")) return new ArmorItem(EquipmentSlot.CHEST, 240);
        if (id.endsWith("_leggings")) return new ArmorItem(EquipmentSlot.LEGS, 225);
        if (id.endsWith("_boots")) return new ArmorItem(EquipmentSlot.FEET, 195);
        if (id.endsWith("_knife")) return new Item(1, 250);
        if (id.equals("medicalkit") || id.endsWith("radio")) return new Item(1, 0);
        return new Item();
    }

    /** Registers each public static field of the holder class under its vanilla id; a field without one is an error. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerFields(Class<?> holder, Class<?> type, ForgeRegistry registry, Map<Object, String> ids) {
        for (Field f : holder.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !type.isAssignableFrom(f.getType())) continue;
            Object v = get(f);
            String id = ids.get(v);
            if (id == null) throw new IllegalStateException("Host has no vanilla id for " + holder.getSimpleName() + "." + f.getName());
            if (registry.getKey(v) == null) registry.register(new ResourceLocation(id), v);
        }
    }

    private static Object get(Field f) {
        try {
            return f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
