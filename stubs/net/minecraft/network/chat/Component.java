// Stand-in for Minecraft's Component: only what the mod calls. Translatable text resolves through the en_us.json files on the classpath.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.Map;

public interface Component {
    Style m_7383_();
    List<Component> m_7360_();
    /** The text of this component alone, without its siblings. */
    String contentsText();
    MutableComponent m_6881_();

    default String getString() {
        StringBuilder b = new StringBuilder(contentsText());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    static MutableComponent m_237119_() { return MutableComponent.literalOf(""); }
    static MutableComponent m_237113_(String text) { return MutableComponent.literalOf(text); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237115_(String key) { return MutableComponent.translatableOf(key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatableOf(key, args); }

    /** Reads and writes text components as JSON, as Minecraft's Component.Serializer does. */
    class Serializer {
        private static final Map<String, Integer> NAMED = Map.ofEntries(Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA),
                Map.entry("dark_green", 0x00AA00), Map.entry("dark_aqua", 0x00AAAA), Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
                Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555), Map.entry("blue", 0x5555FF),
                Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF), Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF),
                Map.entry("yellow", 0xFFFF55), Map.entry("white", 0xFFFFFF));

        public static String m_130703_(Component component) { return toJson(component).toString(); }

        public static MutableComponent m_130701_(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJson(element);
        }

        private static JsonElement toJson(Component c) {
            JsonObject o = new JsonObject();
            Style s = c.m_7383_();
            if (s.color() != null) {
                String name = NAMED.entrySet().stream().filter(e -> e.getValue().equals(s.color())).map(Map.Entry::getKey).findFirst().orElse(null);
                o.addProperty("color", name != null ? name : String.format("#%06X", s.color()));
            }
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.m_131182_() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.m_131182_().m_130622_().getName());
                click.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", click);
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.m_7360_()) extra.add(toJson(sibling));
                o.add("extra", extra);
            }
            MutableComponent m = (MutableComponent) c;
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                if (m.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : m.args) with.add(arg instanceof Component a ? toJson(a) : new JsonPrimitive(String.valueOf(arg)));
                    o.add("with", with);
                }
            }
            return o;
        }

        private static MutableComponent fromJson(JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = fromJson(part);
                    if (out == null) out = c; else out.m_7220_(c);
                }
                if (out == null) throw new JsonParseException("An empty list holds no text");
                return out;
            }
            if (!e.isJsonObject()) throw new JsonParseException("Not text in a form this reads: " + e);
            JsonObject o = e.getAsJsonObject();
            MutableComponent out;
            // Only text and translate are read here; Minecraft also reads score, selector, keybind
            // and nbt components, which this stub rejects with a JsonParseException.
            if (o.has("text")) out = Component.m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = fromJson(with.get(i));
                        args[i] = arg.key == null && arg.m_7383_().m_131179_() && arg.m_7360_().isEmpty() ? arg.text : arg;
                    }
                }
                out = Component.m_237110_(o.get("translate").getAsString(), args);
            } else throw new JsonParseException("Not text in a form this reads: " + e);
            Style style = Style.f_131099_;
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                Integer rgb = color.startsWith("#") ? Integer.valueOf(Integer.parseInt(color.substring(1), 16)) : NAMED.get(color);
                if (rgb == null) throw new JsonParseException("Unknown color " + color);
                style = style.m_178520_(rgb);
            }
            if (o.has("bold")) style = style.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) style = style.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.getByName(click.get("action").getAsString());
                if (action != null && click.has("value")) style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
            }
            out.m_6270_(style);
            if (o.has("extra")) {
                JsonArray extra = o.getAsJsonArray("extra");
                if (extra.isEmpty()) throw new JsonParseException("An empty list holds no text");
                for (JsonElement part : extra) out.m_7220_(fromJson(part));
            }
            return out;
        }
    }
}
