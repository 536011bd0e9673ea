/*
 * Extends the vanilla ravager model. After the usual animation is set up each frame, it layers the
 * stomp curve stored under the key ravager onto six named parts, at the stomp progress that
 * ClientBattleState gives for this entity.
 */
package com.talrilia.moonspire.client;

import java.util.Map;

import net.minecraft.client.model.RavagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Ravager;

public final class MoonSpireRavagerModel extends RavagerModel {
    /**
     * These names are the keys that a curve's parts must use. The head is looked up under the neck
     * because it is the neck's child.
     */
    private final Map<String, ModelPart> stompParts;

    public MoonSpireRavagerModel(ModelPart root) {
        super(root);
        ModelPart neck = root.getChild("neck");
        this.stompParts = Map.of(
                "neck", neck,
                "head", neck.getChild("head"),
                "right_hind_leg", root.getChild("right_hind_leg"),
                "left_hind_leg", root.getChild("left_hind_leg"),
                "right_front_leg", root.getChild("right_front_leg"),
                "left_front_leg", root.getChild("left_front_leg")
        );
    }

    @Override
    public void setupAnim(Ravager entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float progress = ClientBattleState.visualStompPoseProgress(entity.getId(), partialTick(entity, ageInTicks));
        StompModelAnimationConfig.current().apply("ravager", this.stompParts, progress);
    }

    /**
     * Subtracting the whole tick count from ageInTicks leaves the fraction of the current tick,
     * clamped to [0, 1].
     */
    private static float partialTick(Ravager entity, float ageInTicks) {
        return Math.max(0.0F, Math.min(1.0F, ageInTicks - entity.tickCount));
    }
}
