/*
 * Sets the random tick speed passed into ServerLevel.tickChunk to 0 for any level that
 * TowerDimensionRules marks, so chunks there get no random block ticks; every other level keeps
 * the speed it was given.
 */
package com.talrilia.moonspire.mixin;

import com.talrilia.moonspire.tower.TowerDimensionRules;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ServerLevel.class)
public abstract class ServerLevelRandomTickMixin {
    @ModifyVariable(method = "tickChunk", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int moonspire$disableTowerRandomTicks(int randomTickSpeed) {
        return TowerDimensionRules.disablesRandomTicks((ServerLevel) (Object) this) ? 0 : randomTickSpeed;
    }
}
