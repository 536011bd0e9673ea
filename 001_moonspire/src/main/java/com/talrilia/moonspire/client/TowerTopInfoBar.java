/*
 * Draws a translucent bar along the top of the screen during a tower run outside the lobby. Health
 * sits on the left, with backpack, deck and map buttons aligned to the right, and left clicks on
 * those buttons go to actions the caller supplies. The layout comes from the screen width on every
 * call through the rect methods. render, handleClick and the centre methods (which fly-in
 * animations use as targets) all share those methods, so changing a constant moves everything
 * together. Health is read from the battle snapshot while a battle is active, otherwise from the
 * tower run snapshot.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.tower.TowerRunSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TowerTopInfoBar {
	public static final int HEIGHT = 34;
	/**
	 * Leaves 8 px between the bar's bottom edge and content drawn below it.
	 */
	public static final int CONTENT_TOP = 42;

	private static final int ICON_SIZE = 22;
	private static final int ICON_TOP = 6;
	private static final int ICON_GAP = 12;
	private static final int RIGHT_MARGIN = 16;
	private static final int HEART_SIZE = 18;
	private static final ResourceLocation HEART_ICON = texture("gui/ui/tower_heart.png");
	private static final ResourceLocation BACKPACK_ICON = texture("gui/ui/tower_backpack.png");
	private static final ResourceLocation MAP_ICON = texture("gui/ui/tower_map.png");

	private TowerTopInfoBar() {
	}

	public static boolean shouldShow() {
		return ClientTowerState.active() && !ClientTowerLobbyState.active();
	}

	public static void render(GuiGraphics graphics, Font font, int width, int mouseX, int mouseY) {
		if (!shouldShow()) {
			return;
		}

		graphics.pose().pushPose();
		// Z of 1800 lifts the bar above ordinary screen content but below the reward fly-ins at
		// 2400.
		graphics.pose().translate(0.0F, 0.0F, 1800.0F);
		graphics.fill(0, 0, width, HEIGHT, 0xB0182228);
		graphics.fill(0, HEIGHT - 1, width, HEIGHT, 0x803F5662);

		renderHealth(graphics, font);
		// The textures are 16 px (backpack, map) or 32 px (the deck reuses the discard pile
		// texture), and all are stretched into 22 px squares.
		renderIcon(graphics, font, backpackIconRect(width), BACKPACK_ICON, 16, ClientEvents.OPEN_BACKPACK.getTranslatedKeyMessage(), mouseX, mouseY);
		renderIcon(graphics, font, deckIconRect(width), MoonSpireUiTextures.DISCARD_PILE, 32, ClientEvents.OPEN_DECK.getTranslatedKeyMessage(), mouseX, mouseY);
		renderIcon(graphics, font, mapIconRect(width), MAP_ICON, 16, ClientEvents.OPEN_TOWER_MAP.getTranslatedKeyMessage(), mouseX, mouseY);
		graphics.pose().popPose();
	}

	/**
	 * Only button 0 counts. A hit returns true even when its action is null, so the caller
	 * consumes the click. Width is read from the window rather than passed in, so it has to match
	 * the width given to render.
	 */
	public static boolean handleClick(double mouseX, double mouseY, int button, Runnable backpackAction, Runnable deckAction, Runnable mapAction) {
		if (button != 0 || !shouldShow()) {
			return false;
		}
		int width = Minecraft.getInstance().getWindow().getGuiScaledWidth();
		if (backpackIconRect(width).contains(mouseX, mouseY)) {
			if (backpackAction != null) {
				backpackAction.run();
			}
			return true;
		}
		if (deckIconRect(width).contains(mouseX, mouseY)) {
			if (deckAction != null) {
				deckAction.run();
			}
			return true;
		}
		if (mapIconRect(width).contains(mouseX, mouseY)) {
			if (mapAction != null) {
				mapAction.run();
			}
			return true;
		}
		return false;
	}

	/**
	 * For width 320: map x = 320−16−22 = 282, deck x = 282−12−22 = 248, backpack x = 248−12−22 =
	 * 214; all are 22 px square at y 6.
	 */
	public static IconRect deckIconRect(int width) {
		int mapX = width - RIGHT_MARGIN - ICON_SIZE;
		int deckX = mapX - ICON_GAP - ICON_SIZE;
		return new IconRect(deckX, ICON_TOP, ICON_SIZE, ICON_SIZE);
	}

	public static IconRect backpackIconRect(int width) {
		IconRect deck = deckIconRect(width);
		return new IconRect(deck.x() - ICON_GAP - ICON_SIZE, ICON_TOP, ICON_SIZE, ICON_SIZE);
	}

	public static IconRect mapIconRect(int width) {
		return new IconRect(width - RIGHT_MARGIN - ICON_SIZE, ICON_TOP, ICON_SIZE, ICON_SIZE);
	}

	public static float deckIconCenterX(int width) {
		IconRect rect = deckIconRect(width);
		return rect.x() + rect.width() / 2.0F;
	}

	public static float deckIconCenterY() {
		return ICON_TOP + ICON_SIZE / 2.0F;
	}

	public static float backpackIconCenterX(int width) {
		IconRect rect = backpackIconRect(width);
		return rect.x() + rect.width() / 2.0F;
	}

	public static float backpackIconCenterY() {
		return ICON_TOP + ICON_SIZE / 2.0F;
	}

	private static void renderHealth(GuiGraphics graphics, Font font) {
		TowerRunSnapshot snapshot = ClientTowerState.snapshot();
		// Health values are floats and are rounded only for the displayed text.
		float healthValue = snapshot.health();
		float maxHealth = snapshot.maxHealth();
		BattleSnapshot battle = ClientBattleState.snapshot();
		if (battle.active()) {
			healthValue = battle.playerHealth();
			maxHealth = battle.playerMaxHealth();
		}
		int iconX = 16;
		int iconY = 8;
		// The whole 9x9 texture is stretched to 18x18.
		graphics.blit(HEART_ICON, iconX, iconY, HEART_SIZE, HEART_SIZE, 0.0F, 0.0F, 9, 9, 9, 9);
		Component health = Component.translatable("screen.moonspire.tower_hp_value", Integer.valueOf(Math.round(healthValue)), Integer.valueOf(Math.round(maxHealth)));
		graphics.drawString(font, health, iconX + HEART_SIZE + 6, iconY + 5, 0xFFFFD8D0, true);
	}

	private static void renderIcon(GuiGraphics graphics, Font font, IconRect rect, ResourceLocation texture, int textureSize, Component key, int mouseX, int mouseY) {
		// Hovering grows the icon by 12% around its centre: 22 becomes 24.64, drawn 1.32 px up and
		// left.
		boolean hovered = rect.contains(mouseX, mouseY);
		float scale = hovered ? 1.12F : 1.0F;
		float drawW = rect.width() * scale;
		float drawH = rect.height() * scale;
		float drawX = rect.x() + (rect.width() - drawW) / 2.0F;
		float drawY = rect.y() + (rect.height() - drawH) / 2.0F;
		graphics.pose().pushPose();
		graphics.pose().translate(drawX, drawY, 0.0F);
		graphics.pose().scale(scale, scale, 1.0F);
		graphics.blit(texture, 0, 0, rect.width(), rect.height(), 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
		graphics.pose().popPose();
		// The key label is drawn at the icon's bottom-right corner at 0.82 scale, after popPose,
		// so it does not grow on hover.
		CardRenderHelper.drawOutlinedScreenText(graphics, font, key, rect.x() + rect.width() - 1, rect.y() + rect.height() - 2, 0.82F, 0xFFFFF6E0, 0xFF342326);
	}

	public record IconRect(int x, int y, int width, int height) {
		/**
		 * Both edges are inclusive, so a 22 px icon responds across 23 px; the 12 px gaps keep
		 * neighbouring icons from overlapping.
		 */
		public boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x && mouseX <= this.x + this.width
					&& mouseY >= this.y && mouseY <= this.y + this.height;
		}
	}

	/**
	 * Resolves under the moonspire namespace with a "textures/" prefix.
	 */
	private static ResourceLocation texture(String path) {
		return ResourceLocation.fromNamespaceAndPath("moonspire", "textures/" + path);
	}
}
