/*
 * Static predicates combine three tests: the tower-run protection check, the room editor level
 * check and an equality test against the training ground dimension key. They decide whether a
 * level gets random ticks, natural mob spawns, manual challenges, the deck screen and block
 * interaction. syncTrainingGroundEnvironment copies the overworld's day time and weather into the
 * training ground. Then, if players are present, it sends them rain and thunder packets so their
 * clients match. Interaction blocking reads a configured list whose entries are block ids, or tag
 * ids prefixed with "#"; an entry that fails to parse never matches.
 */
package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpireServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TowerDimensionRules {
    /**
     * Key of the training ground dimension; isTrainingGround compares levels against it by
     * equality, and the sync code looks the level up by it.
     */
    public static final ResourceKey<Level> TRAINING_GROUND_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("moonspire", "training_ground")
    );

    private TowerDimensionRules() {
    }

    public static boolean disablesRandomTicks(Level level) {
        return TowerRunManager.protectTowerLevel(level) || TowerRoomEditorManager.isEditorLevel(level);
    }

    public static boolean isTrainingGround(Level level) {
        // A null level returns false instead of throwing.
        return level != null && level.dimension().equals(TRAINING_GROUND_LEVEL);
    }

    public static boolean allowsManualChallenge(Level level) {
        return isTrainingGround(level);
    }

    /**
     * Example: outside the training ground with inTowerRun true this returns true; inside the
     * training ground it returns true whatever the flag.
     */
    public static boolean allowsDeckScreen(Level level, boolean inTowerRun) {
        return isTrainingGround(level) || inTowerRun;
    }

    /**
     * The training ground appears here but not in disablesRandomTicks, so random ticks keep
     * running there while natural spawns are blocked.
     */
    public static boolean blocksNaturalMobSpawns(Level level) {
        return TowerRunManager.protectTowerLevel(level)
                || TowerRoomEditorManager.isEditorLevel(level)
                || isTrainingGround(level);
    }

    public static void syncTrainingGroundEnvironment(MinecraftServer server) {
        if (server == null) {
            return;
        }

        ServerLevel overworld = server.overworld();
        ServerLevel trainingGround = server.getLevel(TRAINING_GROUND_LEVEL);
        // If the training ground level is not loaded, getLevel gives null and nothing is synced.
        if (overworld == null || trainingGround == null) {
            return;
        }

        // Read before the weather is copied, so the packet step can tell whether rain started or
        // stopped during this sync.
        boolean wasRaining = trainingGround.isRaining();

        trainingGround.setDayTime(overworld.getDayTime());
        // When both levels carry ServerLevelData, the weather timers are copied along with the
        // flags, so both count down alike. Otherwise only the rain and thunder flags are set, with
        // zero durations.
        if (overworld.getLevelData() instanceof net.minecraft.world.level.storage.ServerLevelData source
                && trainingGround.getLevelData() instanceof net.minecraft.world.level.storage.ServerLevelData target) {
            target.setClearWeatherTime(source.getClearWeatherTime());
            target.setRainTime(source.getRainTime());
            target.setThunderTime(source.getThunderTime());
            target.setRaining(source.isRaining());
            target.setThundering(source.isThundering());
        } else {
            trainingGround.setWeatherParameters(
                    0,
                    0,
                    overworld.isRaining(),
                    overworld.isThundering()
            );
        }

        syncTrainingGroundWeatherPackets(server, overworld, trainingGround, wasRaining);
    }

    private static void syncTrainingGroundWeatherPackets(MinecraftServer server, ServerLevel overworld, ServerLevel trainingGround, boolean wasRaining) {
        // With nobody in the training ground no packets are sent, though its level state was
        // already updated above.
        if (trainingGround.players().isEmpty()) {
            return;
        }

        // Start and stop rain events are sent only on a change, comparing the training ground's
        // state before the copy against the overworld's now.
        if (wasRaining != overworld.isRaining()) {
            ClientboundGameEventPacket.Type rainEvent = overworld.isRaining()
                    ? ClientboundGameEventPacket.START_RAINING
                    : ClientboundGameEventPacket.STOP_RAINING;
            // broadcastAll with a dimension sends only to players in that dimension.
            server.getPlayerList().broadcastAll(new ClientboundGameEventPacket(rainEvent, 0.0F), trainingGround.dimension());
        }

        // Rain and thunder strength go out on every call, even with no start/stop change, so the
        // client sky keeps matching the overworld's current levels.
        server.getPlayerList().broadcastAll(
                new ClientboundGameEventPacket(ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, overworld.getRainLevel(1.0F)),
                trainingGround.dimension()
        );
        server.getPlayerList().broadcastAll(
                new ClientboundGameEventPacket(ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, overworld.getThunderLevel(1.0F)),
                trainingGround.dimension()
        );
    }

    /**
     * Only levels under tower protection can block; a null level or position returns false before
     * any block lookup.
     */
    public static boolean blocksTowerInteraction(Level level, BlockPos pos) {
        return level != null
                && pos != null
                && TowerRunManager.protectTowerLevel(level)
                && isTowerInteractionBlacklisted(level.getBlockState(pos));
    }

    private static boolean isTowerInteractionBlacklisted(BlockState state) {
        if (state == null) {
            return false;
        }

        // The first matching entry is enough; an empty list blocks nothing.
        for (String entry : MoonSpireServerConfig.INSTANCE.towerInteractionBlacklist()) {
            if (matchesBlockListEntry(state, entry)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesBlockListEntry(BlockState state, String entry) {
        try {
            // An entry such as "#minecraft:logs" tests tag membership, while any other entry is
            // compared with the block's registry id, e.g. "minecraft:chest" matches only that
            // block.
            if (entry.startsWith("#")) {
                ResourceLocation tagId = ResourceLocation.parse(entry.substring(1));
                return state.is(TagKey.create(Registries.BLOCK, tagId));
            }

            ResourceLocation blockId = ResourceLocation.parse(entry);
            return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(blockId);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
