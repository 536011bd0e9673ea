// Stand-in for NeoForge 21.1's net.neoforged.neoforge.attachment.AttachmentHolder: attachments kept in a map, in memory.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> type.create(this));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        if (value == null) {
            throw new NullPointerException("Attachment value of " + type + " can't be null");
        }
        return (T) attachments.put(type, value);
    }

    /**
     * On respawn the new holder gets a copy of each attachment whose type is copied on death; when all, of every
     * attachment (all are saved ones), as on leaving the End.
     */
    @SuppressWarnings("unchecked")
    public void copyAttachments(AttachmentHolder target, HolderLookup.Provider registries, boolean all) {
        attachments.forEach((type, value) -> {
            if (type.copyOnDeath() || all) {
                AttachmentType<Object> objectType = (AttachmentType<Object>) type;
                target.attachments.put(type, objectType.copy(value, target, registries));
            }
        });
    }
}
