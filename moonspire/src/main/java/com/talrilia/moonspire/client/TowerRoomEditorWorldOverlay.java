/*
 * Draws the room editor's wireframe in the world: the room, player spawn, monster spawn and
 * trigger areas as coloured line boxes, plus a flat arrow above each spawn box that shows its
 * facing yaw. Boxes and arrow points are read from ClientTowerRoomEditorState and cached by that
 * state's revision number, so they are rebuilt only when the revision changes. warmupGeometry can
 * fill the cache before the first frame. Drawing happens only while the editor state is active and
 * the client is in the editor dimension. Every vertex is given relative to the camera position.
 */
package com.talrilia.moonspire.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talrilia.moonspire.tower.TowerRoomEditorManager;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TowerRoomEditorWorldOverlay {
    /**
     * The MIN_VALUE start means the first geometry call rebuilds, unless revision returns
     * MIN_VALUE itself, in which case the empty geometry stays in use.
     */
    private static int cachedRevision = Integer.MIN_VALUE;
    private static OverlayGeometry cachedGeometry = OverlayGeometry.empty();

    private TowerRoomEditorWorldOverlay() {
    }

    public static void render(PoseStack poseStack, Camera camera, MultiBufferSource.BufferSource bufferSource) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !ClientTowerRoomEditorState.active()) {
            return;
        }
        if (!minecraft.level.dimension().equals(TowerRoomEditorManager.EDITOR_LEVEL)) {
            return;
        }

        Vec3 cameraPos = camera.getPosition();
        OverlayGeometry geometry = geometry();
        // Colours are RGBA floats from 0 to 1: blue for the room, green for the player spawn box
        // and arrow, yellow for the monster spawn box and arrow, red for the trigger box.
        renderBox(poseStack, bufferSource, cameraPos, geometry.roomBox(), 0.25F, 0.58F, 1.0F, 0.9F);
        renderBox(poseStack, bufferSource, cameraPos, geometry.playerSpawnBox(), 0.25F, 1.0F, 0.25F, 0.95F);
        renderBox(poseStack, bufferSource, cameraPos, geometry.monsterSpawnBox(), 1.0F, 0.88F, 0.18F, 0.95F);
        renderSpawnArrow(poseStack, bufferSource, cameraPos, geometry.playerArrow(), 0.25F, 1.0F, 0.25F, 0.95F);
        renderSpawnArrow(poseStack, bufferSource, cameraPos, geometry.monsterArrow(), 1.0F, 0.88F, 0.18F, 0.95F);
        renderBox(poseStack, bufferSource, cameraPos, geometry.triggerBox(), 1.0F, 0.2F, 0.18F, 0.9F);
        // Flushes the line buffer at once, so the overlay lines are drawn during this call rather
        // than with a later batch.
        bufferSource.endBatch(RenderType.lines());
    }

    public static void warmupGeometry() {
        if (ClientTowerRoomEditorState.active()) {
            geometry();
        }
    }

    /**
     * Returns the cached geometry while the revision is unchanged; otherwise it reads all four
     * boxes and both yaws again and caches the result under the new revision.
     */
    private static OverlayGeometry geometry() {
        int revision = ClientTowerRoomEditorState.revision();
        if (cachedRevision == revision) {
            return cachedGeometry;
        }

        cachedRevision = revision;
        cachedGeometry = new OverlayGeometry(
                ClientTowerRoomEditorState.roomBox(),
                ClientTowerRoomEditorState.playerSpawnBox(),
                ClientTowerRoomEditorState.monsterSpawnBox(),
                ClientTowerRoomEditorState.triggerBox(),
                arrow(ClientTowerRoomEditorState.playerSpawnBox(), ClientTowerRoomEditorState.playerSpawnYaw()),
                arrow(ClientTowerRoomEditorState.monsterSpawnBox(), ClientTowerRoomEditorState.monsterSpawnYaw())
        );
        return cachedGeometry;
    }

    private static void renderBox(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, AABB box, float red, float green, float blue, float alpha) {
        if (box == null) {
            return;
        }
        // Shifts the world-space box by minus the camera position to match the camera-relative
        // pose.
        AABB cameraRelative = box.move(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), cameraRelative, red, green, blue, alpha);
    }

    private static ArrowGeometry arrow(AABB box, float yaw) {
        if (box == null) {
            return null;
        }

        // Forward is (-sin yaw, 0, cos yaw): yaw 0 points along +Z and yaw 90 points along -X.
        double radians = yaw * ((float) Math.PI / 180.0F);
        Vec3 forward = new Vec3(-Mth.sin((float) radians), 0.0D, Mth.cos((float) radians));
        // The arrow floats 0.18 blocks above the top face, centred over the box.
        Vec3 center = new Vec3((box.minX + box.maxX) * 0.5D, box.maxY + 0.18D, (box.minZ + box.maxZ) * 0.5D);
        // The shaft runs from 0.28 behind the centre to 0.72 ahead of it, a length of one block.
        Vec3 start = center.subtract(forward.scale(0.28D));
        Vec3 end = center.add(forward.scale(0.72D));
        // Each barb is forward turned by 145 degrees either way, so it points back from the tip.
        // For forward (0,0,1), the left barb is about (-0.18, 0, -0.26).
        Vec3 left = rotateY(forward, 145.0D).scale(0.32D);
        Vec3 right = rotateY(forward, -145.0D).scale(0.32D);
        return new ArrowGeometry(start, end, end.add(left), end.add(right));
    }

    /**
     * A null arrow means its spawn box was absent, and nothing is drawn.
     */
    private static void renderSpawnArrow(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, ArrowGeometry arrow, float red, float green, float blue, float alpha) {
        if (arrow == null) {
            return;
        }

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        renderLine(poseStack, consumer, cameraPos, arrow.start(), arrow.end(), red, green, blue, alpha);
        renderLine(poseStack, consumer, cameraPos, arrow.end(), arrow.left(), red, green, blue, alpha);
        renderLine(poseStack, consumer, cameraPos, arrow.end(), arrow.right(), red, green, blue, alpha);
    }

    /**
     * Rotates in the XZ plane about the Y axis and keeps y unchanged.
     */
    private static Vec3 rotateY(Vec3 vector, double degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos);
    }

    private static void renderLine(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPos, Vec3 from, Vec3 to, float red, float green, float blue, float alpha) {
        PoseStack.Pose pose = poseStack.last();
        float x1 = (float) (from.x - cameraPos.x);
        float y1 = (float) (from.y - cameraPos.y);
        float z1 = (float) (from.z - cameraPos.z);
        float x2 = (float) (to.x - cameraPos.x);
        float y2 = (float) (to.y - cameraPos.y);
        float z2 = (float) (to.z - cameraPos.z);
        // The lines render type takes the segment direction as its normal, so both vertices carry
        // the same unit vector from the start point to the end point.
        Vec3 normal = to.subtract(from).normalize();
        consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Any field may be null when the editor state has no such box; renderBox and renderSpawnArrow
     * skip null values.
     */
    private record OverlayGeometry(
            AABB roomBox,
            AABB playerSpawnBox,
            AABB monsterSpawnBox,
            AABB triggerBox,
            ArrowGeometry playerArrow,
            ArrowGeometry monsterArrow
    ) {
        private static OverlayGeometry empty() {
            return new OverlayGeometry(null, null, null, null, null, null);
        }
    }

    private record ArrowGeometry(Vec3 start, Vec3 end, Vec3 left, Vec3 right) {
    }
}
