// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag: only its factory.
package net.minecraft.nbt;

public final class StringTag {
    private StringTag() {
    }

    public static Tag valueOf(String value) {
        return new ValueTag(Tag.TAG_STRING, value);
    }
}
