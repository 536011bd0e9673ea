// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.hoglin.Hoglin: a nether beast that turns into a
// zoglin outside the nether.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Hoglin extends PathfinderMob implements HoglinBase {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    /** Outside the nether a hoglin is converting. */
    public boolean isConverting() {
        return !level().dimension().location().getPath().equals("the_nether");
    }
}
