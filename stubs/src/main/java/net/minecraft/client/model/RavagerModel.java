// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.RavagerModel: the ravager's model over its baked parts. The
// stand-in draws no entities, so it sets no pose of its own.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Ravager;

public class RavagerModel extends EntityModel<Ravager> {
    public RavagerModel(ModelPart root) {
    }

    @Override
    public void setupAnim(Ravager entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
