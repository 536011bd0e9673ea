/*
 * Keeps a static, client-side list of short fly-in animations that move a card, relic, material,
 * consumable or item-stack icon from a start point to an end point, resizing it on the way, and
 * draws them above other GUI content. Callers queue flights with the add methods, and
 * renderTopmost must run every frame to advance each flight by real elapsed time and drop finished
 * ones. For backpack gains, a screen first records where an icon sits with a remember method under
 * a "kind:id" key. The matching addBackpack gain method then takes that point out of the map and
 * sends the icon to the backpack position reported by TowerTopInfoBar.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.relic.RelicDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TowerRewardFlyInAnimations {
    /**
     * Flights last 8 ticks, and renderTopmost counts 50 ms per tick, so a flight takes about 400
     * ms of real time.
     */
    private static final float DURATION_TICKS = 8.0F;
    private static final int RELIC_ICON_SIZE = 38;
    private static final int ITEM_ICON_SIZE = 38;
    /**
     * End sizes in pose scale: a card drawn at 128x158 ends near 23x28 GUI pixels (0.18), and a 38
     * px relic or item icon ends near 17 px (0.45).
     */
    private static final float TARGET_CARD_SCALE = 0.18F;
    private static final float TARGET_RELIC_SCALE = 0.45F;
    private static final float TARGET_ITEM_SCALE = 0.45F;
    /**
     * Flights are kept in insertion order, so flights added later are drawn over earlier ones in
     * the same frame.
     */
    private static final List<Animation> ANIMATIONS = new ArrayList<>();
    /**
     * Holds one start point per "kind:id" key, so remembering the same key again replaces the
     * older point.
     */
    private static final Map<String, SourcePoint> BACKPACK_SOURCES = new HashMap<>();
    /**
     * Zero means there was no previous frame; renderTopmost resets it whenever the list is empty,
     * so the first frame of a new batch advances by zero ticks.
     */
    private static long lastNanos;

    private TowerRewardFlyInAnimations() {
    }

    /**
     * Null cards are ignored; the start scale is floored at 0.1 and the flight always ends at
     * TARGET_CARD_SCALE, whatever size the card had on screen.
     */
    public static void add(CardInstance card, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
        if (card == null) {
            return;
        }
        ANIMATIONS.add(Animation.card(card, fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
    }

    public static void addRelic(RelicDefinition relic, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
        if (relic == null) {
            return;
        }
        ANIMATIONS.add(Animation.relic(relic, fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
    }

    public static void addMaterial(ItemStack stack, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The stack is copied, so changes the caller makes to its own stack later do not alter the
        // icon in flight.
        ANIMATIONS.add(Animation.item(stack.copy(), fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
    }

    public static void addMaterial(String materialId, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
        if (materialId == null || materialId.isBlank()) {
            return;
        }
        ANIMATIONS.add(Animation.material(materialId, fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
    }

    public static void addConsumable(String consumableId, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
        if (consumableId == null || consumableId.isBlank()) {
            return;
        }
        ANIMATIONS.add(Animation.consumable(consumableId, fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
    }

    /**
     * The id is normalised by cleanKey, so the id given here and the one given to
     * addBackpackRelicGain only need to parse to the same resource location to match.
     */
    public static void rememberRelicSource(String relicId, float centerX, float centerY, float scale) {
        rememberBackpackSource("relic:" + cleanKey(relicId), centerX, centerY, scale);
    }

    public static void rememberMaterialSource(String materialId, float centerX, float centerY, float scale) {
        rememberBackpackSource("material:" + cleanKey(materialId), centerX, centerY, scale);
    }

    public static void rememberConsumableSource(String consumableId, float centerX, float centerY, float scale) {
        rememberBackpackSource("consumable:" + cleanKey(consumableId), centerX, centerY, scale);
    }

    /**
     * Only relicId picks the start point, and relic is what gets drawn; amount is only checked to
     * be positive, and one flight is queued however large it is.
     */
    public static void addBackpackRelicGain(String relicId, RelicDefinition relic, int amount) {
        if (relic == null || amount <= 0) {
            return;
        }
        // Removes the remembered start point, also while the bar is hidden, so a later gain of the
        // same id does not fly from it. Without one, the flight starts at screen centre at scale 1.
        SourcePoint source = consumeBackpackSource("relic:" + cleanKey(relicId));
        if (!TowerTopInfoBar.shouldShow()) {
            return;
        }
        // The target x depends on the GUI-scaled screen width, while the target y is taken without
        // it.
        addRelic(relic, source.x(), source.y(), source.scale(), TowerTopInfoBar.backpackIconCenterX(screenWidth()), TowerTopInfoBar.backpackIconCenterY());
    }

    /**
     * The same order as for relics applies: the remembered point is removed before the visibility
     * check, so it is spent even when no flight is queued.
     */
    public static void addBackpackMaterialGain(String materialId, int amount) {
        if (materialId == null || materialId.isBlank() || amount <= 0) {
            return;
        }
        SourcePoint source = consumeBackpackSource("material:" + cleanKey(materialId));
        if (!TowerTopInfoBar.shouldShow()) {
            return;
        }
        addMaterial(materialId, source.x(), source.y(), source.scale(), TowerTopInfoBar.backpackIconCenterX(screenWidth()), TowerTopInfoBar.backpackIconCenterY());
    }

    public static void addBackpackConsumableGain(String consumableId, int amount) {
        if (consumableId == null || consumableId.isBlank() || amount <= 0) {
            return;
        }
        SourcePoint source = consumeBackpackSource("consumable:" + cleanKey(consumableId));
        if (!TowerTopInfoBar.shouldShow()) {
            return;
        }
        addConsumable(consumableId, source.x(), source.y(), source.scale(), TowerTopInfoBar.backpackIconCenterX(screenWidth()), TowerTopInfoBar.backpackIconCenterY());
    }

    /**
     * Must be called once per rendered frame; each call advances every flight by the time since
     * the previous call, removes finished flights and draws the rest.
     */
    public static void renderTopmost(GuiGraphics graphics, Font font) {
        if (ANIMATIONS.isEmpty()) {
            lastNanos = 0L;
            return;
        }

        long now = System.nanoTime();
        // Elapsed nanoseconds divided by 50,000,000 gives ticks at 20 per second, clamped to
        // 0.05..1.5. A 16.7 ms frame gives about 0.33 ticks, so a flight spans about 24 frames,
        // and a 200 ms hitch is cut from 4 ticks to 1.5.
        float deltaTicks = lastNanos == 0L ? 0.0F : Math.max(0.05F, Math.min(1.5F, (now - lastNanos) / (50.0F * 1000000.0F)));
        lastNanos = now;

        graphics.pose().pushPose();
        // Raises the depth so the flights draw in front of GUI elements drawn at lower z.
        graphics.pose().translate(0.0F, 0.0F, 2400.0F);

        Iterator<Animation> iterator = ANIMATIONS.iterator();
        while (iterator.hasNext()) {
            Animation animation = iterator.next();
            // Age is advanced before the done check, so a flight is removed on the frame its age
            // reaches 8 and is never drawn at full progress.
            animation.age += deltaTicks;
            if (animation.done()) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                iterator.remove();
                continue;
            }
            animation.render(graphics, font);
        }

        graphics.pose().popPose();
    }

    /**
     * Each factory fills exactly one payload and leaves the others null, blank or empty; render
     * tests them in the order card, relic, material, consumable, item, so the first one set is
     * drawn.
     */
    private static final class Animation {
        private final CardInstance card;
        private final RelicDefinition relic;
        private final String materialId;
        private final String consumableId;
        private final ItemStack item;
        private final float fromX;
        private final float fromY;
        private final float fromScale;
        private final float toX;
        private final float toY;
        private final float targetScale;
        /**
         * Progress in ticks, and the only mutable field.
         */
        private float age;

        private static Animation card(CardInstance card, float fromX, float fromY, float fromScale, float toX, float toY) {
            return new Animation(card, null, "", "", ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_CARD_SCALE);
        }

        private static Animation relic(RelicDefinition relic, float fromX, float fromY, float fromScale, float toX, float toY) {
            return new Animation(null, relic, "", "", ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_RELIC_SCALE);
        }

        private static Animation material(String materialId, float fromX, float fromY, float fromScale, float toX, float toY) {
            return new Animation(null, null, materialId, "", ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_ITEM_SCALE);
        }

        private static Animation consumable(String consumableId, float fromX, float fromY, float fromScale, float toX, float toY) {
            return new Animation(null, null, "", consumableId, ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_ITEM_SCALE);
        }

        private static Animation item(ItemStack item, float fromX, float fromY, float fromScale, float toX, float toY) {
            return new Animation(null, null, "", "", item, fromX, fromY, fromScale, toX, toY, TARGET_ITEM_SCALE);
        }

        /**
         * Null strings and stacks are replaced with "" and ItemStack.EMPTY, so render can call
         * isBlank and isEmpty without null checks.
         */
        private Animation(CardInstance card, RelicDefinition relic, String materialId, String consumableId, ItemStack item, float fromX, float fromY, float fromScale, float toX, float toY, float targetScale) {
            this.card = card;
            this.relic = relic;
            this.materialId = materialId == null ? "" : materialId;
            this.consumableId = consumableId == null ? "" : consumableId;
            this.item = item == null ? ItemStack.EMPTY : item;
            this.fromX = fromX;
            this.fromY = fromY;
            this.fromScale = fromScale;
            this.toX = toX;
            this.toY = toY;
            this.targetScale = targetScale;
        }

        private boolean done() {
            return this.age >= DURATION_TICKS;
        }

        private void render(GuiGraphics graphics, Font font) {
            // Clamps progress to 0..1 in case age passes the duration.
            float t = Math.max(0.0F, Math.min(1.0F, this.age / DURATION_TICKS));
            // Smoothstep easing: t=0.25 gives 0.15625, t=0.5 gives 0.5, t=0.75 gives 0.84375, so
            // the icon starts and ends slowly.
            float eased = t * t * (3.0F - 2.0F * t);
            // A sine bump that peaks at 34 px at t=0.5 and is zero at both ends; it is subtracted
            // from y, so the path bows upward on screen.
            float arc = (float) Math.sin(t * Math.PI) * 34.0F;
            float x = lerp(this.fromX, this.toX, eased);
            float y = lerp(this.fromY, this.toY, eased) - arc;
            // For example, a card flying from scale 1.0 to 0.18 is drawn at scale 0.59 at t=0.5.
            float scale = lerp(this.fromScale, this.targetScale, eased);

            graphics.pose().pushPose();
            if (this.card != null) {
                // Card is drawn at 128x158 before scaling
                graphics.pose().translate(x - (128.0F * scale / 2.0F), y - (158.0F * scale / 2.0F), 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                CardRenderHelper.renderCard(graphics, font, this.card, 0, 0, false, true, CardRenderHelper.warmupContentKey(this.card));
            } else if (this.relic != null) {
                // The offset is half the scaled icon size, so (x, y) stays the icon centre while
                // the icon shrinks or grows.
                graphics.pose().translate(x - (RELIC_ICON_SIZE * scale / 2.0F), y - (RELIC_ICON_SIZE * scale / 2.0F), 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                RelicRenderHelper.renderIcon(graphics, this.relic, 0, 0, RELIC_ICON_SIZE);
            } else if (!this.materialId.isBlank()) {
                graphics.pose().translate(x - (ITEM_ICON_SIZE * scale / 2.0F), y - (ITEM_ICON_SIZE * scale / 2.0F), 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                MaterialRenderHelper.renderIcon(graphics, font, this.materialId, 0, 0, ITEM_ICON_SIZE, 1);
            } else if (!this.consumableId.isBlank()) {
                graphics.pose().translate(x - (ITEM_ICON_SIZE * scale / 2.0F), y - (ITEM_ICON_SIZE * scale / 2.0F), 0.0F);
                graphics.pose().scale(scale, scale, 1.0F);
                ConsumableRenderHelper.renderIcon(graphics, font, this.consumableId, 0, 0, ITEM_ICON_SIZE, 1);
            } else if (!this.item.isEmpty()) {
                graphics.pose().translate(x - (ITEM_ICON_SIZE * scale / 2.0F), y - (ITEM_ICON_SIZE * scale / 2.0F), 0.0F);
                // Item stacks render at 16 px, so the extra factor 38/16 = 2.375 gives them the
                // same 38 px base size as the other icons.
                graphics.pose().scale(scale * ITEM_ICON_SIZE / 16.0F, scale * ITEM_ICON_SIZE / 16.0F, 1.0F);
                graphics.renderFakeItem(this.item, 0, 0);
            }
            graphics.pose().popPose();
        }

        private static float lerp(float a, float b, float t) {
            return a + (b - a) * t;
        }
    }

    /**
     * Start scales are floored at 0.1, the same floor the add methods apply.
     */
    private static void rememberBackpackSource(String key, float centerX, float centerY, float scale) {
        if (key.isBlank()) {
            return;
        }
        BACKPACK_SOURCES.put(key, new SourcePoint(centerX, centerY, Math.max(0.1F, scale)));
    }

    /**
     * Each remembered point is used once because it is removed here; with none stored, the flight
     * starts at the centre of the GUI-scaled screen at scale 1, or at 160,90 when
     * Minecraft.getInstance returns null.
     */
    private static SourcePoint consumeBackpackSource(String key) {
        SourcePoint source = BACKPACK_SOURCES.remove(key);
        if (source != null) {
            return source;
        }
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        int width = minecraft == null ? 320 : minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft == null ? 180 : minecraft.getWindow().getGuiScaledHeight();
        return new SourcePoint(width / 2.0F, height / 2.0F, 1.0F);
    }

    /**
     * Falls back to a width of 320 when Minecraft.getInstance returns null, matching the fallback
     * in consumeBackpackSource.
     */
    private static int screenWidth() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        return minecraft == null ? 320 : minecraft.getWindow().getGuiScaledWidth();
    }

    /**
     * Trimmed ids that parse as resource locations take the parsed form, so "foo" and
     * "minecraft:foo" share a key. Ids that fail to parse, such as ones with upper-case letters,
     * fall back to a trimmed lower-case string, so " Foo:Bar " becomes "foo:bar".
     */
    private static String cleanKey(String key) {
        net.minecraft.resources.ResourceLocation parsed = null;
        try {
            parsed = net.minecraft.resources.ResourceLocation.parse(key == null ? "" : key.trim());
        } catch (RuntimeException ignored) {
        }
        return parsed == null ? (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) : parsed.toString();
    }

    /**
     * A start point in GUI coordinates, given by its centre and the scale the icon had there.
     */
    private record SourcePoint(float x, float y, float scale) {
    }
}
