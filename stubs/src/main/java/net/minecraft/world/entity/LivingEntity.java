// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private float maxHealth = 20.0F;
    private float health = 20.0F;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;

    /** Health starts at the type's max health attribute, 20 when the type has none. */
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier attributes = DefaultAttributes.getSupplier(type);
        if (attributes != null && attributes.hasAttribute(Attributes.MAX_HEALTH)) {
            maxHealth = (float) attributes.getBaseValue(Attributes.MAX_HEALTH);
            health = maxHealth;
        }
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float value) {
        health = Math.max(0.0F, Math.min(value, maxHealth));
    }

    /** A hit: the incoming-damage event may cancel it, else the health drops. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) {
            return false;
        }
        setHealth(getHealth() - amount);
        return true;
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    protected void setMaxHealth(float value) {
        maxHealth = value;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    /** The stand-in draws no entities, so which way a head or body turns is not kept. */
    public void setYHeadRot(float rotation) {
    }

    public void setYBodyRot(float rotation) {
    }

    /** Moves by the movement input plus the entity's own motion; the stand-in has no friction or gravity. */
    public void travel(Vec3 input) {
        setPos(position().add(input).add(getDeltaMovement()));
    }

    /** A living entity's tick: the base tick, then its move. */
    @Override
    public void tick() {
        super.tick();
        travel(Vec3.ZERO);
    }
}
