// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: typed values read from a TOML file with night-config.
// Loading corrects the file as NeoForge does: a missing or mistyped value takes its default, and list
// elements the validator rejects are dropped; a corrected file is written back with its comments.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final List<Pair<List<String>, String>> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, List<Pair<List<String>, String>> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = List.copyOf(sectionComments);
    }

    @Override
    public void load(Path file) {
        try {
            CommentedConfig config = TomlFormat.newConfig();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    new TomlParser().parse(reader, config, com.electronwill.nightconfig.core.io.ParsingMode.REPLACE);
                }
            }
            boolean corrected = false;
            for (ConfigValue<?> value : values) {
                corrected |= value.load(config);
            }
            if (corrected) {
                sectionComments.forEach(comment -> setSectionComment(config, comment.getLeft(), comment.getRight()));
                Files.createDirectories(file.toAbsolutePath().getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    new TomlWriter().write(config, writer);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void setSectionComment(CommentedConfig config, List<String> path, String comment) {
        if (config.contains(path)) {
            config.setComment(path, comment);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private final String comment;
        private T value;
        private boolean loaded;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator, String comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.comment = comment;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /** Reads this value from the config, correcting it there; true if the config changed. */
        boolean load(CommentedConfig config) {
            Object raw = config.get(path);
            Object corrected = correct(raw);
            boolean changed = raw == null || !raw.equals(corrected);
            if (changed) {
                if (raw != null) {
                    LOGGER.warn("Config value {} was {}, corrected to {}", String.join(".", path), raw, corrected);
                }
                config.set(path, corrected);
            }
            if (comment != null) {
                config.setComment(path, comment);
            }
            value = cast(corrected);
            loaded = true;
            return changed;
        }

        Object correct(Object raw) {
            return raw != null && validator.test(raw) ? raw : defaultValue;
        }

        @SuppressWarnings("unchecked")
        private T cast(Object raw) {
            return (T) raw;
        }
    }

    private static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;

        ListValue(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator, String comment) {
            super(path, defaultValue, raw -> raw instanceof List<?>, comment);
            this.elementValidator = elementValidator;
        }

        @Override
        Object correct(Object raw) {
            if (!(raw instanceof List<?> list)) {
                return getDefault();
            }
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (elementValidator.test(element)) {
                    kept.add(element);
                }
            }
            return kept;
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<Pair<List<String>, String>> sectionComments = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            currentPath.add(section);
            if (pendingComment != null) {
                sectionComments.add(Pair.of(List.copyOf(currentPath), pendingComment));
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop the root of the config");
            }
            currentPath.removeLast();
            return this;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(List.of(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            pendingComment = null;
            return value;
        }

        /**
         * The newElementSupplier argument is ignored in this stub, whereas NeoForge keeps it so
         * its config screen can add new list entries.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<>(path(name), defaultValue, elementValidator, pendingComment));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config has unpopped sections: " + currentPath);
            }
            return new ModConfigSpec(values, sectionComments);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T instance = consumer.apply(this);
            return Pair.of(instance, build());
        }
    }
}
