/*
 * Draws the room editor's guides in world space. The room, player spawn, monster spawn and trigger
 * boxes become coloured line boxes, and an arrow above each spawn box shows its facing yaw.
 * Drawing runs only while the client editor state is active and the player is in the editor
 * dimension. Every point has the camera position subtracted, so the pose stack passed in must be
 * camera-relative. All geometry goes into the lines render type and is flushed at the end of
 * render.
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
	private TowerRoomEditorWorldOverlay() {
	}

	/**
	 * Colours: blue for the room, green for the player spawn, yellow for the monster spawn, red
	 * for the trigger. Any box that is null is skipped, together with its arrow.
	 */
	public static void render(PoseStack poseStack, Camera camera, MultiBufferSource.BufferSource bufferSource) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null || !ClientTowerRoomEditorState.active()) {
			return;
		}
		if (!minecraft.level.dimension().equals(TowerRoomEditorManager.EDITOR_LEVEL)) {
			return;
		}

		Vec3 cameraPos = camera.getPosition();
		renderBox(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.roomBox(), 0.25F, 0.58F, 1.0F, 0.90F);
		renderBox(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.playerSpawnBox(), 0.25F, 1.0F, 0.25F, 0.95F);
		renderBox(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.monsterSpawnBox(), 1.0F, 0.88F, 0.18F, 0.95F);
		renderSpawnArrow(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.playerSpawnBox(), ClientTowerRoomEditorState.playerSpawnYaw(), 0.25F, 1.0F, 0.25F, 0.95F);
		renderSpawnArrow(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.monsterSpawnBox(), ClientTowerRoomEditorState.monsterSpawnYaw(), 1.0F, 0.88F, 0.18F, 0.95F);
		renderBox(poseStack, bufferSource, cameraPos, ClientTowerRoomEditorState.triggerBox(), 1.0F, 0.20F, 0.18F, 0.90F);
		// Flushes the queued line geometry so it is drawn within this call.
		bufferSource.endBatch(RenderType.lines());
	}

	private static void renderBox(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, AABB box, float red, float green, float blue, float alpha) {
		if (box == null) {
			return;
		}
		// World coordinates are shifted by the camera position because the pose stack is
		// camera-relative.
		AABB cameraRelative = box.move(-cameraPos.x, -cameraPos.y, -cameraPos.z);
		LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), cameraRelative, red, green, blue, alpha);
	}

	/**
	 * Yaw is in degrees, and forward (−sin, 0, cos) follows Minecraft's yaw convention, so yaw 90
	 * points along −X. The shaft runs from 0.28 behind to 0.72 ahead of a point 0.18 above the
	 * box's top centre. Two 0.32-long head strokes leave the tip at ±145° from forward.
	 */
	private static void renderSpawnArrow(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, AABB box, float yaw, float red, float green, float blue, float alpha) {
		if (box == null) {
			return;
		}
		double radians = yaw * Mth.DEG_TO_RAD;
		Vec3 forward = new Vec3(-Mth.sin((float) radians), 0.0, Mth.cos((float) radians));
		Vec3 center = new Vec3((box.minX + box.maxX) * 0.5, box.maxY + 0.18, (box.minZ + box.maxZ) * 0.5);
		Vec3 start = center.subtract(forward.scale(0.28));
		Vec3 end = center.add(forward.scale(0.72));
		Vec3 left = rotateY(forward, 145.0).scale(0.32);
		Vec3 right = rotateY(forward, -145.0).scale(0.32);

		var consumer = bufferSource.getBuffer(RenderType.lines());
		renderLine(poseStack, consumer, cameraPos, start, end, red, green, blue, alpha);
		renderLine(poseStack, consumer, cameraPos, end, end.add(left), red, green, blue, alpha);
		renderLine(poseStack, consumer, cameraPos, end, end.add(right), red, green, blue, alpha);
	}

	/**
	 * Rotates in the XZ plane and keeps y. Forward (0,0,1) rotated by 145° gives about (−0.57, 0,
	 * −0.82), pointing back and to one side.
	 */
	private static Vec3 rotateY(Vec3 vector, double degrees) {
		double radians = Math.toRadians(degrees);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos);
	}

	/**
	 * Each segment is two vertices. Both carry the segment direction as their normal, which the
	 * lines render type expects.
	 */
	private static void renderLine(PoseStack poseStack, VertexConsumer consumer, Vec3 cameraPos, Vec3 from, Vec3 to, float red, float green, float blue, float alpha) {
		PoseStack.Pose pose = poseStack.last();
		float x1 = (float) (from.x - cameraPos.x);
		float y1 = (float) (from.y - cameraPos.y);
		float z1 = (float) (from.z - cameraPos.z);
		float x2 = (float) (to.x - cameraPos.x);
		float y2 = (float) (to.y - cameraPos.y);
		float z2 = (float) (to.z - cameraPos.z);
		Vec3 normal = to.subtract(from).normalize();
		consumer.addVertex(pose, x1, y1, z1).setColor(red, green, blue, alpha).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
		consumer.addVertex(pose, x2, y2, z2).setColor(red, green, blue, alpha).setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
	}
}
