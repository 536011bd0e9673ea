// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.PathfinderMob: a mob that finds paths (the stand-in's don't walk them).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
