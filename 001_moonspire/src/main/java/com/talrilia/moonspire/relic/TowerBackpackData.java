/*
 * Keeps a tower backpack as two insertion-ordered maps: one from relic id to stack count, one from
 * material id to amount. The add methods clean ids and ignore blank ids and non-positive amounts.
 * deserializeNBT and readFromBuffer rebuild both maps through those same methods. Relic reads
 * (relicCounts, count, empty, copy and the network write) first run normalizeStackableRelics, so
 * stacks under accumulated_strength are merged into accumulated power before they are seen.
 */
package com.talrilia.moonspire.relic;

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
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerBackpackData> STREAM_CODEC =
            StreamCodec.of(TowerBackpackData::writeToBuffer, TowerBackpackData::readFromBuffer);

    /**
     * LinkedHashMap keeps insertion order, so saved NBT lists and network entries come out in the
     * order ids were first added.
     */
    private final Map<String, Integer> relicCounts = new LinkedHashMap<>();
    private final Map<String, Integer> materialCounts = new LinkedHashMap<>();

    /**
     * Returns the live map rather than a copy, so edits made through it bypass the id cleaning and
     * unique cap in addRelic.
     */
    public Map<String, Integer> relicCounts() {
        normalizeStackableRelics();
        return relicCounts;
    }

    public Map<String, Integer> materialCounts() {
        return materialCounts;
    }

    public int count(String relicId) {
        normalizeStackableRelics();
        return relicCounts.getOrDefault(MoonSpireRelics.cleanId(relicId), 0);
    }

    public boolean empty() {
        normalizeStackableRelics();
        return relicCounts.isEmpty() && materialCounts.isEmpty();
    }

    public void clear() {
        relicCounts.clear();
        materialCounts.clear();
    }

    /**
     * Example: adding "life_fruit" while one is held returns accumulated_power and adds one stack
     * of it. The returned id is what was actually added.
     */
    public String addRelicOrReplacement(String relicId) {
        String actual = MoonSpireRelics.replacementFor(this, relicId);
        addRelic(actual, 1);
        return actual;
    }

    public void addRelic(String relicId, int amount) {
        String cleaned = MoonSpireRelics.cleanId(relicId);
        // Negative amounts clamp to 0 and return early, so this method cannot lower a relic count.
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0) {
            return;
        }
        int next = relicCounts.getOrDefault(cleaned, 0) + stacks;
        // Unique relics cap at one stack: adding 3 quivers to an empty backpack stores 1.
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

    public void addMaterial(String materialId, int amount) {
        String cleaned = cleanMaterialId(materialId);
        int stacks = Math.max(0, amount);
        if (cleaned.isBlank() || stacks <= 0) {
            return;
        }
        materialCounts.merge(cleaned, stacks, Integer::sum);
    }

    /**
     * A zero or negative request clamps to 0, which any non-negative stored count meets.
     */
    public boolean hasMaterial(String materialId, int amount) {
        return materialCount(materialId) >= Math.max(0, amount);
    }

    /**
     * Returns false without changing anything for a blank id, a non-positive amount or too few
     * stacks. Removing 5 from 5 deletes the entry instead of storing 0.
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
     * Normalizing first means the copy holds the merged accumulated power count. The copy is
     * shallow, which is enough because keys and values are immutable strings and integers.
     */
    public TowerBackpackData copy() {
        normalizeStackableRelics();
        TowerBackpackData copy = new TowerBackpackData();
        copy.relicCounts.putAll(relicCounts);
        copy.materialCounts.putAll(materialCounts);
        return copy;
    }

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
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        // Clearing first makes loading replace the contents instead of merging into them. Routing
        // entries through addRelic reapplies cleaning and the unique cap, so a saved quiver count
        // of 4 loads as 1.
        relicCounts.clear();
        materialCounts.clear();
        ListTag relics = tag.getList("relics", Tag.TAG_COMPOUND);
        for (int i = 0; i < relics.size(); i++) {
            CompoundTag relic = relics.getCompound(i);
            addRelic(relic.getString("id"), relic.getInt("count"));
        }
        ListTag materials = tag.getList("materials", Tag.TAG_COMPOUND);
        for (int i = 0; i < materials.size(); i++) {
            CompoundTag material = materials.getCompound(i);
            addMaterial(material.getString("id"), material.getInt("count"));
        }
    }

    /**
     * A null backpack is written as two empty lists. Negative counts go out as 0, which
     * readFromBuffer then drops through the add methods.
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
    }

    private static TowerBackpackData readFromBuffer(RegistryFriendlyByteBuf buf) {
        TowerBackpackData data = new TowerBackpackData();
        // At most 128 entries per list are kept; the rest are read and skipped. Each kept one is
        // passed through addRelic or addMaterial with the same cleaning and clamping.
        int relicTotal = buf.readVarInt();
        int count = Math.min(128, relicTotal);
        // The loop covers every announced entry, not just the kept ones, so the buffer ends up at
        // the start of the material section.
        for (int i = 0; i < relicTotal; i++) {
            String id = buf.readUtf();
            int amount = buf.readVarInt();
            if (i < count) {
                data.addRelic(id, amount);
            }
        }
        int materialTotal = buf.readVarInt();
        int materialCount = Math.min(128, materialTotal);
        for (int i = 0; i < materialTotal; i++) {
            String id = buf.readUtf();
            int amount = buf.readVarInt();
            if (i < materialCount) {
                data.addMaterial(id, amount);
            }
        }
        return data;
    }

    /**
     * Uses the same rules as MoonSpireRelics.cleanId. Locale.ROOT keeps the lowercasing
     * independent of the system locale, so " Iron " and "iron" share one entry.
     */
    public static String cleanMaterialId(String materialId) {
        return materialId == null ? "" : materialId.trim().toLowerCase(Locale.ROOT);
    }

    // Folds stacks stored under the old relic id into the current one.
    private void normalizeStackableRelics() {
        // Only acts when that key holds a positive count. Example: 2 stacks there plus 3
        // accumulated power leave a single accumulated_power entry of 5.
        String legacyKey = "accumulated_strength";
        int legacy = relicCounts.getOrDefault(legacyKey, 0);
        if (legacy <= 0) {
            return;
        }
        relicCounts.remove(legacyKey);
        relicCounts.merge(MoonSpireRelics.ACCUMULATED_POWER, legacy, Integer::sum);
    }
}
