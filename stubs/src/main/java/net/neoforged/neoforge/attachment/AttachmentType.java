// Stand-in for NeoForge 21.1's net.neoforged.neoforge.attachment.AttachmentType: how an attachment's value is made and
// saved (through the value's own NBT), and whether it is copied onto a player's respawned body.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** A type whose values save themselves as NBT, as INBTSerializable values do; the mod's types are all such. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue);
    }

    T create(IAttachmentHolder holder) {
        return defaultValue.get();
    }

    boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** A copy made as a save and load would make it: the value's NBT read into a fresh default value. */
    @SuppressWarnings("unchecked")
    T copy(T value, IAttachmentHolder holder, HolderLookup.Provider registries) {
        INBTSerializable<Tag> source = (INBTSerializable<Tag>) value;
        T copy = create(holder);
        ((INBTSerializable<Tag>) copy).deserializeNBT(registries, source.serializeNBT(registries));
        return copy;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
