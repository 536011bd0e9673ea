/*
 * Adds a stomp pose to a player model's right leg. The leg lifts and tilts as progress rises to
 * 0.70 and comes back down by 0.92, then a short landing kick fades out by 1.0. Values are added
 * to the pose the model already holds, so this must run after the model sets its own animation for
 * the frame.
 */
package com.talrilia.moonspire.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class StompPlayerPoseHelper {
    private static final float LIFT_PEAK_PROGRESS = 0.70F;
    private static final float LAND_PROGRESS = 0.92F;
    private static final float MAX_LEG_LIFT_ROTATION = -0.95F;
    private static final float MAX_LEG_LIFT_Y_OFFSET = -2.40F;
    private static final float MAX_LEG_LIFT_Z_OFFSET = 1.10F;

    private StompPlayerPoseHelper() {
    }

    /**
     * Non-players, and a progress of 0 or less, leave the model untouched.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof Player)) {
            return;
        }

        float partialTick = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        float progress = ClientBattleState.visualStompPoseProgress(entity.getId(), partialTick);
        if (progress <= 0.0F) {
            return;
        }

        // At a progress of 0.35, lift is 0.5, which adds −0.475 to xRot, −1.2 to y and 0.55 to z.
        float lift = liftAmount(progress);
        float impact = impactAmount(progress);

        ModelPart rightLeg = model.rightLeg;
        rightLeg.xRot += MAX_LEG_LIFT_ROTATION * lift + 0.18F * impact;
        rightLeg.yRot += 0.06F * lift;
        rightLeg.zRot += 0.04F * lift;
        rightLeg.y += MAX_LEG_LIFT_Y_OFFSET * lift;
        rightLeg.z += MAX_LEG_LIFT_Z_OFFSET * lift - 0.35F * impact;
    }

    private static float liftAmount(float progress) {
        float clamped = Mth.clamp(progress, 0.0F, 1.0F);
        if (clamped <= LIFT_PEAK_PROGRESS) {
            return smooth(clamped / LIFT_PEAK_PROGRESS);
        }
        if (clamped <= LAND_PROGRESS) {
            return 1.0F - smooth((clamped - LIFT_PEAK_PROGRESS) / (LAND_PROGRESS - LIFT_PEAK_PROGRESS));
        }
        return 0.0F;
    }

    /**
     * Impact is 1 at exactly 0.92 and eases to 0 by 1.0. At 0.96 it is 0.5, which adds 0.09 to
     * xRot and −0.175 to z.
     */
    private static float impactAmount(float progress) {
        if (progress < LAND_PROGRESS) {
            return 0.0F;
        }
        return 1.0F - smooth((Mth.clamp(progress, LAND_PROGRESS, 1.0F) - LAND_PROGRESS) / (1.0F - LAND_PROGRESS));
    }

    private static float smooth(float value) {
        float t = Mth.clamp(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
