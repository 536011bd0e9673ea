// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the mod names and mobs start with.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0D));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.generic.movement_speed", 0.7D));

    private Attributes() {
    }
}
