// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource: a vertex buffer per render type. The
// BufferSource records what each ended batch drew, so a run can read a frame's world lines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** One vertex as drawn: its position and colour. */
    record Vertex(float x, float y, float z, float red, float green, float blue) {
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> batches = new LinkedHashMap<>();
        private final List<Vertex> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return batches.computeIfAbsent(renderType, type -> new Batch());
        }

        public void endBatch(RenderType renderType) {
            Batch batch = batches.remove(renderType);
            if (batch != null) {
                drawn.addAll(batch.vertices);
            }
        }

        public void endBatch() {
            List.copyOf(batches.keySet()).forEach(this::endBatch);
        }

        /** The vertices of every ended batch, in drawing order. */
        public List<Vertex> drawn() {
            return drawn;
        }
    }

    final class Batch implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vertex(x, y, z, 1.0F, 1.0F, 1.0F));
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            Vertex last = vertices.removeLast();
            vertices.add(new Vertex(last.x(), last.y(), last.z(), red, green, blue));
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
