// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: the host asks before a mob spawns by itself.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final ServerLevel level;

    protected MobSpawnEvent(Mob entity, ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** Posted for a natural, spawner or structure spawn; FAIL stops the spawn. */
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result {
            SUCCEED, DEFAULT, FAIL
        }

        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob entity, ServerLevel level, MobSpawnType spawnType) {
            super(entity, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public void setResult(Result value) {
            result = value;
        }

        public Result getResult() {
            return result;
        }
    }
}
