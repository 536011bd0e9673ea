// Stand-in for NeoForge 21.1's net.neoforged.neoforge.attachment.AttachmentType: how an attachment's value is made and
// whether it is saved (through the value's own NBT) and copied onto a player's respawned body.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean serializable;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializable = builder.serializable;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** A type whose values save themselves as NBT, as INBTSerializable values do. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        return new Builder<>(defaultValue, true);
    }

    T create(IAttachmentHolder holder) {
        return defaultValue.get();
    }

    boolean copyOnDeath() {
        return copyOnDeath;
    }

    boolean serializable() {
        return serializable;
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
        private final boolean serializable;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue, boolean serializable) {
            this.defaultValue = defaultValue;
            this.serializable = serializable;
        }

        /** Only a saved type can be copied on death, as NeoForge requires. */
        public Builder<T> copyOnDeath() {
            if (!serializable) {
                throw new IllegalStateException("copyOnDeath needs a serializable attachment type");
            }
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
