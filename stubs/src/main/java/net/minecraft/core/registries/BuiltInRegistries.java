// Stand-in for Minecraft 1.21.1's net.minecraft.core.registries.BuiltInRegistries: the registries that DeferredRegister fills.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new LinkedHashMap<>();

    public static final MappedRegistry<Block> BLOCK = create(Registries.BLOCK);
    /** Every vanilla item exists in the game, so a vanilla item the mod looks up by id is made on that first lookup. */
    public static final MappedRegistry<Item> ITEM = add(new MappedRegistry<>(Registries.ITEM) {
        @Override
        public Item get(ResourceLocation id) {
            Item item = super.get(id);
            return item == null && "minecraft".equals(id.getNamespace()) ? register(id, new Item(new Item.Properties())) : item;
        }
    });
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);

    static {
        // Blocks makes the items named in Items after its blocks, before any lookup could make a plain
        // item in their place.
        Blocks.bootstrap();
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {
    }

    public static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key) {
        return add(new MappedRegistry<>(key));
    }

    private static <T> MappedRegistry<T> add(MappedRegistry<T> registry) {
        ALL.put(registry.key().location(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        MappedRegistry<T> registry = (MappedRegistry<T>) ALL.get(key.location());
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry " + key.location());
        }
        return registry;
    }

    public static Iterable<MappedRegistry<?>> all() {
        return ALL.values();
    }
}
