// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource: the kind of a hit.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

public record DamageSource(ResourceKey<DamageType> type) {
    public boolean is(ResourceKey<DamageType> other) {
        return type.equals(other);
    }
}
