// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageType: a kind of damage; only named, as the type
// of the damage keys.
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
