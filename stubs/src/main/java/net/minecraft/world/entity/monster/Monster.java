// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Monster: a hostile mob. The stand-in makes the
// vanilla monsters that have no class of their own here as plain Monsters.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Monster extends PathfinderMob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
