/*
 * Flies card, relic and material icons across the screen from a start point to a target. Each
 * flight moves along an eased path with an upward arc, and its scale moves toward a fixed target
 * scale for its kind. All flights sit in one static list that callers fill through the add
 * methods. `renderTopmost` drains that list each frame: it turns elapsed real time into ticks and
 * drops a flight once it has lasted 8 ticks. A backpack gain takes two calls: first a screen
 * records where the item was drawn (`rememberRelicSource` or `rememberMaterialSource`), then
 * `addBackpackRelicGain` or `addBackpackMaterialGain` consumes that point and flies the item to
 * the top bar's backpack icon. `cleanKey` normalises ids in both calls so the two keys match.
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
	 * Lifetime in ticks of 50 ms as measured by renderTopmost, so about 0.4 s when frames arrive
	 * steadily.
	 */
	private static final float DURATION_TICKS = 8.0F;
	private static final int RELIC_ICON_SIZE = 38;
	private static final int ITEM_ICON_SIZE = 38;
	/**
	 * End scales for a flight; a card body is 128x158 in render, so 0.18 shrinks it to about 23x28
	 * px.
	 */
	private static final float TARGET_CARD_SCALE = 0.18F;
	private static final float TARGET_RELIC_SCALE = 0.45F;
	private static final float TARGET_ITEM_SCALE = 0.45F;
	/**
	 * Shared by every add method and drained only by renderTopmost, which removes entries once
	 * they are done.
	 */
	private static final List<Animation> ANIMATIONS = new ArrayList<>();
	/**
	 * One pending start point per "relic:" or "material:" key; a later remember call overwrites
	 * it, and consumeBackpackSource removes it after a single use.
	 */
	private static final Map<String, SourcePoint> BACKPACK_SOURCES = new HashMap<>();
	/**
	 * Zero means no previous frame; it is reset when the list empties so the first frame of a new
	 * batch advances by zero ticks.
	 */
	private static long lastNanos;

	private TowerRewardFlyInAnimations() {
	}

	/**
	 * A null card is ignored, and the start scale is floored at 0.1 so the flight never begins at
	 * zero or negative size.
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
		// The stack is copied so later changes to the caller's stack do not alter what is drawn
		// mid-flight.
		ANIMATIONS.add(Animation.item(stack.copy(), fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
	}

	public static void addMaterial(String materialId, float fromCenterX, float fromCenterY, float fromScale, float toCenterX, float toCenterY) {
		if (materialId == null || materialId.isBlank()) {
			return;
		}
		ANIMATIONS.add(Animation.material(materialId, fromCenterX, fromCenterY, Math.max(0.1F, fromScale), toCenterX, toCenterY));
	}

	/**
	 * Call before addBackpackRelicGain with the same id; the prefix keeps relic and material ids
	 * from sharing a key.
	 */
	public static void rememberRelicSource(String relicId, float centerX, float centerY, float scale) {
		rememberBackpackSource("relic:" + cleanKey(relicId), centerX, centerY, scale);
	}

	public static void rememberMaterialSource(String materialId, float centerX, float centerY, float scale) {
		rememberBackpackSource("material:" + cleanKey(materialId), centerX, centerY, scale);
	}

	/**
	 * The amount only has to be positive and is not otherwise used. Nothing happens while the top
	 * bar is hidden, because its backpack icon is the target. Without a remembered source, the
	 * flight starts at screen centre at scale 1.
	 */
	public static void addBackpackRelicGain(String relicId, RelicDefinition relic, int amount) {
		if (relic == null || amount <= 0 || !TowerTopInfoBar.shouldShow()) {
			return;
		}
		SourcePoint source = consumeBackpackSource("relic:" + cleanKey(relicId));
		addRelic(
				relic,
				source.x(),
				source.y(),
				source.scale(),
				TowerTopInfoBar.backpackIconCenterX(screenWidth()),
				TowerTopInfoBar.backpackIconCenterY()
		);
	}

	public static void addBackpackMaterialGain(String materialId, int amount) {
		if (materialId == null || materialId.isBlank() || amount <= 0 || !TowerTopInfoBar.shouldShow()) {
			return;
		}
		SourcePoint source = consumeBackpackSource("material:" + cleanKey(materialId));
		addMaterial(
				materialId,
				source.x(),
				source.y(),
				source.scale(),
				TowerTopInfoBar.backpackIconCenterX(screenWidth()),
				TowerTopInfoBar.backpackIconCenterY()
		);
	}

	/**
	 * Call once per frame after the rest of the UI. Delta ticks are elapsed nanoseconds /
	 * 50,000,000, clamped to 0.05..1.5. A 16.7 ms frame gives 0.33 ticks, so a flight lasts about
	 * 24 frames; a 200 ms stall would give 4 ticks and is clamped to 1.5.
	 */
	public static void renderTopmost(GuiGraphics graphics, Font font) {
		if (ANIMATIONS.isEmpty()) {
			lastNanos = 0L;
			return;
		}
		long now = System.nanoTime();
		float deltaTicks = lastNanos == 0L ? 0.0F : Math.max(0.05F, Math.min(1.5F, (now - lastNanos) / 50_000_000.0F));
		lastNanos = now;

		graphics.pose().pushPose();
		// Z of 2400 draws flights above the top info bar, which renders at 1800.
		graphics.pose().translate(0.0F, 0.0F, 2400.0F);
		Iterator<Animation> iterator = ANIMATIONS.iterator();
		while (iterator.hasNext()) {
			Animation animation = iterator.next();
			// Age is advanced before the done check, so a flight that reaches 8 ticks is removed
			// without drawing that frame.
			animation.age += deltaTicks;
			if (animation.done()) {
				iterator.remove();
			} else {
				animation.render(graphics, font);
			}
		}
		graphics.pose().popPose();
	}

	private record SourcePoint(float x, float y, float scale) {
	}

	/**
	 * The factories set exactly one of card, relic, materialId or item; render tests them in that
	 * order and draws only the first one present.
	 */
	private static final class Animation {
		private final CardInstance card;
		private final RelicDefinition relic;
		private final String materialId;
		private final ItemStack item;
		private final float fromX;
		private final float fromY;
		private final float fromScale;
		private final float toX;
		private final float toY;
		private final float targetScale;
		/**
		 * Ticks since the flight was first rendered, advanced only by renderTopmost.
		 */
		private float age;

		private static Animation card(CardInstance card, float fromX, float fromY, float fromScale, float toX, float toY) {
			return new Animation(card, null, "", ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_CARD_SCALE);
		}

		private static Animation relic(RelicDefinition relic, float fromX, float fromY, float fromScale, float toX, float toY) {
			return new Animation(null, relic, "", ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_RELIC_SCALE);
		}

		private static Animation material(String materialId, float fromX, float fromY, float fromScale, float toX, float toY) {
			return new Animation(null, null, materialId, ItemStack.EMPTY, fromX, fromY, fromScale, toX, toY, TARGET_ITEM_SCALE);
		}

		private static Animation item(ItemStack item, float fromX, float fromY, float fromScale, float toX, float toY) {
			return new Animation(null, null, "", item, fromX, fromY, fromScale, toX, toY, TARGET_ITEM_SCALE);
		}

		private Animation(CardInstance card, RelicDefinition relic, String materialId, ItemStack item, float fromX, float fromY, float fromScale, float toX, float toY, float targetScale) {
			this.card = card;
			this.relic = relic;
			// Null inputs are normalised so the isBlank and isEmpty checks in render cannot fail
			// on null.
			this.materialId = materialId == null ? "" : materialId;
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
			// The eased value is smoothstep 3t²−2t³: at t=0.25 it gives 0.156, at t=0.5 it gives
			// 0.5. The arc is sin(πt)·34, so it peaks at 34 px at mid-flight and is subtracted
			// from y, which bows the path upward.
			float t = Math.max(0.0F, Math.min(1.0F, this.age / DURATION_TICKS));
			float eased = t * t * (3.0F - 2.0F * t);
			float arc = (float) Math.sin(t * Math.PI) * 34.0F;
			float x = lerp(this.fromX, this.toX, eased);
			float y = lerp(this.fromY, this.toY, eased) - arc;
			float scale = lerp(this.fromScale, this.targetScale, eased);
			graphics.pose().pushPose();
			if (this.card != null) {
				// The card is drawn at 128x158 from its top-left corner, so the offset centres the
				// scaled card on (x, y); at scale 0.18 the offset is 11.52 by 14.22.
				graphics.pose().translate(x - 128.0F * scale / 2.0F, y - 158.0F * scale / 2.0F, 0.0F);
				graphics.pose().scale(scale, scale, 1.0F);
				CardRenderHelper.renderCard(graphics, font, this.card, 0, 0, false, true, CardRenderHelper.warmupContentKey(this.card));
			} else if (this.relic != null) {
				graphics.pose().translate(x - RELIC_ICON_SIZE * scale / 2.0F, y - RELIC_ICON_SIZE * scale / 2.0F, 0.0F);
				graphics.pose().scale(scale, scale, 1.0F);
				RelicRenderHelper.renderIcon(graphics, this.relic, 0, 0, RELIC_ICON_SIZE);
			} else if (!this.materialId.isBlank()) {
				graphics.pose().translate(x - ITEM_ICON_SIZE * scale / 2.0F, y - ITEM_ICON_SIZE * scale / 2.0F, 0.0F);
				graphics.pose().scale(scale, scale, 1.0F);
				MaterialRenderHelper.renderIcon(graphics, font, this.materialId, 0, 0, ITEM_ICON_SIZE, 1);
			} else if (!this.item.isEmpty()) {
				graphics.pose().translate(x - ITEM_ICON_SIZE * scale / 2.0F, y - ITEM_ICON_SIZE * scale / 2.0F, 0.0F);
				// Vanilla items render at 16 px, so the extra factor 38/16 makes the item fill the
				// same 38·scale box as the other icons.
				graphics.pose().scale(scale * ITEM_ICON_SIZE / 16.0F, scale * ITEM_ICON_SIZE / 16.0F, 1.0F);
				graphics.renderFakeItem(this.item, 0, 0);
			}
			graphics.pose().popPose();
		}

		private static float lerp(float a, float b, float t) {
			return a + (b - a) * t;
		}
	}

	private static void rememberBackpackSource(String key, float centerX, float centerY, float scale) {
		if (key.isBlank()) {
			return;
		}
		BACKPACK_SOURCES.put(key, new SourcePoint(centerX, centerY, Math.max(0.1F, scale)));
	}

	/**
	 * The point is removed so each remembered source is used once. The fallback is the centre of
	 * the GUI-scaled window, or of a 320x180 area when there is no client instance.
	 */
	private static SourcePoint consumeBackpackSource(String key) {
		SourcePoint source = BACKPACK_SOURCES.remove(key);
		if (source != null) {
			return source;
		}
		Minecraft minecraft = Minecraft.getInstance();
		int width = minecraft == null ? 320 : minecraft.getWindow().getGuiScaledWidth();
		int height = minecraft == null ? 180 : minecraft.getWindow().getGuiScaledHeight();
		return new SourcePoint(width / 2.0F, height / 2.0F, 1.0F);
	}

	private static int screenWidth() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft == null ? 320 : minecraft.getWindow().getGuiScaledWidth();
	}

	/**
	 * Parsing as a ResourceLocation makes "iron_ingot" and "minecraft:iron_ingot" give the same
	 * key. Input that fails to parse falls back to the trimmed, lower-cased text.
	 */
	private static String cleanKey(String key) {
		ResourceLocation parsed = null;
		try {
			parsed = ResourceLocation.parse(key == null ? "" : key.trim());
		} catch (RuntimeException ex) {
		}
		return parsed == null ? key == null ? "" : key.trim().toLowerCase(Locale.ROOT) : parsed.toString();
	}
}
