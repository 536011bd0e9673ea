/*
 * Per-player room editor record with two separate parts, each with its own flag. The first is
 * where to return the player: dimension, position and rotation. The second is the editing session:
 * origin, mode, room being edited, room corners, spawn points and yaws, and trigger corners.
 * captureReturn fills the first part; saveSession fills the second. loadSession rebuilds the
 * session record from the stored fields, but only while active. Each position is saved as a
 * compound of x, y and z ints. Optional positions and the boxed yaw fields are left out when null,
 * so reading the tag back gives null again.
 */
package com.talrilia.moonspire.tower;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.INBTSerializable;

public class TowerRoomEditorPlayerState implements INBTSerializable<CompoundTag> {
    /**
     * Set only by saveSession; cleared by clear or by saveSession(null).
     */
    private boolean active;
    /**
     * Set by captureReturn and not tied to active.
     */
    private boolean returnCaptured;
    private String returnDimension = "minecraft:overworld";
    private double returnX;
    private double returnY;
    private double returnZ;
    private float returnYRot;
    private float returnXRot;
    private BlockPos origin = BlockPos.ZERO;
    private String modeId = "room";
    private String editingRoomId = "";
    private BlockPos roomA;
    private BlockPos roomB;
    private BlockPos playerSpawn;
    private BlockPos monsterSpawn;
    /**
     * Default yaws are 180 and 0, restored by clear. Either can become null through a session or
     * through loading NBT that lacks the key.
     */
    private Float playerSpawnYaw = 180.0F;
    private Float monsterSpawnYaw = 0.0F;
    private BlockPos triggerA;
    private BlockPos triggerB;

    public boolean active() {
        return active;
    }

    public boolean returnCaptured() {
        return returnCaptured;
    }

    /**
     * A null dimension keeps the previously stored one, while a null position is stored as (0, 0,
     * 0).
     */
    public void captureReturn(ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot) {
        returnCaptured = true;
        if (dimension != null) {
            returnDimension = dimension.location().toString();
        }

        Vec3 safePosition = position == null ? Vec3.ZERO : position;
        returnX = safePosition.x;
        returnY = safePosition.y;
        returnZ = safePosition.z;
        returnYRot = yRot;
        returnXRot = xRot;
    }

    /**
     * An unparseable stored string yields the overworld key.
     */
    public ResourceKey<Level> returnDimension() {
        try {
            ResourceLocation id = ResourceLocation.parse(returnDimension);
            return ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, id);
        } catch (RuntimeException ignored) {
            return ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse("minecraft:overworld"));
        }
    }

    public Vec3 returnPosition() {
        return new Vec3(returnX, returnY, returnZ);
    }

    public float returnYRot() {
        return returnYRot;
    }

    public float returnXRot() {
        return returnXRot;
    }

    /**
     * A null session clears everything, including the captured return location.
     */
    void saveSession(TowerRoomEditorManager.EditorSessionData session) {
        if (session == null) {
            clear();
            return;
        }

        active = true;
        origin = session.origin();
        modeId = session.modeId();
        editingRoomId = session.editingRoomId();
        roomA = session.roomA();
        roomB = session.roomB();
        playerSpawn = session.playerSpawn();
        monsterSpawn = session.monsterSpawn();
        playerSpawnYaw = session.playerSpawnYaw();
        monsterSpawnYaw = session.monsterSpawnYaw();
        triggerA = session.triggerA();
        triggerB = session.triggerB();
    }

    /**
     * Returns null when no session has been saved.
     */
    TowerRoomEditorManager.EditorSessionData loadSession() {
        if (!active) {
            return null;
        }

        return new TowerRoomEditorManager.EditorSessionData(
                origin,
                modeId,
                editingRoomId,
                roomA,
                roomB,
                playerSpawn,
                monsterSpawn,
                playerSpawnYaw,
                monsterSpawnYaw,
                triggerA,
                triggerB
        );
    }

    public void clear() {
        active = false;
        returnCaptured = false;
        returnDimension = "minecraft:overworld";
        returnX = 0.0D;
        returnY = 0.0D;
        returnZ = 0.0D;
        returnYRot = 0.0F;
        returnXRot = 0.0F;
        origin = BlockPos.ZERO;
        modeId = "room";
        editingRoomId = "";
        roomA = null;
        roomB = null;
        playerSpawn = null;
        monsterSpawn = null;
        playerSpawnYaw = 180.0F;
        monsterSpawnYaw = 0.0F;
        triggerA = null;
        triggerB = null;
    }

    /**
     * Fields are assigned directly, so the copy holds the same position objects as the original.
     */
    public TowerRoomEditorPlayerState copy() {
        TowerRoomEditorPlayerState copy = new TowerRoomEditorPlayerState();
        copy.active = active;
        copy.returnCaptured = returnCaptured;
        copy.returnDimension = returnDimension;
        copy.returnX = returnX;
        copy.returnY = returnY;
        copy.returnZ = returnZ;
        copy.returnYRot = returnYRot;
        copy.returnXRot = returnXRot;
        copy.origin = origin;
        copy.modeId = modeId;
        copy.editingRoomId = editingRoomId;
        copy.roomA = roomA;
        copy.roomB = roomB;
        copy.playerSpawn = playerSpawn;
        copy.monsterSpawn = monsterSpawn;
        copy.playerSpawnYaw = playerSpawnYaw;
        copy.monsterSpawnYaw = monsterSpawnYaw;
        copy.triggerA = triggerA;
        copy.triggerB = triggerB;
        return copy;
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", active);
        tag.putBoolean("returnCaptured", returnCaptured);
        tag.putString("returnDimension", returnDimension);
        tag.putDouble("returnX", returnX);
        tag.putDouble("returnY", returnY);
        tag.putDouble("returnZ", returnZ);
        tag.putFloat("returnYRot", returnYRot);
        tag.putFloat("returnXRot", returnXRot);
        // origin is always written, as (0, 0, 0) if null, while the other positions are optional.
        putBlockPos(tag, "origin", origin);
        tag.putString("modeId", modeId);
        tag.putString("editingRoomId", editingRoomId);
        putOptionalBlockPos(tag, "roomA", roomA);
        putOptionalBlockPos(tag, "roomB", roomB);
        putOptionalBlockPos(tag, "playerSpawn", playerSpawn);
        putOptionalBlockPos(tag, "monsterSpawn", monsterSpawn);
        if (playerSpawnYaw != null) {
            tag.putFloat("playerSpawnYaw", playerSpawnYaw);
        }
        if (monsterSpawnYaw != null) {
            tag.putFloat("monsterSpawnYaw", monsterSpawnYaw);
        }
        putOptionalBlockPos(tag, "triggerA", triggerA);
        putOptionalBlockPos(tag, "triggerB", triggerB);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        active = tag.getBoolean("active");
        returnCaptured = tag.getBoolean("returnCaptured");
        returnDimension = tag.getString("returnDimension");
        if (returnDimension.isBlank()) {
            returnDimension = "minecraft:overworld";
        }
        returnX = tag.getDouble("returnX");
        returnY = tag.getDouble("returnY");
        returnZ = tag.getDouble("returnZ");
        returnYRot = tag.getFloat("returnYRot");
        returnXRot = tag.getFloat("returnXRot");
        origin = readBlockPos(tag, "origin", BlockPos.ZERO);
        // Lower-cased with Locale.ROOT so stored casing does not matter; blank falls back to
        // "room".
        modeId = tag.getString("modeId").toLowerCase(java.util.Locale.ROOT);
        if (modeId.isBlank()) {
            modeId = "room";
        }
        editingRoomId = tag.getString("editingRoomId");
        roomA = readOptionalBlockPos(tag, "roomA");
        roomB = readOptionalBlockPos(tag, "roomB");
        playerSpawn = readOptionalBlockPos(tag, "playerSpawn");
        monsterSpawn = readOptionalBlockPos(tag, "monsterSpawn");
        // Missing yaws load as null rather than the 180/0 defaults, so loaded state can differ
        // from a freshly built one.
        playerSpawnYaw = tag.contains("playerSpawnYaw") ? Float.valueOf(tag.getFloat("playerSpawnYaw")) : null;
        monsterSpawnYaw = tag.contains("monsterSpawnYaw") ? Float.valueOf(tag.getFloat("monsterSpawnYaw")) : null;
        triggerA = readOptionalBlockPos(tag, "triggerA");
        triggerB = readOptionalBlockPos(tag, "triggerB");
    }

    private static void putOptionalBlockPos(CompoundTag tag, String key, BlockPos pos) {
        if (pos == null) {
            // Removing any existing entry ensures a null position reads back as absent.
            tag.remove(key);
            return;
        }
        putBlockPos(tag, key, pos);
    }

    private static void putBlockPos(CompoundTag tag, String key, BlockPos pos) {
        // A null position is written as (0, 0, 0).
        BlockPos safePos = pos == null ? BlockPos.ZERO : pos;
        CompoundTag posTag = new CompoundTag();
        posTag.putInt("x", safePos.getX());
        posTag.putInt("y", safePos.getY());
        posTag.putInt("z", safePos.getZ());
        tag.put(key, posTag);
    }

    private static BlockPos readOptionalBlockPos(CompoundTag tag, String key) {
        // 10 is the compound type; a key holding any other type counts as absent.
        if (!tag.contains(key, 10)) {
            return null;
        }
        return readBlockPos(tag, key, BlockPos.ZERO);
    }

    private static BlockPos readBlockPos(CompoundTag tag, String key, BlockPos fallback) {
        if (!tag.contains(key, 10)) {
            return fallback;
        }

        // Missing x, y or z ints read as 0.
        CompoundTag posTag = tag.getCompound(key);
        return new BlockPos(
                posTag.getInt("x"),
                posTag.getInt("y"),
                posTag.getInt("z")
        );
    }
}
