// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: named tags; a missing or mistyped key reads as 0, "" or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 matches any number, as in the game. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        return tag.getId() == type || type == 99 && tag instanceof ValueTag value && value.value() instanceof Number;
    }

    private Object value(String key, byte type) {
        // The typed getters here read only a tag of exactly their type, and anything else gives
        // the default. The game's getInt, getLong, getFloat and getDouble read any number tag and
        // convert it, so a long stored under a key reads 0 from getInt here but its value in the
        // game.
        return tags.get(key) instanceof ValueTag value && value.id() == type ? value.value() : null;
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(TAG_INT, value));
    }

    public int getInt(String key) {
        return value(key, TAG_INT) instanceof Integer value ? value : 0;
    }

    public void putBoolean(String key, boolean value) {
        // Stored as an int here, where the game stores a byte, so getBoolean here reads only an
        // int.
        putInt(key, value ? 1 : 0);
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public void putLong(String key, long value) {
        tags.put(key, new ValueTag(TAG_LONG, value));
    }

    public long getLong(String key) {
        return value(key, TAG_LONG) instanceof Long value ? value : 0L;
    }

    public void putFloat(String key, float value) {
        tags.put(key, new ValueTag(TAG_FLOAT, value));
    }

    public float getFloat(String key) {
        return value(key, TAG_FLOAT) instanceof Float value ? value : 0.0F;
    }

    public void putDouble(String key, double value) {
        tags.put(key, new ValueTag(TAG_DOUBLE, value));
    }

    public double getDouble(String key) {
        return value(key, TAG_DOUBLE) instanceof Double value ? value : 0.0D;
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(TAG_STRING, value));
    }

    public String getString(String key) {
        return value(key, TAG_STRING) instanceof String value ? value : "";
    }

    public void putUUID(String key, UUID id) {
        tags.put(key, new ValueTag(TAG_INT_ARRAY, new int[]{
                (int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()}));
    }

    public boolean hasUUID(String key) {
        return value(key, TAG_INT_ARRAY) instanceof int[] array && array.length == 4;
    }

    public UUID getUUID(String key) {
        int[] parts = (int[]) value(key, TAG_INT_ARRAY);
        return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType) ? list : new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
