package com.talrilia.moonspire.registry;

import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.relic.TowerBackpackData;
import com.talrilia.moonspire.tower.TowerPlayerBackup;
import com.talrilia.moonspire.tower.TowerRoomEditorPlayerState;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The player data the mod keeps, each saved through the value's own NBT. Cards, the tower backpack and the editor
 * state survive death. The tower backup does not: TowerRunManager.onClone copies it onto the respawned player
 * itself, only while it is active, before deciding where that player goes.
 */
public final class ModAttachments {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "moonspire");

    public static final Supplier<AttachmentType<PlayerCardData>> PLAYER_CARDS = ATTACHMENT_TYPES.register("player_cards",
            () -> AttachmentType.serializable(PlayerCardData::new).copyOnDeath().build());
    public static final Supplier<AttachmentType<TowerBackpackData>> TOWER_BACKPACK = ATTACHMENT_TYPES.register("tower_backpack",
            () -> AttachmentType.serializable(TowerBackpackData::new).copyOnDeath().build());
    public static final Supplier<AttachmentType<TowerPlayerBackup>> TOWER_BACKUP = ATTACHMENT_TYPES.register("tower_backup",
            () -> AttachmentType.serializable(TowerPlayerBackup::new).build());
    public static final Supplier<AttachmentType<TowerRoomEditorPlayerState>> TOWER_ROOM_EDITOR = ATTACHMENT_TYPES.register("tower_room_editor",
            () -> AttachmentType.serializable(TowerRoomEditorPlayerState::new).copyOnDeath().build());

    private ModAttachments() {
    }

    public static void register(IEventBus eventBus) {
        ATTACHMENT_TYPES.register(eventBus);
    }
}
