// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.HoglinModel: the hoglin's model over its baked parts. The
// stand-in draws no entities, so it sets no pose of its own.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.hoglin.HoglinBase;

public class HoglinModel<T extends Mob & HoglinBase> extends EntityModel<T> {
    public HoglinModel(ModelPart root) {
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
