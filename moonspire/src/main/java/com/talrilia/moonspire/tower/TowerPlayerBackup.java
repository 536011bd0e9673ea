/*
 * Holds one snapshot of a player: dimension, position, rotation, game mode, health, hunger,
 * inventory, cursor stack, hotbar slot and card data, tagged with a run id and an optional portal
 * position. capture fills it only while inactive, so a second capture cannot overwrite a snapshot
 * that has not been restored. restore writes it back onto the player and, by default, clears it
 * afterwards. The dimension is kept as a string and parsed on demand. levelKey and restoreLevel
 * fall back to the overworld. copy, serializeNBT and deserializeNBT copy NBT tags rather than
 * handing over the stored ones.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.registry.ModAttachments;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class TowerPlayerBackup implements INBTSerializable<CompoundTag> {
    /**
     * True from capture until clear; capture, restore and setRunId all check it.
     */
    private boolean active;
    /**
     * Holds INACTIVE_RUN_ID whenever no run id was given, including after clear.
     */
    private UUID runId = TowerRunSnapshot.INACTIVE_RUN_ID;
    private String dimension = "minecraft:overworld";
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private String gameMode = GameType.SURVIVAL.getName();
    private float health = 20.0F;
    private CompoundTag foodData = new CompoundTag();
    private ListTag inventory = new ListTag();
    private CompoundTag carriedStack = new CompoundTag();
    private int selectedSlot;
    private PlayerCardData playerCards = new PlayerCardData();
    /**
     * Kept apart from playerCards because that field always holds an object. It is true only after
     * capture, or after loading NBT that had the compound, so restore never writes a default empty
     * card set.
     */
    private boolean hasPlayerCardsBackup;
    /**
     * Set only through setPortalPos; capture and clear reset it to null.
     */
    private BlockPos portalPos;

    public boolean active() {
        return active;
    }

    public UUID runId() {
        return runId;
    }

    /**
     * True only when the stored dimension parses and equals the key's location. A blank or
     * malformed string gives false here, whereas levelKey would fall back to the overworld.
     */
    public boolean capturedIn(ResourceKey<Level> levelKey) {
        if (levelKey == null || dimension == null || dimension.isBlank()) {
            return false;
        }

        try {
            return levelKey.location().equals(ResourceLocation.parse(dimension));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Ignored while inactive, so a cleared backup keeps INACTIVE_RUN_ID; null becomes
     * INACTIVE_RUN_ID.
     */
    public void setRunId(UUID runId) {
        if (!active) {
            return;
        }

        this.runId = runId == null ? TowerRunSnapshot.INACTIVE_RUN_ID : runId;
    }

    public BlockPos portalPos() {
        return portalPos;
    }

    /**
     * Returns the key even if that level is not loaded; only restoreLevel checks the server.
     */
    public ResourceKey<Level> levelKey() {
        try {
            ResourceLocation id = ResourceLocation.parse(dimension);
            return ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id);
        } catch (RuntimeException ignored) {
            return Level.OVERWORLD;
        }
    }

    public void setPortalPos(BlockPos portalPos) {
        // Stored as an immutable position, so later changes to a mutable position passed in do not
        // reach the backup.
        this.portalPos = portalPos == null ? null : portalPos.immutable();
    }

    public void capture(ServerPlayer player, UUID runId) {
        // An active backup is kept as is; restore it with clearing, or call clear, before
        // capturing again.
        if (player == null || active) {
            return;
        }

        active = true;
        this.runId = runId == null ? TowerRunSnapshot.INACTIVE_RUN_ID : runId;
        dimension = player.level().dimension().location().toString();
        x = player.getX();
        y = player.getY();
        z = player.getZ();
        yRot = player.getYRot();
        xRot = player.getXRot();
        gameMode = player.gameMode.getGameModeForPlayer().getName();
        health = player.getHealth();
        foodData = new CompoundTag();
        player.getFoodData().addAdditionalSaveData(foodData);
        inventory = player.getInventory().save(new ListTag());
        // saveOptional is stored only when it yields a CompoundTag; otherwise an empty compound is
        // stored. On restore, parseOptional turns an empty compound into an empty stack.
        carriedStack = player.containerMenu.getCarried().saveOptional(player.registryAccess()) instanceof CompoundTag tag
                ? tag
                : new CompoundTag();
        selectedSlot = player.getInventory().selected;
        playerCards = player.getData(ModAttachments.PLAYER_CARDS.get()).copy();
        hasPlayerCardsBackup = true;
        // Any portal position from an earlier run is dropped; it is set again through setPortalPos
        // after capture.
        portalPos = null;
    }

    /**
     * Restores and then clears the backup.
     */
    public boolean restore(ServerPlayer player, boolean teleport) {
        return restore(player, teleport, true);
    }

    /**
     * Returns false when there is no player or no active snapshot. With clearAfterRestore false,
     * the cards are left untouched and the backup stays active, so it can be applied again.
     */
    public boolean restore(ServerPlayer player, boolean teleport, boolean clearAfterRestore) {
        if (player == null || !active) {
            return false;
        }

        // Closing the open container first puts the player back on the inventory menu, so the
        // carried stack set below lands there.
        player.closeContainer();
        // Emptying first leaves every slot missing from the saved list empty.
        player.getInventory().clearContent();
        player.getInventory().load(inventory.copy());
        // Clamped into the hotbar range 0..8, e.g. a stored 12 becomes 8 and -1 becomes 0.
        player.getInventory().selected = Math.max(0, Math.min(8, selectedSlot));
        player.getInventory().setChanged();
        player.containerMenu.setCarried(net.minecraft.world.item.ItemStack.parseOptional(player.registryAccess(), carriedStack));
        // An unknown or empty mode name falls back to survival.
        player.setGameMode(net.minecraft.world.level.GameType.byName(gameMode, net.minecraft.world.level.GameType.SURVIVAL));
        // Clamped to between 1 and the current max health: a stored 0 becomes 1, so the player is
        // not restored dead, and 30 with a max of 20 becomes 20.
        player.setHealth(Math.max(1.0F, Math.min(health, player.getMaxHealth())));
        var food = player.getFoodData();
        food.readAdditionalSaveData(foodData.copy());
        // Cards are written back only in a clearing restore that has a card backup; syncData then
        // sends the attachment to the client.
        if (clearAfterRestore && hasPlayerCardsBackup) {
            player.setData(ModAttachments.PLAYER_CARDS.get(), playerCards.copy());
            player.syncData(ModAttachments.PLAYER_CARDS.get());
        }

        if (teleport) {
            // restoreLevel gives the overworld when the saved dimension is unusable, but the saved
            // coordinates are still used there.
            ServerLevel level = restoreLevel(player);
            player.teleportTo(level, x, y, z, yRot, xRot);
        }
        if (clearAfterRestore) {
            clear();
        }
        return true;
    }

    /**
     * Tags and card data are duplicated, so changing the copy's tag contents leaves this backup
     * unchanged.
     */
    public TowerPlayerBackup copy() {
        TowerPlayerBackup copy = new TowerPlayerBackup();
        copy.active = active;
        copy.runId = runId;
        copy.dimension = dimension;
        copy.x = x;
        copy.y = y;
        copy.z = z;
        copy.yRot = yRot;
        copy.xRot = xRot;
        copy.gameMode = gameMode;
        copy.health = health;
        copy.foodData = foodData.copy();
        copy.inventory = inventory.copy();
        copy.carriedStack = carriedStack.copy();
        copy.selectedSlot = selectedSlot;
        copy.playerCards = playerCards.copy();
        copy.hasPlayerCardsBackup = hasPlayerCardsBackup;
        copy.portalPos = portalPos == null ? null : portalPos.immutable();
        return copy;
    }

    /**
     * Resets every field to the same defaults as the field initializers, leaving the backup
     * inactive.
     */
    public void clear() {
        active = false;
        runId = TowerRunSnapshot.INACTIVE_RUN_ID;
        dimension = "minecraft:overworld";
        x = 0.0;
        y = 0.0;
        z = 0.0;
        yRot = 0.0F;
        xRot = 0.0F;
        gameMode = GameType.SURVIVAL.getName();
        health = 20.0F;
        foodData = new CompoundTag();
        inventory = new ListTag();
        carriedStack = new CompoundTag();
        selectedSlot = 0;
        playerCards = new PlayerCardData();
        hasPlayerCardsBackup = false;
        portalPos = null;
    }

    /**
     * Falls back to the overworld when the dimension string does not parse or that level is not
     * loaded on the server.
     */
    private ServerLevel restoreLevel(ServerPlayer player) {
        try {
            ResourceLocation id = ResourceLocation.parse(dimension);
            ServerLevel level = player.server.getLevel(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id));
            if (level != null) {
                return level;
            }
        } catch (RuntimeException ignored) {
        }
        return player.server.overworld();
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", active);
        // runId is never null, because every setter and clear substitute INACTIVE_RUN_ID.
        tag.putUUID("runId", runId);
        tag.putString("dimension", dimension);
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putFloat("yRot", yRot);
        tag.putFloat("xRot", xRot);
        tag.putString("gameMode", gameMode);
        tag.putFloat("health", health);
        tag.put("foodData", foodData.copy());
        tag.put("inventory", inventory.copy());
        tag.put("carriedStack", carriedStack.copy());
        tag.putInt("selectedSlot", selectedSlot);
        // Omitted when there is no card backup, so deserializeNBT reads hasPlayerCardsBackup back
        // as false.
        if (hasPlayerCardsBackup) {
            tag.put("playerCards", playerCards.serializeNBT(provider));
        }
        if (portalPos != null) {
            // Written as a packed long and read back only when the key holds a long tag (type 4).
            tag.putLong("portalPos", portalPos.asLong());
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        active = tag.getBoolean("active");
        // Data without a runId loads as INACTIVE_RUN_ID.
        runId = tag.hasUUID("runId") ? tag.getUUID("runId") : TowerRunSnapshot.INACTIVE_RUN_ID;
        // getString gives "" for a missing key, which is replaced with the overworld.
        dimension = tag.getString("dimension");
        if (dimension.isBlank()) {
            dimension = "minecraft:overworld";
        }
        x = tag.getDouble("x");
        y = tag.getDouble("y");
        z = tag.getDouble("z");
        yRot = tag.getFloat("yRot");
        xRot = tag.getFloat("xRot");
        gameMode = tag.getString("gameMode");
        if (gameMode.isBlank()) {
            gameMode = GameType.SURVIVAL.getName();
        }
        // The contains check is needed because a missing float reads as 0, which restore would
        // clamp to 1 instead of using full health 20.
        health = tag.contains("health") ? tag.getFloat("health") : 20.0F;
        foodData = tag.getCompound("foodData").copy();
        // 10 is the compound tag type; if "inventory" is missing or holds another list type, an
        // empty list is used.
        inventory = tag.getList("inventory", 10).copy();
        carriedStack = tag.getCompound("carriedStack").copy();
        // Not clamped here; restore clamps it to the hotbar.
        selectedSlot = tag.getInt("selectedSlot");
        playerCards = new PlayerCardData();
        // Type 10 means the entry must be a compound for the card backup to count.
        hasPlayerCardsBackup = tag.contains("playerCards", 10);
        if (hasPlayerCardsBackup) {
            playerCards.deserializeNBT(provider, tag.getCompound("playerCards"));
        }
        portalPos = tag.contains("portalPos", 4) ? BlockPos.of(tag.getLong("portalPos")) : null;
    }
}
