/*
 * Draws a top bar over the screen while a tower run is active outside the lobby. The bar holds
 * health, an animated gold counter, and backpack, deck and map icons, each labelled with its key
 * binding. Rendering and click handling build the icon rectangles from the same width-based
 * layout, so clicks land where the icons are drawn. handleClick reads the GUI-scaled window width
 * itself instead of taking it as a parameter. The gold animation keeps its state in static fields
 * across frames, so the counter eases from its last shown value toward each new target.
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
     * 8 pixels below the 34-pixel bar, giving 42.
     */
    public static final int CONTENT_TOP = HEIGHT + 8;
    private static final int ICON_SIZE = 22;
    private static final int ICON_TOP = 6;
    private static final int ICON_GAP = 12;
    private static final int RIGHT_MARGIN = 16;
    private static final int HEART_SIZE = 18;
    private static final ResourceLocation HEART_ICON = texture("gui/ui/tower_heart.png");
    private static final ResourceLocation BACKPACK_ICON = texture("gui/ui/tower_backpack.png");
    private static final ResourceLocation MAP_ICON = texture("gui/ui/tower_map.png");

    /**
     * -1 means no gold has been shown yet, so the first renderGold call snaps straight to the
     * current value instead of animating up from zero.
     */
    private static int displayedGold = -1;
    private static int goldStart;
    private static int goldTarget;
    private static long goldAnimStartNanos;
    private static boolean goldDecrease;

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
        // Moves the bar forward in depth so it draws over screen content rendered at lower z.
        graphics.pose().translate(0.0F, 0.0F, 1800.0F);
        graphics.fill(0, 0, width, HEIGHT, 0xFF182228);
        graphics.fill(0, HEIGHT - 1, width, HEIGHT, 0xFF3F5662);
        renderHealth(graphics, font);
        renderGold(graphics, font);
        renderIcon(graphics, font, backpackIconRect(width), BACKPACK_ICON, 16, ClientEvents.OPEN_BACKPACK.getTranslatedKeyMessage(), mouseX, mouseY);
        renderIcon(graphics, font, deckIconRect(width), MoonSpireUiTextures.DISCARD_PILE, 32, ClientEvents.OPEN_DECK.getTranslatedKeyMessage(), mouseX, mouseY);
        renderIcon(graphics, font, mapIconRect(width), MAP_ICON, 16, ClientEvents.OPEN_TOWER_MAP.getTranslatedKeyMessage(), mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Only button 0 counts. Returns true whenever an icon is hit, even if that icon's action is
     * null, so the caller can treat the click as consumed.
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
     * Icons are laid out from the right edge: for width 400, the map sits at x 362, the deck at
     * 362 - 12 - 22 = 328, and the backpack at 294, all 22 square at y 6.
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

    /**
     * 6 + 11 = 17, the vertical center shared by every icon.
     */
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
        float healthValue = snapshot.health();
        float maxHealth = snapshot.maxHealth();
        BattleSnapshot battle = ClientBattleState.snapshot();
        // During a battle, the battle snapshot's player health replaces the run snapshot's values.
        if (battle.active()) {
            healthValue = battle.playerHealth();
            maxHealth = battle.playerMaxHealth();
        }
        int iconX = 16;
        // (34 - 18) / 2 = 8, which centers the heart in the bar.
        int iconY = (HEIGHT - HEART_SIZE) / 2;
        // Stretches the 9x9 heart texture to 18x18.
        graphics.blit(HEART_ICON, iconX, iconY, HEART_SIZE, HEART_SIZE, 0.0F, 0.0F, 9, 9, 9, 9);
        Component health = Component.translatable("screen.moonspire.tower_hp_value", Math.round(healthValue), Math.round(maxHealth));
        graphics.drawString(font, health, iconX + HEART_SIZE + 6, iconY + 5, 0xFFFFD8D0, true);
    }

    private static void renderGold(GuiGraphics graphics, Font font) {
        TowerRunSnapshot snapshot = ClientTowerState.snapshot();
        // Negative gold is shown as 0.
        int target = Math.max(0, snapshot.gold());
        if (displayedGold < 0) {
            displayedGold = target;
            goldStart = target;
            goldTarget = target;
            goldAnimStartNanos = System.nanoTime();
            goldDecrease = false;
        } else if (target != goldTarget) {
            goldStart = displayedGold;
            goldTarget = target;
            goldAnimStartNanos = System.nanoTime();
            goldDecrease = target < goldStart;
        }
        // The animation lasts 450 ms. At 225 ms, progress is 0.5 and ease gives 0.875, so a change
        // from 100 to 180 shows 100 + 80 * 0.875 = 170.
        float progress = Math.min(1.0F, (System.nanoTime() - goldAnimStartNanos) / 450_000_000.0F);
        displayedGold = progress >= 1.0F ? goldTarget : Math.round(goldStart + (goldTarget - goldStart) * ease(progress));

        int iconSize = 18;
        int iconX = 140;
        int iconY = (HEIGHT - iconSize) / 2;
        CardRewardScreen.renderGoldIcon(graphics, iconX, iconY, iconSize);
        // The text is red only while a decrease is still animating, and returns to gold once
        // progress reaches 1.
        int color = goldDecrease && progress < 1.0F ? 0xFFFF5A5A : 0xFFFFE07A;
        graphics.drawString(font, Component.translatable("screen.moonspire.gold_value", displayedGold), iconX + iconSize + 6, iconY + 5, color, true);
    }

    /**
     * Cubic ease-out: fast at first, then slowing toward the target. The input is clamped to 0..1
     * first.
     */
    private static float ease(float progress) {
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        return 1.0F - (float) Math.pow(1.0F - clamped, 3.0D);
    }

    private static void renderIcon(GuiGraphics graphics, Font font, IconRect rect, ResourceLocation texture, int textureSize, Component key, int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        // A hovered icon grows by 12% about its center. For 22 pixels, the drawn size is 24.64 and
        // the offset is -1.32 on each axis.
        float scale = hovered ? 1.12F : 1.0F;
        float drawW = rect.width() * scale;
        float drawH = rect.height() * scale;
        float drawX = rect.x() + (rect.width() - drawW) / 2.0F;
        float drawY = rect.y() + (rect.height() - drawH) / 2.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // textureSize is the full texture's edge length (16 or 32 here), and the whole texture is
        // scaled into the rectangle.
        graphics.blit(texture, 0, 0, rect.width(), rect.height(), 0.0F, 0.0F, textureSize, textureSize, textureSize, textureSize);
        graphics.pose().popPose();
        // The key label sits at the rectangle's bottom-right corner, outside the scaled pose, so
        // it does not grow on hover.
        CardRenderHelper.drawOutlinedScreenText(graphics, font, key, rect.x() + rect.width() - 1, rect.y() + rect.height() - 2, 0.82F, 0xFFFFF6E0, 0xFF342326);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("moonspire", "textures/" + path);
    }

    public record IconRect(int x, int y, int width, int height) {
        /**
         * Both edges are inclusive, so a point exactly on x + width or y + height still counts as
         * inside.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }
}
