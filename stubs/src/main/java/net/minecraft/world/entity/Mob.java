// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob: a living entity with AI goals and a target. The
// stand-in's mobs don't act on either: nothing in a run sees where a mob looks or what it would attack.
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
    private boolean noAi;

    /** The goals are set up on the server side only, as in the game. */
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH);
    }

    protected void registerGoals() {
    }

    public void setTarget(LivingEntity newTarget) {
    }

    /** Nothing despawns here, so every mob is kept anyway. */
    public void setPersistenceRequired() {
    }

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
}
