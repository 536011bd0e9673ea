// Stand-in for NeoForge 21.1's net.neoforged.neoforge.attachment.IAttachmentHolder: something that carries data attachments.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    /** The value, made from the type's default and kept on first read. */
    <T> T getData(AttachmentType<T> type);

    /** Returns the value it replaced, or null. */
    <T> T setData(AttachmentType<T> type, T value);

    /**
     * Sends the value to the clients that track the holder, through the type's sync handler. No type here
     * has one (the mod sends its client state in its own payloads), so nothing is sent.
     */
    default void syncData(AttachmentType<?> type) {
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    default void syncData(Supplier<? extends AttachmentType<?>> type) {
        syncData(type.get());
    }
}
