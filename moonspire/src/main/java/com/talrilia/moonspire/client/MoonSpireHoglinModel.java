/*
 * Extends the vanilla hoglin model so that, after the normal animation runs, a stomp pose from
 * StompModelAnimationConfig is layered onto nine named parts. The pose progress comes from
 * ClientBattleState for this entity's id, and zoglins and hoglins are looked up under separate
 * keys.
 */
package com.talrilia.moonspire.client;

import java.util.Map;

import net.minecraft.client.model.HoglinModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.HoglinBase;

/**
 * Vanilla-compatible hoglin geometry with Moon Spire stomp animation.
 */
public final class MoonSpireHoglinModel<T extends Mob & HoglinBase> extends HoglinModel<T> {
    private final Map<String, ModelPart> stompParts;

    /**
     * Captures the parts once by their vanilla child names; getChild throws if the root lacks any
     * of them, so the layer definition must keep these names.
     */
    public MoonSpireHoglinModel(ModelPart root) {
        super(root);
        ModelPart body = root.getChild("body");
        ModelPart head = root.getChild("head");
        this.stompParts = Map.of(
                "body", body,
                "mane", body.getChild("mane"),
                "head", head,
                "right_ear", head.getChild("right_ear"),
                "left_ear", head.getChild("left_ear"),
                "right_front_leg", root.getChild("right_front_leg"),
                "left_front_leg", root.getChild("left_front_leg"),
                "right_hind_leg", root.getChild("right_hind_leg"),
                "left_hind_leg", root.getChild("left_hind_leg")
        );
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The vanilla pose is set first so the stomp pose is applied on top of it instead of being
        // overwritten.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        String entityKey = entity instanceof Zoglin ? "zoglin" : "hoglin";
        StompModelAnimationConfig.current().apply(entityKey, this.stompParts,
                ClientBattleState.visualStompPoseProgress(entity.getId(), partialTick(entity, ageInTicks)));
    }

    /**
     * ageInTicks is tickCount plus the frame's partial tick, so subtracting tickCount recovers
     * that fraction, clamped to 0..1; for example, 100.4 at tickCount 100 gives 0.4.
     */
    private static float partialTick(Mob entity, float ageInTicks) {
        return Math.max(0.0F, Math.min(1.0F, ageInTicks - entity.tickCount));
    }
}
