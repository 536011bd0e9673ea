package com.talrilia.moonspire.mixin;

import com.talrilia.moonspire.client.StompPlayerPoseHelper;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelStompMixin {
    /**
     * Runs after the vanilla pose is set, so the stomp's leg lift is added on top of the walk cycle.
     * The helper leaves every humanoid but a player unchanged.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void moonspire$applyStompPose(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo callback) {
        StompPlayerPoseHelper.apply((HumanoidModel<?>) (Object) this, entity, ageInTicks);
    }
}
