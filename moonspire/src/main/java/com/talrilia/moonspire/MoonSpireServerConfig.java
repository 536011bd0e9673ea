/*
 * Declares the server-side config spec that holds the blocks players may not right-click inside
 * the Moon Spire tower. A static initializer builds the spec and its one instance together. Each
 * list entry is checked when the file is loaded. The public accessor returns a cleaned-up copy of
 * the stored list.
 */
package com.talrilia.moonspire;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class MoonSpireServerConfig {
    public static final String FILE_NAME = "moonspire-server.toml";

    /**
     * Default entries. A leading '#' marks a block tag instead of a single block id; the validator
     * below strips that '#' before parsing.
     */
    private static final List<String> DEFAULT_TOWER_INTERACTION_BLACKLIST = List.of(
            "#minecraft:flower_pots",
            "minecraft:chest",
            "minecraft:trapped_chest",
            "minecraft:ender_chest",
            "minecraft:barrel",
            "#minecraft:shulker_boxes",
            "minecraft:hopper",
            "minecraft:dispenser",
            "minecraft:dropper",
            "minecraft:furnace",
            "minecraft:blast_furnace",
            "minecraft:smoker",
            "minecraft:brewing_stand",
            "minecraft:crafting_table",
            "minecraft:anvil",
            "minecraft:chipped_anvil",
            "minecraft:damaged_anvil",
            "minecraft:enchanting_table",
            "minecraft:loom",
            "minecraft:cartography_table",
            "minecraft:grindstone",
            "minecraft:stonecutter",
            "minecraft:smithing_table",
            "minecraft:beacon",
            "minecraft:lectern",
            "minecraft:decorated_pot",
            "minecraft:sweet_berry_bush",
            "minecraft:cave_vines",
            "minecraft:cave_vines_plant",
            "minecraft:cake"
    );

    public static final MoonSpireServerConfig INSTANCE;
    public static final ModConfigSpec SPEC;

    static {
        // configure runs the private constructor against a fresh builder and returns both the
        // populated instance and the finished spec, so INSTANCE and SPEC always describe the same
        // set of values.
        Pair<MoonSpireServerConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(MoonSpireServerConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Raw config handle; callers should read it through towerInteractionBlacklist(), which
     * normalizes the entries.
     */
    private final ModConfigSpec.ConfigValue<List<? extends String>> towerInteractionBlacklist;

    private MoonSpireServerConfig(ModConfigSpec.Builder builder) {
        builder.comment("Tower dimension rules. Entries may be block ids such as minecraft:chest or block tags such as #minecraft:flower_pots.")
                .push("tower");
        // An empty list is allowed. The "minecraft:chest" supplier only gives the default for a
        // newly added element. Every element must pass isValidBlockListEntry or the value is
        // rejected.
        towerInteractionBlacklist = builder
                .comment("Blocks that cannot be right-clicked in the Moon Spire tower dimension. Matching entries block both block and item use.")
                .defineListAllowEmpty(
                        "towerInteractionBlacklist",
                        DEFAULT_TOWER_INTERACTION_BLACKLIST,
                        () -> "minecraft:chest",
                        MoonSpireServerConfig::isValidBlockListEntry
                );
        // Closes the "tower" section opened by push; each push needs a matching pop or later
        // definitions nest under the wrong path.
        builder.pop();
    }

    /**
     * Trims each entry, drops blank ones, and removes duplicates, keeping the first occurrence.
     * For example, [" minecraft:chest", "minecraft:chest ", ""] becomes ["minecraft:chest"].
     * Stream.toList returns an unmodifiable list.
     */
    public List<String> towerInteractionBlacklist() {
        return towerInteractionBlacklist.get().stream()
                .map(String::trim)
                .filter(entry -> !entry.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Element validator. It rejects non-strings, blank strings and text that
     * ResourceLocation.parse cannot accept. Surrounding whitespace is tolerated here because the
     * accessor trims it too.
     */
    private static boolean isValidBlockListEntry(Object value) {
        if (!(value instanceof String entry)) {
            return false;
        }
        String normalized = entry.trim();
        if (normalized.isBlank()) {
            return false;
        }
        // Tag entries are prefixed with '#'; the rest must be a valid resource location.
        if (normalized.startsWith("#")) {
            // Only one leading '#' is removed, so "##x" still fails to parse.
            normalized = normalized.substring(1);
        }
        try {
            // parse signals a malformed id by throwing; the result itself is not needed, only
            // whether it threw.
            ResourceLocation.parse(normalized);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
