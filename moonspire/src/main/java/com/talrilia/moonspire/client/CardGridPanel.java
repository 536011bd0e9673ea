package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A titled, scrollable grid of cards filling the screen between the top bar's room and a bottom
 * reserve the caller keeps for its own buttons. The caller draws each card through a CardRenderer;
 * the panel lays them out at half size, clips them to the grid and hit-tests clicks.
 */
public class CardGridPanel {
    /** Room for the tower's top info bar (TowerTopInfoBar.CONTENT_TOP), kept whether it shows or not. */
    private static final int TOP = 42;
    private static final int TITLE_HEIGHT = 18;
    private static final int SIDE_MARGIN = 16;
    private static final float CARD_SCALE = 0.5F;
    private static final int CELL_WIDTH = Math.round(CardRenderHelper.CARD_WIDTH * CARD_SCALE);
    private static final int CELL_HEIGHT = Math.round(CardRenderHelper.CARD_HEIGHT * CARD_SCALE);
    private static final int GAP = 8;
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLL_STEP = 24;

    private final Component title;
    private List<CardInstance> cards;
    private List<CardInstance> shown;
    private Object contentKey;
    private double scrollOffset;
    private boolean draggingScrollbar;
    private double scrollbarGrabOffset;

    public CardGridPanel(List<CardInstance> cards, Component title, Object contentKey) {
        this.title = title;
        setCards(cards, contentKey);
    }

    /** Shows other cards under a new content key; the scroll position is kept as far as it still fits. */
    public void setCards(List<CardInstance> cards, Object contentKey) {
        this.cards = List.copyOf(cards == null ? List.of() : cards);
        this.shown = this.cards;
        this.contentKey = contentKey;
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY, int bottomReserve,
            Predicate<CardInstance> selected, CardRenderer renderer) {
        render(graphics, font, screenWidth, screenHeight, mouseX, mouseY, bottomReserve, selected, CardRenderHelper.CardValues::original, renderer, false);
    }

    /**
     * With sortByCost the cards show cheapest first by the cost their values give (then by name), as
     * a deck is read; otherwise in the given order. A card is drawn selected when the predicate says
     * so or the mouse is over it.
     */
    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight, int mouseX, int mouseY, int bottomReserve,
            Predicate<CardInstance> selected, Function<CardInstance, CardRenderHelper.CardValues> values, CardRenderer renderer,
            boolean sortByCost) {
        shown = sortByCost ? sortedByCost(values) : cards;
        Layout layout = layout(screenWidth, screenHeight, bottomReserve);
        scrollOffset = clampScroll(layout, scrollOffset);
        MoonSpireUiTextures.drawDarkPanel(graphics, layout.panelX(), TOP, layout.panelWidth(), layout.viewBottom() - TOP + 6);
        graphics.drawCenteredString(font, title, screenWidth / 2, TOP + 5, 0xFFFFEAC2);
        int hovered = cardIndexAt(screenWidth, screenHeight, bottomReserve, mouseX, mouseY);
        graphics.enableScissor(layout.panelX(), layout.viewTop(), layout.panelX() + layout.panelWidth(), layout.viewBottom());
        for (int index = 0; index < shown.size(); index++) {
            int x = cellX(layout, index);
            int y = cellY(layout, index);
            // Rows wholly outside the view are skipped; the scissor cuts the partly visible ones.
            if (y + CELL_HEIGHT < layout.viewTop() || y > layout.viewBottom()) {
                continue;
            }
            CardInstance card = shown.get(index);
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale(CARD_SCALE, CARD_SCALE, 1.0F);
            renderer.render(graphics, font, card, 0, 0, selected.test(card) || index == hovered, contentKey);
            graphics.pose().popPose();
        }
        graphics.disableScissor();
        if (hasScrollbar(layout)) {
            int trackX = scrollbarX(layout);
            MoonSpireUiTextures.drawScrollbarTrack(graphics, trackX, layout.viewTop(), SCROLLBAR_WIDTH, layout.viewHeight());
            MoonSpireUiTextures.drawScrollbarThumb(graphics, trackX, thumbY(layout), SCROLLBAR_WIDTH, thumbHeight(layout));
        }
    }

    /** Takes a click on the scrollbar (the start of a drag); clicks on cards are left to the caller. */
    public boolean mouseClicked(int screenWidth, int screenHeight, int bottomReserve, double mouseX, double mouseY, int button) {
        Layout layout = layout(screenWidth, screenHeight, bottomReserve);
        if (button != 0 || !hasScrollbar(layout)) {
            return false;
        }
        int trackX = scrollbarX(layout);
        if (mouseX < trackX - 2 || mouseX > trackX + SCROLLBAR_WIDTH + 2 || mouseY < layout.viewTop() || mouseY > layout.viewBottom()) {
            return false;
        }
        int thumbY = thumbY(layout);
        int thumbHeight = thumbHeight(layout);
        // A click on the thumb keeps where it was grabbed; a click on the track centres the thumb there.
        scrollbarGrabOffset = mouseY >= thumbY && mouseY <= thumbY + thumbHeight ? mouseY - thumbY : thumbHeight / 2.0D;
        draggingScrollbar = true;
        dragTo(layout, mouseY);
        return true;
    }

    public boolean mouseDragged(int screenWidth, int screenHeight, int bottomReserve, double mouseY) {
        if (!draggingScrollbar) {
            return false;
        }
        dragTo(layout(screenWidth, screenHeight, bottomReserve), mouseY);
        return true;
    }

    public boolean mouseReleased(int button) {
        if (button != 0 || !draggingScrollbar) {
            return false;
        }
        draggingScrollbar = false;
        return true;
    }

    /** Scrolls by the wheel when the cards overflow the view; false when there is nothing to scroll. */
    public boolean scroll(int screenWidth, int screenHeight, int bottomReserve, double scrollY) {
        Layout layout = layout(screenWidth, screenHeight, bottomReserve);
        if (scrollY == 0.0D || !hasScrollbar(layout)) {
            return false;
        }
        scrollOffset = clampScroll(layout, scrollOffset - scrollY * SCROLL_STEP);
        return true;
    }

    /** The index of the shown card under the mouse, or -1 (also outside the view or in a gap). */
    public int cardIndexAt(int screenWidth, int screenHeight, int bottomReserve, double mouseX, double mouseY) {
        Layout layout = layout(screenWidth, screenHeight, bottomReserve);
        if (mouseY < layout.viewTop() || mouseY >= layout.viewBottom()) {
            return -1;
        }
        for (int index = 0; index < shown.size(); index++) {
            int x = cellX(layout, index);
            int y = cellY(layout, index);
            if (mouseX >= x && mouseX < x + CELL_WIDTH && mouseY >= y && mouseY < y + CELL_HEIGHT) {
                return index;
            }
        }
        return -1;
    }

    /** The shown card at the index, or null when there is none. */
    public CardInstance cardAt(int index) {
        return index >= 0 && index < shown.size() ? shown.get(index) : null;
    }

    private List<CardInstance> sortedByCost(Function<CardInstance, CardRenderHelper.CardValues> values) {
        List<CardInstance> sorted = new ArrayList<>(cards);
        sorted.sort(Comparator.<CardInstance>comparingInt(card -> values.apply(card).cost())
                .thenComparing(card -> card.displayName().isBlank() ? card.nameKey() : card.displayName()));
        return sorted;
    }

    private Layout layout(int screenWidth, int screenHeight, int bottomReserve) {
        int usable = screenWidth - 2 * SIDE_MARGIN - SCROLLBAR_WIDTH - GAP;
        int columns = Math.max(1, (usable + GAP) / (CELL_WIDTH + GAP));
        int gridWidth = columns * CELL_WIDTH + (columns - 1) * GAP;
        int gridX = (screenWidth - gridWidth) / 2;
        int viewTop = TOP + TITLE_HEIGHT;
        // At least one row stays visible on a very short screen.
        int viewBottom = Math.max(viewTop + CELL_HEIGHT, screenHeight - bottomReserve - 8);
        int rows = (shown.size() + columns - 1) / columns;
        int contentHeight = rows == 0 ? 0 : rows * CELL_HEIGHT + (rows - 1) * GAP;
        int panelX = gridX - 8;
        int panelWidth = gridWidth + 16 + GAP + SCROLLBAR_WIDTH;
        return new Layout(columns, gridX, viewTop, viewBottom, contentHeight, panelX, panelWidth);
    }

    private int cellX(Layout layout, int index) {
        return layout.gridX() + (index % layout.columns()) * (CELL_WIDTH + GAP);
    }

    private int cellY(Layout layout, int index) {
        return layout.viewTop() + (index / layout.columns()) * (CELL_HEIGHT + GAP) - (int) Math.round(scrollOffset);
    }

    private static boolean hasScrollbar(Layout layout) {
        return layout.contentHeight() > layout.viewHeight();
    }

    private static double clampScroll(Layout layout, double offset) {
        return Math.max(0.0D, Math.min(Math.max(0, layout.contentHeight() - layout.viewHeight()), offset));
    }

    private static int scrollbarX(Layout layout) {
        return layout.panelX() + layout.panelWidth() - 8 - SCROLLBAR_WIDTH;
    }

    /** The thumb is as much of the track as the view is of the content, never under 16 px. */
    private static int thumbHeight(Layout layout) {
        return Math.max(16, layout.viewHeight() * layout.viewHeight() / Math.max(1, layout.contentHeight()));
    }

    private int thumbY(Layout layout) {
        int travel = layout.viewHeight() - thumbHeight(layout);
        int maxScroll = Math.max(1, layout.contentHeight() - layout.viewHeight());
        return layout.viewTop() + (int) Math.round(travel * scrollOffset / maxScroll);
    }

    private void dragTo(Layout layout, double mouseY) {
        int travel = Math.max(1, layout.viewHeight() - thumbHeight(layout));
        double thumbTop = mouseY - scrollbarGrabOffset - layout.viewTop();
        scrollOffset = clampScroll(layout, thumbTop / travel * (layout.contentHeight() - layout.viewHeight()));
    }

    /** Draws one card at (x, y) in the panel's half-size pose; selected when chosen or hovered. */
    @FunctionalInterface
    public interface CardRenderer {
        void render(GuiGraphics graphics, Font font, CardInstance card, int x, int y, boolean selected, Object contentKey);
    }

    private record Layout(int columns, int gridX, int viewTop, int viewBottom, int contentHeight, int panelX, int panelWidth) {
        int viewHeight() {
            return viewBottom - viewTop;
        }
    }
}
