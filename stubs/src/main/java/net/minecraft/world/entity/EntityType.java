// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType: how to make an entity and how big it is.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

/**
 * These types hold only a factory and a size; the game's EntityType also carries a category,
 * tracking range, update interval and more.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>of(null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Villager> VILLAGER = register("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Slime> SLIME = register("slime",
            Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube",
            Builder.<MagmaCube>of(MagmaCube::new, MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<Hoglin> HOGLIN = register("hoglin",
            Builder.<Hoglin>of(Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Zoglin> ZOGLIN = register("zoglin",
            Builder.<Zoglin>of(Zoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Ravager> RAVAGER = register("ravager",
            Builder.<Ravager>of(Ravager::new, MobCategory.MONSTER).sized(1.95F, 2.2F));

    static {
        // Monsters the mod's default data names, with their sizes in the game; the zombie kinds are zombies,
        // the others plain monsters.
        registerZombie("husk", 0.6F, 1.95F);
        registerZombie("drowned", 0.6F, 1.95F);
        registerZombie("zombie_villager", 0.6F, 1.95F);
        registerZombie("zombified_piglin", 0.6F, 1.95F);
        // The game gives skeletons, spiders and the others their own classes, such as Skeleton or
        // Husk; here they are plain Monster or Zombie.
        registerMonster("skeleton", 0.6F, 1.99F);
        registerMonster("stray", 0.6F, 1.99F);
        registerMonster("bogged", 0.6F, 1.99F);
        registerMonster("spider", 1.4F, 0.9F);
        registerMonster("cave_spider", 0.7F, 0.5F);
        registerMonster("witch", 0.6F, 1.95F);
        registerMonster("pillager", 0.6F, 1.95F);
        registerMonster("piglin", 0.6F, 1.95F);
        registerMonster("warden", 0.9F, 2.9F);
        registerMonster("enderman", 0.6F, 2.9F);
        registerMonster("endermite", 0.4F, 0.3F);
        registerMonster("shulker", 1.0F, 1.0F);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** Loading this class registers the entity types above; BuiltInRegistries calls this, as the game's bootstrap does. */
    public static void bootstrap() {
    }

    private static void registerZombie(String name, float width, float height) {
        register(name, Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(width, height));
    }

    private static void registerMonster(String name, float width, float height) {
        register(name, Builder.<Monster>of(Monster::new, MobCategory.MONSTER).sized(width, height));
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /** "entity.namespace.path", the key of the type's name. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is dropped here, unlike the game, where getCategory on the built type
         * returns it.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float newWidth, float newHeight) {
            width = newWidth;
            height = newHeight;
            return this;
        }

        /**
         * The game stores this range, counted in chunks; here it is ignored.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        /** How often the server sends the entity's moves; one process needs no sending. */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        /**
         * The id is ignored here; the game's build uses it to look up a data-fixer type.
         */
        public EntityType<T> build(String id) {
            return new EntityType<>(factory, width, height);
        }
    }
}
