// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockBehaviour: what a block does when looked
// at, bumped into, stood in or clicked; a block overrides these and its states ask them.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The outline; a full cube unless the block says otherwise. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** What entities bump into: the outline, or nothing for a block without collision. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.collision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    /** A right click on the block that no held item handled. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    /** Called each tick for each entity whose box is inside this block's cell. */
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** Whether a block collides and whether it is air; nothing is mined or lit here, so strength and light are not kept. */
    public static class Properties {
        public boolean collision = true;
        public boolean air;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            collision = false;
            return this;
        }

        public Properties air() {
            air = true;
            collision = false;
            return this;
        }

        public Properties strength(float destroy, float resistance) {
            return this;
        }

        public Properties strength(float both) {
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> level) {
            return this;
        }
    }
}
