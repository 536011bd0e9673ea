// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob: a living entity with AI goals and a target.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    /** The goals are set up on the server side only, as in the game. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    protected void registerGoals() {
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity newTarget) {
        target = newTarget;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /** A mob without AI keeps still: its goals no longer run. */
    public void setNoAi(boolean value) {
        noAi = value;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    /** A player's right click reaches mobInteract. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** The AI runs on the server, before the move. */
    @Override
    public void tick() {
        if (!level().isClientSide() && !noAi) {
            targetSelector.tick();
            goalSelector.tick();
        }
        super.tick();
    }
}
