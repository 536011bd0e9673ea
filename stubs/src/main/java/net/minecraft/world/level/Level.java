// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level: blocks kept in a map (air where unset) and entities in a list.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int height;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** How many non-air blocks each section holds, so a section can tell it has only air without a scan. */
    private final Map<Long, Integer> sectionBlockCounts = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final PrimaryLevelData levelData = new PrimaryLevelData();

    /** The overworld's build range, from y -64 up to 320. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any position without a stored state gives air here, even outside the build height, where
        // the game gives void air.
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /**
     * Places a state. A block entity stays while its block stays; a replaced container spills its items as
     * the game's chests do, whatever the flags. Outside the build height nothing is placed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are not read: whatever they say, no neighbor updates, shape updates or client
        // sync happen here, while the game acts on them.
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        long section = SectionPos.asLong(pos);
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        int change = (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        if (change != 0) {
            sectionBlockCounts.merge(section, change, Integer::sum);
            sectionBlockCounts.remove(section, 0);
        }
        if (old.getBlock() != state.getBlock()) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed instanceof Container container && !isClientSide) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.removeItemNoUpdate(slot);
                    if (!stack.isEmpty()) {
                        addFreshEntity(new ItemEntity(this, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
                    }
                }
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    blockEntities.put(key, created);
                }
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Block entities whose position lies in the given chunk column. */
    public Set<BlockPos> blockEntityPositions(int chunkX, int chunkZ) {
        Set<BlockPos> positions = new HashSet<>();
        for (BlockEntity blockEntity : blockEntities.values()) {
            BlockPos pos = blockEntity.getBlockPos();
            if (SectionPos.blockToSectionCoord(pos.getX()) == chunkX && SectionPos.blockToSectionCoord(pos.getZ()) == chunkZ) {
                positions.add(pos);
            }
        }
        return positions;
    }

    /** Whether the section at these section coordinates holds no block but air. */
    public boolean sectionHasOnlyAir(int sectionX, int sectionY, int sectionZ) {
        return !sectionBlockCounts.containsKey(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    public int getMaxBuildHeight() {
        return minBuildHeight + height;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public int getMinSection() {
        return SectionPos.blockToSectionCoord(getMinBuildHeight());
    }

    public int getSectionsCount() {
        return SectionPos.blockToSectionCoord(getMaxBuildHeight() - 1) - getMinSection() + 1;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    /** Where players join and respawn unless told otherwise. */
    public BlockPos getSharedSpawnPos() {
        // This is a fixed point here, where the game reads the spawn point from the level data.
        return new BlockPos(0, 64, 0);
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    /** The weather changes at once here, without the game's fade. */
    public float getRainLevel(float partialTick) {
        return isRaining() ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        return isThundering() ? 1.0F : 0.0F;
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    /** Thunder needs rain, as in the game. */
    public boolean isThundering() {
        return levelData.isRaining() && levelData.isThundering();
    }

    /** Nothing is heard here. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Free of block collisions; entities don't block here, as only boats and shulkers do in the game. */
    public boolean noCollision(Entity entity, AABB box) {
        // Only the cells the box overlaps are tested. The game also looks one cell further, to
        // catch taller shapes such as fences, and it checks the world border.
        for (int x = Mth.floor(box.minX); x < Mth.ceil(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y < Mth.ceil(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z < Mth.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(pos).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        if (!isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        // The same entity added twice is listed twice here, where the game's server level refuses
        // an entity whose UUID is already present.
        entities.add(entity);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities.stream().filter(entity -> entity != except && entity.isAlive()
                && entity.getBoundingBox().intersects(box) && filter.test(entity)).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return entities.stream().filter(type::isInstance).map(type::cast).filter(entity -> entity.isAlive()
                && entity.getBoundingBox().intersects(box) && filter.test(entity)).toList();
    }

    public Entity getEntity(int id) {
        return entities.stream().filter(entity -> entity.getId() == id).findFirst().orElse(null);
    }

    public List<Entity> allEntities() {
        return List.copyOf(entities);
    }
}
