// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.HumanoidModel: a humanoid's model; the mod's stomp pose
// moves its right leg. setupAnim is where the mod's mixin adds that pose; the stand-in draws no entities, so it sets no
// pose of its own.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart rightLeg;

    public HumanoidModel(ModelPart root) {
        this.rightLeg = root.getChild("right_leg");
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
