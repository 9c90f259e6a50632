// The stand-in host's console: boots the host, then runs typed lines as the player, the world and the client.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class Console {
    private static final String USAGE = "Lines: /<command> | tick [n] | list | nbt <id> | inv | use <id> | useitem | hit <id> [damage] | respawn"
            + " | sneak on|off | give <item> [count] [snbt] | hold <item> [count] [snbt] | tag <name> | tp <x> <y> <z> | time <daytime>"
            + " | block <x> <y> <z> <block> [snbt] | inventory | screen | press <n> | close | trade <n> | tab <partial command> | quit";

    private final Host host;

    public Console(Host host) { this.host = host; }

    /** Boots the host (args: --with <modid>), then runs standard-input lines until quit or end of input. */
    public static void main(String[] args) throws IOException {
        Console console = new Console(Host.boot(args));
        System.out.println("Ready. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) if (!console.run(line)) return;
        console.host.stop();
    }

    /** Runs one line; false once it was quit (the server is stopped). */
    public boolean run(String line) {
        String typed = line.stripLeading(); // tab keeps the trailing space: it asks for the next argument
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        var menu = host.player.f_36095_;
        try {
            if (line.startsWith("/")) host.commands.m_230957_(source(), line);
            else if (line.startsWith("tab ")) tab(typed.substring(4));
            else return verb(line.split("\\s+", 6), line);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            System.out.println("Usage: " + USAGE);
        } catch (IllegalArgumentException | com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("[error] " + e);
            e.printStackTrace();
        } finally {
            // A menu the server opened shows as its own container screen, replacing the client's screen.
            if (host.player.f_36095_ != menu && host.player.f_36095_ != host.player.inventoryMenu) Minecraft.m_91087_().m_91152_(null);
        }
        return true;
    }

    private boolean verb(String[] a, String line) throws Exception {
        ServerPlayer player = host.player;
        Minecraft mc = Minecraft.m_91087_();
        switch (a[0]) {
            case "quit" -> { host.stop(); return false; }
            case "tick" -> host.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "list" -> { for (Entity e : List.copyOf(host.level.entities)) System.out.println(describe(e)); }
            case "nbt" -> System.out.println(entity(a[1]).getPersistentData());
            case "inv" -> {
                Inventory inv = player.m_150109_();
                for (int slot = 0; slot < inv.m_6643_(); slot++) {
                    ItemStack s = inv.m_8020_(slot);
                    if (!s.m_41619_()) System.out.println(slot + (slot == inv.selected ? "*" : "") + ": " + stack(s));
                }
            }
            case "use" -> {
                Entity target = entity(a[1]);
                PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
                // Only EntityInteract is posted, then the target's own interact runs; vanilla
                // Player.interactOn also falls back to the held item's interactLivingEntity when
                // the target does not act, which never happens here.
                if (!MinecraftForge.EVENT_BUS.post(event)) target.m_6096_(player, InteractionHand.MAIN_HAND);
            }
            case "useitem" -> {
                // The held item is used directly, with no spectator or item-cooldown check, unlike
                // vanilla's ServerPlayerGameMode.useItem, which returns PASS while the item's
                // cooldown runs.
                if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) break;
                ItemStack held = player.m_21205_();
                InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(host.level, player, InteractionHand.MAIN_HAND);
                if (result.m_19095_() != held) player.m_150109_().items.set(player.m_150109_().selected, result.m_19095_());
            }
            case "hit" -> {
                float damage = a.length > 2 ? Float.parseFloat(a[2]) : (float) player.getAttributeValue(Attributes.f_22281_);
                // Damage goes straight to hurt: unlike vanilla Player.attack, no AttackEntityEvent
                // is posted and there is no attack-strength scaling, critical hit, enchantment
                // bonus or knockback.
                entity(a[1]).m_6469_(player.damageSources().playerAttack(player), damage);
            }
            case "respawn" -> { if (!host.respawn()) System.out.println("The player is alive"); }
            case "sneak" -> player.m_20260_(a[1].equals("on"));
            case "give" -> { ItemStack s = stack(a); if (s != null) player.m_150109_().m_150079_(s); }
            case "hold" -> { ItemStack s = stack(a); if (s != null) player.m_150109_().items.set(player.m_150109_().selected, s); }
            case "tag" -> player.m_19880_().add(a[1]);
            case "tp" -> player.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            case "time" -> host.level.m_8615_(Long.parseLong(a[1]));
            case "block" -> {
                ResourceLocation id = new ResourceLocation(a[4]);
                if (!ForgeRegistries.BLOCKS.containsKey(id)) { System.out.println("Unknown block " + id); break; }
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                host.level.m_7731_(pos, block.m_49966_(), 3);
                BlockEntity be = host.level.m_7702_(pos);
                if (a.length > 5 && be != null) be.m_142466_(TagParser.m_129359_(line.substring(line.indexOf('{'))));
            }
            case "inventory" -> mc.m_91152_(new InventoryScreen(player));
            case "screen" -> screen(mc.f_91080_, player);
            case "press" -> {
                List<Button> buttons = buttons(mc.f_91080_);
                Button button = buttons.get(Integer.parseInt(a[1]) - 1);
                if (button.f_93623_) button.m_5691_(); else System.out.println("Button " + a[1] + " is not active");
            }
            case "close" -> {
                if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
                if (player.f_36095_ != player.inventoryMenu) player.m_6915_();
            }
            case "trade" -> {
                if (!(player.f_36095_ instanceof MerchantMenu menu)) { System.out.println("No trade menu is open"); break; }
                int n = Integer.parseInt(a[1]) - 1;
                if (n < 0 || n >= menu.getOffers().size()) { System.out.println("No offer " + a[1]); break; }
                menu.setSelectionHint(n);
                menu.tryMoveItems(n);
                ItemStack got = menu.m_7648_(player, 2);
                System.out.println(got.m_41619_() ? "Trade " + a[1] + " not taken" : "Took " + stack(got));
            }
            default -> System.out.println("Unknown line. " + USAGE);
        }
        return true;
    }

    /** What the client shows on Tab: the suggestions for the argument being typed at the end of a partial command. */
    private void tab(String partial) throws Exception {
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> list = host.commands.m_82094_().getCompletionSuggestions(input, source()).get().getList();
        System.out.println(list.isEmpty() ? "No suggestions" : String.join(" ", list));
    }

    /** The player's command source, at its permission level. */
    private CommandSourceStack source() {
        ServerPlayer player = host.player;
        int permission = 0;
        while (permission < 4 && player.m_20310_(permission + 1)) permission++;
        return new CommandSourceStack(player, player.m_20182_(), host.level, permission, host.server);
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id);
        for (Entity e : host.level.entities) if (e.m_19879_() == n) return e;
        throw new IllegalArgumentException("No entity " + id);
    }

    private static String describe(Entity e) {
        StringBuilder b = new StringBuilder(String.format(Locale.ROOT, "%d %s \"%s\" at %.1f %.1f %.1f",
                e.m_19879_(), ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()), e.m_7755_().getString(), e.m_20185_(), e.m_20186_(), e.m_20189_()));
        if (e instanceof LivingEntity l) b.append(String.format(Locale.ROOT, " health %.1f/%.1f", l.m_21223_(), l.m_21233_()));
        if (e instanceof Mob m && m.m_5448_() != null) b.append(" target ").append(m.m_5448_().m_19879_());
        return b.toString();
    }

    /** give/hold arguments: <item> [count] [snbt]; null (and a message) for an unknown item. */
    private static ItemStack stack(String[] a) throws Exception {
        ResourceLocation id = new ResourceLocation(a[1]);
        if (!ForgeRegistries.ITEMS.containsKey(id)) { System.out.println("Unknown item " + id); return null; }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
        if (a.length > 3) stack.m_41751_(TagParser.m_129359_(String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length))));
        return stack;
    }

    private static String stack(ItemStack s) {
        return s.m_41613_() + " " + s.m_41720_() + (s.m_41782_() ? " " + s.m_41783_() : "");
    }

    private static List<Button> buttons(Screen screen) {
        if (screen == null) throw new IllegalArgumentException("No screen is open");
        return screen.m_6702_().stream().filter(w -> w instanceof Button).map(w -> (Button) w).toList();
    }

    /** Prints the open screen (title, drawn text, numbered buttons) and the open merchant menu (title, numbered offers). */
    private static void screen(Screen screen, ServerPlayer player) {
        if (screen != null) {
            System.out.println("[screen] " + screen.m_96636_().getString());
            GuiGraphics g = new GuiGraphics();
            screen.m_88315_(g, 0, 0, 0);
            // Only the Post render event is posted; Forge also posts ScreenEvent.Render.Pre before
            // the screen draws, so a Pre listener never runs here.
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g));
            for (String text : g.texts()) System.out.println("  " + text);
            int n = 0;
            for (GuiEventListener w : screen.m_6702_())
                if (w instanceof Button button)
                    System.out.println("  [" + ++n + "] " + button.m_6035_().getString() + (button.f_93623_ ? "" : " (inactive)")
                            + (button.m_278622_() == null ? "" : " (tooltip: " + button.m_278622_().message().getString() + ")"));
        }
        if (player.f_36095_ != player.inventoryMenu) {
            Component title = player.menuTitle();
            System.out.println((player.f_36095_ instanceof MerchantMenu ? "[trade] " : "[menu] ") + (title == null ? "" : title.getString()));
            MerchantOffers offers = player.f_36095_ instanceof MerchantMenu menu ? menu.getOffers() : new MerchantOffers();
            for (int i = 0; i < offers.size(); i++) {
                MerchantOffer o = offers.get(i);
                System.out.println("  " + (i + 1) + ": " + stack(o.m_45358_()) + (o.m_45364_().m_41619_() ? "" : " + " + stack(o.m_45364_()))
                        + " -> " + stack(o.m_45368_()) + (o.isOutOfStock() ? " (out of stock)" : ""));
            }
        }
        if (screen == null && player.f_36095_ == player.inventoryMenu) System.out.println("No screen is open");
    }
}
