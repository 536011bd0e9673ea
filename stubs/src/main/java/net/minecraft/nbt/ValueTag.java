// Stand-in helper of the Minecraft 1.21.1 NBT classes: one tag type for every number, string and int array, told apart by id.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return value instanceof int[] array ? new ValueTag(id, array.clone()) : this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.id == id && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return value instanceof int[] array ? Arrays.hashCode(array) : Objects.hashCode(value);
    }
}
