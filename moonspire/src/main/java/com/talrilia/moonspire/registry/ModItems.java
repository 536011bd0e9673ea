/*
 * Registers the mod's items in one deferred register under the "moonspire" namespace. It holds a
 * room tool that stacks to one and five block items, each built by blockItem from a ModBlocks
 * holder with the same id. No item exists until register attaches ITEMS to the mod event bus. Each
 * supplier then runs when the item registry is filled, and only at that point are the block
 * holders read.
 */
package com.talrilia.moonspire.registry;

import com.talrilia.moonspire.item.TowerRoomToolItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The room tool, and an item for each tower block so a developer can place the blocks a room needs (portal, chest,
 * campfire, forge, table) in the room editor. Block items share their block's id.
 */
public final class ModItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "moonspire");

    /**
     * stacksTo(1) keeps every tool in its own slot.
     */
    public static final DeferredHolder<Item, TowerRoomToolItem> TOWER_ROOM_TOOL = ITEMS.register("tower_room_tool",
            () -> new TowerRoomToolItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, BlockItem> TOWER_PORTAL = blockItem("tower_portal", ModBlocks.TOWER_PORTAL);
    public static final DeferredHolder<Item, BlockItem> CARD_FORGE = blockItem("card_forge", ModBlocks.CARD_FORGE);
    public static final DeferredHolder<Item, BlockItem> TOWER_CAMPFIRE = blockItem("tower_campfire", ModBlocks.TOWER_CAMPFIRE);
    public static final DeferredHolder<Item, BlockItem> TOWER_CHEST = blockItem("tower_chest", ModBlocks.TOWER_CHEST);
    public static final DeferredHolder<Item, BlockItem> TOWER_ENCHANTING_TABLE = blockItem("tower_enchanting_table", ModBlocks.TOWER_ENCHANTING_TABLE);

    private ModItems() {
    }

    /**
     * The lambda captures the holder, not the block, so block.get() runs only when the item
     * registry is built. Calling it during class initialisation would be too early, before blocks
     * are registered.
     */
    private static DeferredHolder<Item, BlockItem> blockItem(String name, DeferredHolder<Block, ? extends Block> block) {
        return ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * None of the holders above is bound until this runs with the mod's event bus.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
