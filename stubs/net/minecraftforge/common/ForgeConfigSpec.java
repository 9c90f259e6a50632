// Stand-in for Forge's ForgeConfigSpec: typed values with defaults, comments and ranges, backed by a night-config TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    /**
     * Loads the file: written with defaults and comments when absent; when present, each value of the
     * wrong type is reset to its default and each out-of-range value is clamped into range, then saved.
     */
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        boolean existed = Files.exists(file);
        // The file is read once here; Forge's config handling also watches it and reloads edits
        // while the game runs.
        CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        if (existed) cfg.load();
        boolean dirty = !existed;
        // Only the spec's own keys are checked, so keys it does not define stay in the file,
        // whereas Forge's correction removes them.
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            Object fixed = v.correct.apply(raw);
            if (raw == null || !raw.equals(fixed)) {
                cfg.set(v.path, fixed);
                dirty = true;
            }
            if (v.comment != null && !v.comment.equals(cfg.getComment(v.path))) {
                cfg.setComment(v.path, v.comment);
                dirty = true;
            }
        }
        if (dirty) cfg.save();
        config = cfg;
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            section.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(), name, def, null, v -> v instanceof Boolean ? v : def);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(), name, def, "Range: " + min + " ~ " + max, v -> {
                if (!(v instanceof Integer || v instanceof Long)) return def;
                long n = ((Number) v).longValue();
                return (int) Math.max(min, Math.min(max, n));
            });
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(), name, def, "Range: " + min + " ~ " + max, v -> {
                if (!(v instanceof Number n) || Double.isNaN(n.doubleValue())) return def;
                return Math.max(min, Math.min(max, n.doubleValue()));
            });
        }

        private <V extends ConfigValue<?>> V add(V value, String name, Object def, String range,
                                                 Function<Object, Object> correct) {
            List<String> path = new ArrayList<>(section);
            path.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(path);
            value.correct = correct;
            String text = comment == null ? range : range == null ? comment : comment + "\n" + range;
            value.comment = text == null ? null : " " + text.replace("\n", "\n ");
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        ForgeConfigSpec spec;
        List<String> path;
        String comment;
        Function<Object, Object> correct;

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || spec.config == null)
                throw new IllegalStateException("The config value " + path + " was read before its file was loaded");
            return (T) spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class DoubleValue extends ConfigValue<Double> {
    }
}
