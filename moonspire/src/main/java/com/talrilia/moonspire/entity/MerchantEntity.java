/*
 * A stationary merchant mob that stays where it was anchored, turns to look at nearby players, and
 * opens a shop through TowerRunManager when a player uses it with the main hand. On its first tick
 * it records its current position unless lockPosition was called earlier. After that, each server
 * tick clears its motion, asks TowerRunManager whether the merchant is still valid and discards it
 * if not, and teleports it back if it has drifted. The anchor and the editor-preview flag are
 * saved to and restored from the entity's NBT, so a reload keeps the same spot.
 */
package com.talrilia.moonspire.entity;

import com.talrilia.moonspire.tower.TowerRunManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

public class MerchantEntity extends PathfinderMob
{
    /**
     * Stays false until the first tick or a lockPosition call; it decides whether the locked
     * coordinates mean anything and whether they are saved.
     */
    private boolean lockedPositionSet;
    private boolean editorPreview;
    private double lockedX;
    private double lockedY;
    private double lockedZ;

    public MerchantEntity(EntityType<? extends PathfinderMob> entityType, Level level)
    {
        super(entityType, level);
        this.setCustomName(Component.translatable("entity.moonspire.merchant"));
        this.setCustomNameVisible(true);
        // Marks the mob persistent so the game does not despawn it; removeWhenFarAway below also
        // returns false.
        this.setPersistenceRequired();
    }

    @Override
    protected void registerGoals()
    {
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    public void travel(Vec3 travelVector)
    {
        // Passes a zero vector instead of travelVector, so the mob does not walk when its goals
        // ask it to, while the base movement logic still runs.
        super.travel(Vec3.ZERO);
    }

    @Override
    public void tick()
    {
        // If no anchor was set, the first tick anchors the merchant wherever it was spawned or
        // loaded.
        if (!this.lockedPositionSet)
        {
            this.lockPosition(this.getX(), this.getY(), this.getZ());
        }
        // Motion is cleared both before and after super.tick, so neither old velocity nor velocity
        // added during the tick carries over.
        this.setDeltaMovement(Vec3.ZERO);
        super.tick();
        this.setDeltaMovement(Vec3.ZERO);
        // On the server, TowerRunManager decides whether this merchant still belongs; if not, it
        // is removed and the rest of the tick is skipped.
        if (!this.level().isClientSide() && !TowerRunManager.validateRuntimeMerchant(this))
        {
            this.discard();
            return;
        }
        // 1.0E-4 is a squared distance, which is about 0.01 blocks of drift; past that the
        // merchant snaps back to its anchor with head and body at yaw 180.
        if (!this.level().isClientSide() && this.lockedPositionSet && this.distanceToSqr(this.lockedX, this.lockedY, this.lockedZ) > 1.0E-4)
        {
            this.teleportTo(this.lockedX, this.lockedY, this.lockedZ);
            this.setYHeadRot(180.0F);
            this.setYBodyRot(180.0F);
        }
    }

    /**
     * Callable before the first tick to choose an anchor other than the spawn point; it replaces
     * any earlier lock.
     */
    public void lockPosition(double x, double y, double z)
    {
        this.lockedPositionSet = true;
        this.lockedX = x;
        this.lockedY = y;
        this.lockedZ = z;
    }

    public boolean editorPreview()
    {
        return this.editorPreview;
    }

    public void setEditorPreview(boolean editorPreview)
    {
        this.editorPreview = editorPreview;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer)
    {
        return false;
    }

    @Override
    public boolean isPushable()
    {
        return false;
    }

    @Override
    public void push(double x, double y, double z)
    {
    }

    @Override
    public void push(Entity entity)
    {
    }

    @Override
    public PushReaction getPistonPushReaction()
    {
        return PushReaction.IGNORE;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand)
    {
        // Off-hand use returns success but does nothing; only the main hand reaches the shop.
        if (hand != InteractionHand.MAIN_HAND)
        {
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        // The shop opens only on the server and only for a ServerPlayer; the client side simply
        // returns success through sidedSuccess.
        if (!this.level().isClientSide() && player instanceof ServerPlayer serverPlayer)
        {
            TowerRunManager.tryOpenMerchantShop(serverPlayer, this);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("MoonSpireLockedPositionSet", this.lockedPositionSet);
        tag.putBoolean("MoonSpireEditorPreview", this.editorPreview);
        // Coordinates are written only when a lock exists, and readAdditionalSaveData mirrors
        // this; with no lock, the next tick anchors at the loaded position.
        if (this.lockedPositionSet)
        {
            tag.putDouble("MoonSpireLockedX", this.lockedX);
            tag.putDouble("MoonSpireLockedY", this.lockedY);
            tag.putDouble("MoonSpireLockedZ", this.lockedZ);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        this.lockedPositionSet = tag.getBoolean("MoonSpireLockedPositionSet");
        this.editorPreview = tag.getBoolean("MoonSpireEditorPreview");
        if (this.lockedPositionSet)
        {
            this.lockedX = tag.getDouble("MoonSpireLockedX");
            this.lockedY = tag.getDouble("MoonSpireLockedY");
            this.lockedZ = tag.getDouble("MoonSpireLockedZ");
        }
    }
}
