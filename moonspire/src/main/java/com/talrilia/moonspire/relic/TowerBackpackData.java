/*
 * Holds counts of relics, materials and consumables, saved to NBT and sent over the network in the
 * same three sections. Each map is keyed by a cleaned id. Adds ignore blank ids and non-positive
 * amounts, and removes fail unless enough is present. Reads of relic state first fold legacy
 * accumulated_strength stacks into accumulated_power, and unique relics are capped at one. NBT
 * loading and stream decoding both rebuild through the add methods, so loaded data gets the same
 * cleaning and caps.
 */
package com.talrilia.moonspire.relic;

import com.talrilia.moonspire.consumable.MoonSpireConsumables;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class TowerBackpackData implements INBTSerializable<CompoundTag> {
    /**
     * Decoding always builds a fresh instance through readFromBuffer. Encoding tolerates a null
     * value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerBackpackData> STREAM_CODEC = StreamCodec.of(
            (buf, data) -> writeToBuffer(buf, data),
            buf -> readFromBuffer(buf)
    );

    /**
     * Insertion-ordered maps, so NBT and network output list entries in the order they were first
     * added.
     */
    private final Map<String, Integer> relicCounts = new LinkedHashMap<>();
    private final Map<String, Integer> materialCounts = new LinkedHashMap<>();
    private final Map<String, Integer> consumableCounts = new LinkedHashMap<>();

    /**
     * Returns the live map, so caller edits write straight into the backpack. The material and
     * consumable getters below also return live maps, but without any normalization.
     */
    public Map<String, Integer> relicCounts() {
        normalizeStackableRelics();
        return relicCounts;
    }

    public Map<String, Integer> materialCounts() {
        return materialCounts;
    }

    public Map<String, Integer> consumableCounts() {
        return consumableCounts;
    }

    /**
     * Lookup uses the cleaned id, so "Quiver" finds the entry stored as "quiver".
     */
    public int count(String relicId) {
        normalizeStackableRelics();
        return relicCounts.getOrDefault(MoonSpireRelics.cleanId(relicId), 0);
    }

    public boolean empty() {
        normalizeStackableRelics();
        return relicCounts.isEmpty() && materialCounts.isEmpty() && consumableCounts.isEmpty();
    }

    public void clear() {
        relicCounts.clear();
        materialCounts.clear();
        consumableCounts.clear();
    }

    /**
     * Goes through replacementFor, so a second copy of an owned unique relic is stored as one
     * accumulated_power stack. Returns the id actually stored so callers can tell which relic was
     * granted.
     */
    public String addRelicOrReplacement(String relicId) {
        String actual = MoonSpireRelics.replacementFor(this, relicId);
        addRelic(actual, 1);
        return actual;
    }

    /**
     * Example: quiver already at 1, add 3. next becomes 4, and the unique cap brings it back to 1.
     * Stackable relics simply sum.
     */
    public void addRelic(String relicId, int amount) {
        String cleaned = MoonSpireRelics.cleanId(relicId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0) {
            return;
        }
        int next = relicCounts.getOrDefault(cleaned, 0) + stacks;
        // Uniqueness comes from MoonSpireRelics, so ids with no definition are treated as
        // stackable.
        if (MoonSpireRelics.unique(cleaned)) {
            next = Math.min(1, next);
        }
        if (next <= 0) {
            relicCounts.remove(cleaned);
        } else {
            relicCounts.put(cleaned, next);
        }
    }

    public int materialCount(String materialId) {
        return materialCounts.getOrDefault(cleanMaterialId(materialId), 0);
    }

    /**
     * Materials have no cap, and merge adds the amount to any existing count.
     */
    public void addMaterial(String materialId, int amount) {
        String cleaned = cleanMaterialId(materialId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0) {
            return;
        }
        materialCounts.merge(cleaned, stacks, Integer::sum);
    }

    /**
     * A negative amount is clamped to 0, so the check passes even when the material is absent.
     */
    public boolean hasMaterial(String materialId, int amount) {
        return materialCount(materialId) >= Math.max(0, amount);
    }

    /**
     * All-or-nothing: it returns false and changes nothing if the id is blank, the amount is not
     * positive, or the stock is short. Example: with 5 iron, removing 5 leaves 0, so the entry is
     * deleted rather than kept at zero.
     */
    public boolean removeMaterial(String materialId, int amount) {
        String cleaned = cleanMaterialId(materialId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0 || materialCount(cleaned) < stacks) {
            return false;
        }
        int next = materialCounts.getOrDefault(cleaned, 0) - stacks;
        if (next <= 0) {
            materialCounts.remove(cleaned);
        } else {
            materialCounts.put(cleaned, next);
        }
        return true;
    }

    /**
     * Consumable ids are cleaned by MoonSpireConsumables.cleanId, not by the relic or material
     * cleaner.
     */
    public int consumableCount(String consumableId) {
        return consumableCounts.getOrDefault(MoonSpireConsumables.cleanId(consumableId), 0);
    }

    public void addConsumable(String consumableId, int amount) {
        String cleaned = MoonSpireConsumables.cleanId(consumableId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0) {
            return;
        }
        consumableCounts.merge(cleaned, stacks, Integer::sum);
    }

    public boolean hasConsumable(String consumableId, int amount) {
        return consumableCount(consumableId) >= Math.max(0, amount);
    }

    /**
     * Same all-or-nothing rule as removeMaterial, applied to consumables.
     */
    public boolean removeConsumable(String consumableId, int amount) {
        String cleaned = MoonSpireConsumables.cleanId(consumableId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0 || consumableCount(cleaned) < stacks) {
            return false;
        }
        int next = consumableCounts.getOrDefault(cleaned, 0) - stacks;
        if (next <= 0) {
            consumableCounts.remove(cleaned);
        } else {
            consumableCounts.put(cleaned, next);
        }
        return true;
    }

    /**
     * Normalizes first so the copy never carries the legacy key. The copy gets new maps holding
     * the same Integer values, so later adds or removes on either side do not affect the other.
     */
    public TowerBackpackData copy() {
        normalizeStackableRelics();
        TowerBackpackData copy = new TowerBackpackData();
        copy.relicCounts.putAll(relicCounts);
        copy.materialCounts.putAll(materialCounts);
        copy.consumableCounts.putAll(consumableCounts);
        return copy;
    }

    /**
     * Each section becomes a list of {id, count} compounds, and entries with counts of 0 or less
     * are skipped. Relics are not normalized here, so a legacy key is written as-is and folded on
     * the next relic read.
     */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag relics = new ListTag();
        for (Map.Entry<String, Integer> entry : relicCounts.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            CompoundTag relic = new CompoundTag();
            relic.putString("id", entry.getKey());
            relic.putInt("count", entry.getValue());
            relics.add(relic);
        }
        tag.put("relics", relics);
        ListTag materials = new ListTag();
        for (Map.Entry<String, Integer> entry : materialCounts.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            CompoundTag material = new CompoundTag();
            material.putString("id", entry.getKey());
            material.putInt("count", entry.getValue());
            materials.add(material);
        }
        tag.put("materials", materials);
        ListTag consumables = new ListTag();
        for (Map.Entry<String, Integer> entry : consumableCounts.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            CompoundTag consumable = new CompoundTag();
            consumable.putString("id", entry.getKey());
            consumable.putInt("count", entry.getValue());
            consumables.add(consumable);
        }
        tag.put("consumables", consumables);
        return tag;
    }

    /**
     * Clears all three maps first, so loading replaces the contents instead of merging into them.
     * CompoundTag.getList returns an empty list when a key is missing or of the wrong type, so
     * absent sections load as empty.
     */
    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        relicCounts.clear();
        materialCounts.clear();
        consumableCounts.clear();
        ListTag relics = tag.getList("relics", Tag.TAG_COMPOUND);
        for (int i = 0; i < relics.size(); i++) {
            CompoundTag relic = relics.getCompound(i);
            // Going through addRelic cleans the id, caps unique relics at 1 and drops non-positive
            // counts.
            addRelic(relic.getString("id"), relic.getInt("count"));
        }
        ListTag materials = tag.getList("materials", Tag.TAG_COMPOUND);
        for (int i = 0; i < materials.size(); i++) {
            CompoundTag material = materials.getCompound(i);
            addMaterial(material.getString("id"), material.getInt("count"));
        }
        ListTag consumables = tag.getList("consumables", Tag.TAG_COMPOUND);
        for (int i = 0; i < consumables.size(); i++) {
            CompoundTag consumable = consumables.getCompound(i);
            addConsumable(consumable.getString("id"), consumable.getInt("count"));
        }
    }

    /**
     * A null value writes three zero-length sections, which read back as an empty backpack. Counts
     * are clamped to 0 on write, and the reader's add methods then drop them.
     */
    private static void writeToBuffer(RegistryFriendlyByteBuf buf, TowerBackpackData data) {
        if (data != null) {
            data.normalizeStackableRelics();
        }
        Map<String, Integer> relics = data == null ? Map.of() : data.relicCounts;
        buf.writeVarInt(relics.size());
        for (Map.Entry<String, Integer> entry : relics.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(Math.max(0, entry.getValue()));
        }
        Map<String, Integer> materials = data == null ? Map.of() : data.materialCounts;
        buf.writeVarInt(materials.size());
        for (Map.Entry<String, Integer> entry : materials.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(Math.max(0, entry.getValue()));
        }
        Map<String, Integer> consumables = data == null ? Map.of() : data.consumableCounts;
        buf.writeVarInt(consumables.size());
        for (Map.Entry<String, Integer> entry : consumables.entrySet()) {
            buf.writeUtf(entry.getKey());
            buf.writeVarInt(Math.max(0, entry.getValue()));
        }
    }

    private static TowerBackpackData readFromBuffer(RegistryFriendlyByteBuf buf) {
        TowerBackpackData data = new TowerBackpackData();
        // Every entry written is read, so each section starts where the previous one ended.
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the id is read before the count, matching
            // the write order.
            data.addRelic(buf.readUtf(), buf.readVarInt());
        }
        int materialCount = buf.readVarInt();
        for (int i = 0; i < materialCount; i++) {
            data.addMaterial(buf.readUtf(), buf.readVarInt());
        }
        int consumableCount = buf.readVarInt();
        for (int i = 0; i < consumableCount; i++) {
            data.addConsumable(buf.readUtf(), buf.readVarInt());
        }
        return data;
    }

    /**
     * Uses the same trimming and lowercasing rule as relic ids.
     */
    public static String cleanMaterialId(String materialId) {
        return materialId == null ? "" : materialId.trim().toLowerCase(Locale.ROOT);
    }

    // Folds stacks stored under the legacy relic id into accumulated_power.
    private void normalizeStackableRelics() {
        String legacyKey = "accumulated_strength";
        int legacy = relicCounts.getOrDefault(legacyKey, 0);
        if (legacy <= 0) {
            return;
        }
        // merge adds the legacy stacks to any existing accumulated_power count, e.g. 2 legacy plus
        // 3 current gives 5.
        relicCounts.remove(legacyKey);
        relicCounts.merge(MoonSpireRelics.ACCUMULATED_POWER, legacy, Integer::sum);
    }
}
