// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.CollisionContext: who asks for a shape; the stand-in's shapes don't depend on it.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
