// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.PoseStack: a stack of translate-and-scale poses (no rotation is called).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Unlike Minecraft's PoseStack, whose poses hold a 4x4 pose matrix and a normal matrix, each pose
 * here keeps only an offset and a per-axis scale, so it has no rotation.
 */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F));
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("Pose stack is empty");
        }
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.x += x * pose.scaleX;
        pose.y += y * pose.scaleY;
        pose.z += z * pose.scaleZ;
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.scaleX *= x;
        pose.scaleY *= y;
        pose.scaleZ *= z;
    }

    public Pose last() {
        return poses.peek();
    }

    /** One pose: a point p is drawn at offset + scale * p. */
    public static final class Pose {
        private float x;
        private float y;
        private float z;
        private float scaleX;
        private float scaleY;
        private float scaleZ;

        Pose(float x, float y, float z, float scaleX, float scaleY, float scaleZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
        }

        Pose copy() {
            return new Pose(x, y, z, scaleX, scaleY, scaleZ);
        }

        public float transformX(float value) {
            return x + scaleX * value;
        }

        public float transformY(float value) {
            return y + scaleY * value;
        }

        public float transformZ(float value) {
            return z + scaleZ * value;
        }

        public float scaleX() {
            return scaleX;
        }

        public float scaleY() {
            return scaleY;
        }
    }
}
