package com.talrilia.moonspire.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talrilia.moonspire.battle.BattleSnapshot;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the stomp wave of StompWaveAnimationConfig at the feet of each monster of the battle whose stomp is playing:
 * a flat square of the wave texture per layer, growing from the start to the end radius over the stomp and fading
 * out as it grows. Each later layer starts layerDelay of the stomp after the one before and is fainter by the falloff.
 */
public final class StompWaveRenderer {
    /** The texture's corners in drawing order around the square. */
    private static final float[] CORNER_U = {0.0F, 0.0F, 1.0F, 1.0F};
    private static final float[] CORNER_V = {0.0F, 1.0F, 1.0F, 0.0F};

    private StompWaveRenderer() {
    }

    public static void render(PoseStack poseStack, Camera camera, MultiBufferSource.BufferSource bufferSource, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !ClientBattleState.active()) {
            return;
        }
        StompWaveAnimationConfig config = StompWaveAnimationConfig.current();
        RenderType renderType = RenderType.entityTranslucent(config.texture());
        VertexConsumer consumer = bufferSource.getBuffer(renderType);
        for (BattleSnapshot.Combatant combatant : ClientBattleState.snapshot().combatants()) {
            float progress = ClientBattleState.visualStompPoseProgress(combatant.entityId(), partialTick);
            Entity monster = combatant.player() || progress <= 0.0F ? null : minecraft.level.getEntity(combatant.entityId());
            if (monster == null) {
                continue;
            }
            // The pose stack is camera-relative, as in TowerRoomEditorWorldOverlay.
            Vec3 feet = monster.position().subtract(camera.getPosition()).add(0.0D, config.yOffset(), 0.0D);
            // The speed is degrees a tick of the monster's age, the clock its model animates by.
            float rotation = (float) Math.toRadians(config.rotationDegrees() + config.rotationSpeedDegrees() * (monster.tickCount + partialTick));
            for (int layer = 0; layer < config.layerCount(); layer++) {
                float layerProgress = progress - layer * config.layerDelay();
                if (layerProgress > 0.0F) {
                    float alpha = config.alpha() * (1.0F - layerProgress) * (float) Math.pow(config.layerAlphaFalloff(), layer);
                    drawLayer(poseStack.last(), consumer, feet, Mth.lerp(layerProgress, config.startRadius(), config.endRadius()), rotation,
                            config, alpha);
                }
            }
        }
        // Flushes the wave's batch now, as the overlay does its lines.
        bufferSource.endBatch(renderType);
    }

    private static void drawLayer(PoseStack.Pose pose, VertexConsumer consumer, Vec3 feet, float radius, float rotation,
            StompWaveAnimationConfig config, float alpha) {
        float cos = Mth.cos(rotation);
        float sin = Mth.sin(rotation);
        for (int corner = 0; corner < 4; corner++) {
            float x = (CORNER_U[corner] * 2.0F - 1.0F) * radius;
            float z = (CORNER_V[corner] * 2.0F - 1.0F) * radius;
            consumer.addVertex(pose, (float) feet.x + x * cos - z * sin, (float) feet.y, (float) feet.z + x * sin + z * cos)
                    .setColor(config.red() / 255.0F, config.green() / 255.0F, config.blue() / 255.0F, alpha)
                    .setUv(CORNER_U[corner], CORNER_V[corner])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, 0.0F, 1.0F, 0.0F);
        }
    }
}
