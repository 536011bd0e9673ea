// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Zoglin: the zombified hoglin.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.hoglin.HoglinBase;
import net.minecraft.world.level.Level;

/**
 * A plain Monster here, with no brain or attacks, unlike the game's zoglin.
 */
public class Zoglin extends Monster implements HoglinBase {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }
}
