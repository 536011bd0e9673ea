// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Entity: a thing with an id, a position and a box in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public class Entity extends AttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private final CompoundTag persistentData = new CompoundTag();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private int portalCooldown;
    private Component customName;
    public int tickCount;
    public float fallDistance;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    /** The client's copy of an entity takes the server's id, as the spawn packet tells it. */
    public void setId(int newId) {
        id = newId;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level newLevel) {
        level = newLevel;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 newPosition) {
        position = newPosition;
    }

    public void moveTo(double x, double y, double z, float newYRot, float newXRot) {
        setPos(x, y, z);
        yRot = newYRot;
        xRot = newXRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float value) {
        yRot = value;
    }

    public float getXRot() {
        return xRot;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0D;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    /** Moves within the level, keeping the facing. */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    /** Mod data that stays with the entity, as NeoForge keeps it. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /** A player's portal cooldown, as in the game (the mod sets only players'): 10 ticks. */
    public void setPortalCooldown() {
        portalCooldown = 10;
    }

    public void setPortalCooldown(int ticks) {
        portalCooldown = ticks;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    /** Nothing burns in the stand-in. */
    public void clearFire() {
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    /** The stand-in draws no name tags. */
    public void setCustomNameVisible(boolean visible) {
    }

    /** The custom name if set, else the entity type's translated name. */
    public Component getName() {
        return customName != null ? customName : Component.translatable(type.getDescriptionId());
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean isPushable() {
        return false;
    }

    public void push(Entity other) {
    }

    public void push(double x, double y, double z) {
        deltaMovement = deltaMovement.add(x, y, z);
    }

    public PushReaction getPistonPushReaction() {
        return PushReaction.NORMAL;
    }

    /** A right click by a player; plain entities don't answer it. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void addAdditionalSaveData(CompoundTag tag) {
    }

    public void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Tells each block the entity's box overlaps that the entity is inside it, as a move in the game does; it stops
     * once a block has removed the entity or sent it to another level.
     */
    public void checkInsideBlocks() {
        Level startLevel = level;
        AABB box = getBoundingBox().deflate(1.0E-5D);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    startLevel.getBlockState(pos).entityInside(startLevel, pos.immutable(), this);
                    if (isRemoved() || level != startLevel) {
                        return;
                    }
                }
            }
        }
    }

    /** One tick: the portal cooldown runs down. */
    public void tick() {
        tickCount++;
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }
}
