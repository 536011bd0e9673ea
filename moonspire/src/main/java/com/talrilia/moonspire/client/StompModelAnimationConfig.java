/*
 * Loads per-entity stomp keyframe curves from battle_animations/stomp_pose.json in the moonspire
 * namespace, falls back to built-in curves, and layers the curves onto model parts. Models call
 * current().apply each frame with a part map and a progress; the curve finds the two keyframes
 * around that progress, eases between them and applies the result to each part. Rotations are
 * added to what the model set this frame. Positions are written as a remembered base plus an
 * offset, tracked in two identity maps that every model shares. The config loads lazily on first
 * use and is kept until reload() is called.
 */
package com.talrilia.moonspire.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

public final class StompModelAnimationConfig {
    private static final ResourceLocation CONFIG_RESOURCE = ResourceLocation.fromNamespaceAndPath("moonspire", "battle_animations/stomp_pose.json");
    /**
     * Holds each part's position from before a curve last moved it. Positions are set from this
     * base plus the offset, so offsets do not pile up frame after frame. Keys are compared by
     * instance.
     */
    private static final Map<ModelPart, PartBase> BASE_POSES = new IdentityHashMap<>();
    /**
     * Holds the position last written to each part, so a position the model set anew can be told
     * apart from one left over from the previous apply.
     */
    private static final Map<ModelPart, PartBase> WRITTEN_POSES = new IdentityHashMap<>();
    /**
     * Holds the loaded config, shared by every caller. It stays null until the first call to
     * current().
     */
    private static StompModelAnimationConfig cached;

    private final Map<String, AnimationCurve> animations;

    private StompModelAnimationConfig(Map<String, AnimationCurve> animations) {
        this.animations = animations;
    }

    public static StompModelAnimationConfig current() {
        if (cached == null) {
            cached = load();
        }
        return cached;
    }

    /**
     * Clears both pose maps as well, so the first apply under the new curves recaptures each
     * part's base from the model.
     */
    public static void reload() {
        BASE_POSES.clear();
        WRITTEN_POSES.clear();
        cached = load();
    }

    /**
     * A key with no curve leaves the parts untouched. Progress outside [0, 1] is clamped first, so
     * 1.5 behaves as 1.
     */
    public void apply(String entityKey, Map<String, ModelPart> parts, float progress) {
        AnimationCurve curve = animations.get(entityKey);
        if (curve == null) {
            return;
        }
        curve.apply(parts, Mth.clamp(progress, 0.0F, 1.0F));
    }

    /**
     * Any failure ends in the built-in defaults: no client or resource manager, a missing file, an
     * unreadable stream, or text that is not a JSON object.
     */
    private static StompModelAnimationConfig load() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getResourceManager() == null) {
            return defaults();
        }
        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(CONFIG_RESOURCE);
            if (resource.isPresent()) {
                try (InputStream input = resource.get().open()) {
                    String raw = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                    return fromJson(JsonParser.parseString(raw).getAsJsonObject());
                }
            }
        } catch (IOException | RuntimeException ignored) {
            return defaults();
        }
        return defaults();
    }

    /**
     * Times are fractions of progress, and the first three transform numbers are degrees. The
     * first and last keyframes have no parts, so every part eases in from a zero transform and
     * back to it. The six-number transforms also carry a position offset, such as −6 on y for the
     * ravager's left front leg.
     */
    private static StompModelAnimationConfig defaults() {
        Map<String, AnimationCurve> curves = new HashMap<>();
        curves.put("ravager", new AnimationCurve(List.of(
                new Keyframe(0.0F, Map.of()),
                new Keyframe(0.695711F, Map.of("left_front_leg", transform(0.0F, 0.0F, 0.0F, 0.0F, -6.0F, 0.0F))),
                new Keyframe(0.913075F, Map.of("left_front_leg", transform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F))),
                new Keyframe(1.0F, Map.of())
        )));
        curves.put("hoglin", new AnimationCurve(List.of(
                new Keyframe(0.0F, Map.of()),
                new Keyframe(0.32F, Map.of(
                        "head", transform(9.0F, 0.0F, 0.0F),
                        "right_front_leg", transform(24.0F, 0.0F, 0.0F),
                        "left_front_leg", transform(-10.0F, 0.0F, 0.0F),
                        "right_ear", transform(0.0F, 0.0F, -7.0F),
                        "left_ear", transform(0.0F, 0.0F, 7.0F)
                )),
                new Keyframe(0.56F, Map.of(
                        "head", transform(-22.0F, 0.0F, 0.0F),
                        "right_front_leg", transform(-30.0F, 0.0F, 0.0F),
                        "left_front_leg", transform(12.0F, 0.0F, 0.0F),
                        "right_hind_leg", transform(8.0F, 0.0F, 0.0F),
                        "left_hind_leg", transform(-8.0F, 0.0F, 0.0F),
                        "right_ear", transform(0.0F, 0.0F, 10.0F),
                        "left_ear", transform(0.0F, 0.0F, -10.0F)
                )),
                new Keyframe(0.78F, Map.of(
                        "head", transform(-5.0F, 0.0F, 0.0F),
                        "right_front_leg", transform(5.0F, 0.0F, 0.0F)
                )),
                new Keyframe(1.0F, Map.of())
        )));
        curves.put("zoglin", new AnimationCurve(List.of(
                new Keyframe(0.0F, Map.of()),
                new Keyframe(0.75F, Map.of("left_front_leg", transform(-30.0F, 0.0F, 0.0F, 0.0F, -3.0F, 0.0F))),
                new Keyframe(0.913075F, Map.of("left_front_leg", transform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F))),
                new Keyframe(1.0F, Map.of())
        )));
        return new StompModelAnimationConfig(curves);
    }

    /**
     * Entries that are not objects are skipped, and so are curves that end up with no keyframes.
     * If none are left, the full default set is used instead; it is not merged with the file.
     */
    private static StompModelAnimationConfig fromJson(JsonObject root) {
        if (root == null || !root.has("entities") || !root.get("entities").isJsonObject()) {
            return defaults();
        }
        Map<String, AnimationCurve> curves = new HashMap<>();
        JsonObject entities = root.getAsJsonObject("entities");
        for (Map.Entry<String, JsonElement> entry : entities.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            AnimationCurve curve = curve(entry.getValue().getAsJsonObject());
            if (!curve.keyframes().isEmpty()) {
                curves.put(entry.getKey(), curve);
            }
        }
        return curves.isEmpty() ? defaults() : new StompModelAnimationConfig(curves);
    }

    /**
     * Drops keyframe entries that are not objects and sorts the rest by time, because apply scans
     * them in order. The sort is stable, so keyframes with equal times keep their file order.
     */
    private static AnimationCurve curve(JsonObject root) {
        if (root == null || !root.has("keyframes") || !root.get("keyframes").isJsonArray()) {
            return new AnimationCurve(List.of());
        }
        List<Keyframe> keyframes = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("keyframes")) {
            if (element.isJsonObject()) {
                keyframes.add(keyframe(element.getAsJsonObject()));
            }
        }
        keyframes.sort(Comparator.comparing(Keyframe::time));
        return new AnimationCurve(keyframes);
    }

    /**
     * A missing or non-numeric time becomes 0, and every time is clamped into [0, 1]. Parts whose
     * value is not an object are skipped.
     */
    private static Keyframe keyframe(JsonObject root) {
        float time = Mth.clamp(number(root, "time", 0.0F), 0.0F, 1.0F);
        Map<String, PartTransform> parts = new HashMap<>();
        if (root.has("parts") && root.get("parts").isJsonObject()) {
            JsonObject partRoot = root.getAsJsonObject("parts");
            for (Map.Entry<String, JsonElement> entry : partRoot.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    parts.put(entry.getKey(), transform(entry.getValue().getAsJsonObject()));
                }
            }
        }
        return new Keyframe(time, parts);
    }

    /**
     * Each missing or non-numeric field defaults to 0, so an empty object is a transform that
     * changes nothing.
     */
    private static PartTransform transform(JsonObject root) {
        return new PartTransform(
                number(root, "xRot", 0.0F),
                number(root, "yRot", 0.0F),
                number(root, "zRot", 0.0F),
                number(root, "x", 0.0F),
                number(root, "y", 0.0F),
                number(root, "z", 0.0F)
        );
    }

    private static PartTransform transform(float xDeg, float yDeg, float zDeg) {
        return new PartTransform(xDeg, yDeg, zDeg, 0.0F, 0.0F, 0.0F);
    }

    private static PartTransform transform(float xDeg, float yDeg, float zDeg, float x, float y, float z) {
        return new PartTransform(xDeg, yDeg, zDeg, x, y, z);
    }

    /**
     * getAsFloat throws for values that are not numbers, such as an object or a word. That
     * exception is caught here and the fallback is returned.
     */
    private static float number(JsonObject root, String key, float fallback) {
        if (!root.has(key)) {
            return fallback;
        }
        try {
            return root.get(key).getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private record AnimationCurve(List<Keyframe> keyframes) {
        private void apply(Map<String, ModelPart> parts, float progress) {
            if (keyframes.isEmpty() || parts.isEmpty()) {
                return;
            }
            // previous starts at the first keyframe and next at the last, and the loop stops at
            // the first keyframe whose time is at or after progress. With hoglin times 0, 0.32,
            // 0.56, 0.78 and 1 and a progress of 0.4, previous is 0.32 and next is 0.56.
            Keyframe previous = keyframes.get(0);
            Keyframe next = keyframes.get(keyframes.size() - 1);
            for (int i = 1; i < keyframes.size(); i++) {
                Keyframe candidate = keyframes.get(i);
                if (progress <= candidate.time()) {
                    next = candidate;
                    break;
                }
                previous = candidate;
            }
            // The floor on span avoids dividing by zero when two keyframes share a time or only
            // one keyframe exists. Continuing the example, local is 0.08 / 0.24 ≈ 0.333, which
            // eases to about 0.259, so the head's xRot offset is 9 + 0.259 × (−31) ≈ 1 degree.
            float span = Math.max(0.0001F, next.time() - previous.time());
            float local = Mth.clamp((progress - previous.time()) / span, 0.0F, 1.0F);
            local = smooth(local);

            // Visits every part named in either keyframe. A name missing from one side counts as a
            // zero transform on that side, and a name with no matching model part is skipped.
            for (String partName : union(previous.parts(), next.parts())) {
                ModelPart part = parts.get(partName);
                if (part == null) {
                    continue;
                }
                // The base is captured again whenever the part no longer sits where it was last
                // written, meaning the model has positioned it anew.
                PartBase base = BASE_POSES.get(part);
                PartBase current = PartBase.capture(part);
                // Example: with a base y of 10 and an offset of −6, apply writes 4. If the next
                // frame finds y still at 4, equal to the written value, the base stays 10 instead
                // of becoming 4, so the offset is not applied twice.
                if (base == null || !current.equals(WRITTEN_POSES.get(part))) {
                    base = current;
                    BASE_POSES.put(part, base);
                }
                PartTransform.lerp(previous.parts().get(partName), next.parts().get(partName), local).apply(part, base);
                WRITTEN_POSES.put(part, PartBase.capture(part));
            }
        }

        /**
         * Smoothstep: the slope is zero at 0 and at 1, and 0.5 maps to 0.5.
         */
        private static float smooth(float value) {
            return value * value * (3.0F - 2.0F * value);
        }

        /**
         * Keeps the first map's names, then appends unseen names from the second, so each name is
         * visited once.
         */
        private static List<String> union(Map<String, PartTransform> first, Map<String, PartTransform> second) {
            List<String> names = new ArrayList<>(first.keySet());
            for (String name : second.keySet()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
            return names;
        }
    }

    private record Keyframe(float time, Map<String, PartTransform> parts) {
    }

    private record PartTransform(float xDeg, float yDeg, float zDeg, float x, float y, float z) {
        private static final PartTransform ZERO = new PartTransform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        private static PartTransform lerp(PartTransform from, PartTransform to, float progress) {
            PartTransform a = from == null ? ZERO : from;
            PartTransform b = to == null ? ZERO : to;
            return new PartTransform(
                    Mth.lerp(progress, a.xDeg, b.xDeg),
                    Mth.lerp(progress, a.yDeg, b.yDeg),
                    Mth.lerp(progress, a.zDeg, b.zDeg),
                    Mth.lerp(progress, a.x, b.x),
                    Mth.lerp(progress, a.y, b.y),
                    Mth.lerp(progress, a.z, b.z)
            );
        }

        /**
         * Converts degrees to radians and adds them to the rotation the model set. Positions
         * replace the current value with base plus offset.
         */
        private void apply(ModelPart part, PartBase base) {
            part.xRot += xDeg * ((float) Math.PI / 180.0F);
            part.yRot += yDeg * ((float) Math.PI / 180.0F);
            part.zRot += zDeg * ((float) Math.PI / 180.0F);
            part.x = base.x + x;
            part.y = base.y + y;
            part.z = base.z + z;
        }
    }

    private record PartBase(float x, float y, float z) {
        private static PartBase capture(ModelPart part) {
            return new PartBase(part.x, part.y, part.z);
        }
    }
}
