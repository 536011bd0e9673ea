// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.NeoForgeRegistries: the registries NeoForge adds.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Holds only the attachment-type registry, while NeoForge's class also holds its other added
 * registries.
 */
public final class NeoForgeRegistries {
    public static final MappedRegistry<AttachmentType<?>> ATTACHMENT_TYPES = BuiltInRegistries.create(
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types")));

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        /** Reading a key makes the registry, so DeferredRegister.create(key) finds it. */
        @SuppressWarnings("unchecked")
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                (ResourceKey<Registry<AttachmentType<?>>>) (ResourceKey<?>) NeoForgeRegistries.ATTACHMENT_TYPES.key();

        private Keys() {
        }
    }
}
