// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera: where the player looks from.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    /** Puts the camera at the entity's eyes, 0.85 of its height up. */
    public void setup(Entity entity) {
        position = entity.position().add(0.0D, entity.getBbHeight() * 0.85D, 0.0D);
    }

    public Vec3 getPosition() {
        return position;
    }
}
