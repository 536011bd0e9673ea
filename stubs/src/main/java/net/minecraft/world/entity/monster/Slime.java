// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.monster.Slime: a mob whose size scales its box and health.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public int getSize() {
        return size;
    }

    /** Size 1 to 127; max health is the size squared, and with resetHealth the slime is healed to it. */
    public void setSize(int newSize, boolean resetHealth) {
        size = Mth.clamp(newSize, 1, 127);
        setMaxHealth(size * size);
        if (resetHealth) {
            setHealth(getMaxHealth());
        }
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * size;
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * size;
    }
}
