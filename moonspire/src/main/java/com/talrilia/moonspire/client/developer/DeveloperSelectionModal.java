/*
 * Provides a searchable, scrollable pick list for developer tools, built from a material list or
 * from the registered relics or consumables, which records the row the user clicks. The host
 * screen forwards each render and input event along with the screen size, and every call
 * recomputes the panel bounds and list grid from it, so the layout follows resizes. The filtered
 * rows are cached by normalized query, and key and character input clear that cache. Results are
 * polled: the host checks closeRequested() and then takeSelectedEntry(). Mouse handlers and
 * charTyped always return true, so the event is consumed while the modal is open.
 */
package com.talrilia.moonspire.client.developer;

import com.talrilia.moonspire.client.ConsumableRenderHelper;
import com.talrilia.moonspire.client.MaterialRenderHelper;
import com.talrilia.moonspire.client.search.MoonSpireSearchMatcher;
import com.talrilia.moonspire.client.ui.MoonSpireModalLayer;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.consumable.ConsumableDefinition;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.developer.DeveloperMaterialDefinition;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.RelicDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Instances come only from the three static factories, which differ in where entries come from and
 * how icons are drawn.
 */
final class DeveloperSelectionModal {
    private static final int SEARCH_H = 18;
    private static final int ROW_H = 28;
    private static final int ICON_SIZE = 18;
    private static final int SCROLLBAR_WIDTH = 7;
    private static final int SCROLLBAR_HIT_WIDTH = 20;
    private static final int SCROLL_STEP = 30;
    /**
     * Depth the panel is translated to, so it draws above content at lower z.
     */
    private static final int Z = 1200;

    private final Font font;
    private final Component title;
    private final List<Entry> entries;
    private final IconRenderer iconRenderer;
    private final EditBox searchBox;
    /**
     * Null until the first filter pass, so the first call to filteredEntries() always filters; key
     * and character input reset it to null to force a fresh pass.
     */
    private String cachedQuery = null;
    private List<Entry> cachedEntries = List.of();
    private double scrollOffset;
    private boolean draggingScrollbar;
    private int scrollbarGrabOffset;
    private Entry selectedEntry;
    private boolean closeRequested;

    private DeveloperSelectionModal(Font font, Component title, List<Entry> entries, IconRenderer iconRenderer) {
        this.font = font;
        this.title = title;
        // A null list becomes an empty one, so filtering and row counts never need a null check.
        this.entries = entries == null ? List.of() : entries;
        this.iconRenderer = iconRenderer;
        this.searchBox = new EditBox(font, 0, 0, 120, SEARCH_H, Component.translatable("debug.moonspire.search"));
        this.searchBox.setHint(Component.translatable("debug.moonspire.search"));
        this.searchBox.setFocused(true);
    }

    /**
     * Keeps the caller's order (no sorting) and takes display names from nameProvider; icons are
     * drawn by material id.
     */
    static DeveloperSelectionModal materials(
            Font font,
            Component title,
            List<DeveloperMaterialDefinition> materials,
            Function<DeveloperMaterialDefinition, String> nameProvider
    ) {
        List<Entry> entries = materials.stream()
                .map(material -> new Entry(material.id(), nameProvider.apply(material), material))
                .toList();
        return new DeveloperSelectionModal(font, title, entries, (graphics, modalFont, entry, x, y) ->
                MaterialRenderHelper.renderIcon(graphics, modalFont, entry.id(), x, y, ICON_SIZE, 1));
    }

    /**
     * Relics are sorted case-insensitively by their translated name, so the order follows the
     * client language.
     */
    static DeveloperSelectionModal relics(Font font, Component title) {
        List<Entry> entries = MoonSpireRelics.definitions().stream()
                .sorted(Comparator.comparing((RelicDefinition relic) -> Component.translatable(relic.nameKey()).getString(), String.CASE_INSENSITIVE_ORDER))
                .map(relic -> new Entry(relic.id(), Component.translatable(relic.nameKey()).getString(), relic))
                .toList();
        return new DeveloperSelectionModal(font, title, entries, (graphics, modalFont, entry, x, y) -> {
            // Entries built here always carry a RelicDefinition, and its 16x16 texture is scaled
            // up to the 18px icon size.
            if (entry.payload() instanceof RelicDefinition relic) {
                graphics.blit(relic.icon(), x, y, ICON_SIZE, ICON_SIZE, 0.0F, 0.0F, 16, 16, 16, 16);
            }
        });
    }

    /**
     * Sorted and iconed the same way as relics, but drawn by consumable id through the shared
     * helper.
     */
    static DeveloperSelectionModal consumables(Font font, Component title) {
        List<Entry> entries = MoonSpireConsumables.definitions().stream()
                .sorted(Comparator.comparing((ConsumableDefinition consumable) -> Component.translatable(consumable.nameKey()).getString(), String.CASE_INSENSITIVE_ORDER))
                .map(consumable -> new Entry(consumable.id(), Component.translatable(consumable.nameKey()).getString(), consumable))
                .toList();
        return new DeveloperSelectionModal(font, title, entries, (graphics, modalFont, entry, x, y) ->
                ConsumableRenderHelper.renderIcon(graphics, modalFont, entry.id(), x, y, ICON_SIZE, 1));
    }

    void render(GuiGraphics graphics, int screenW, int screenH, int mouseX, int mouseY, float partialTick) {
        Bounds bounds = bounds(screenW, screenH);
        placeSearchBox(bounds);
        ListGrid grid = grid(bounds, filteredEntries().size());
        // Clamping every frame pulls the offset back into range when a new query shrinks the list.
        // Example: offset 300 with 3 rows left (maxScroll 0) becomes 0.
        scrollOffset = clampScroll(scrollOffset, grid);

        MoonSpireModalLayer.drawTopmostOverlay(graphics, screenW, screenH);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, Z);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + bounds.w(), bounds.y() + bounds.h(), 0xFF100D0A);
        MoonSpireUiTextures.drawDarkPanel(graphics, bounds.x(), bounds.y(), bounds.w(), bounds.h());
        drawTrimmed(graphics, title, bounds.x() + 10, bounds.y() + 8, bounds.w() - 20, 0xFFFFD166);
        searchBox.render(graphics, mouseX, mouseY, partialTick);
        renderRows(graphics, grid);
        renderGridScrollbar(graphics, grid);
        graphics.pose().popPose();
    }

    boolean mouseClicked(int screenW, int screenH, double mouseX, double mouseY, int button) {
        // Other buttons are swallowed without acting, so they never reach the screen underneath.
        if (button != 0) {
            return true;
        }
        Bounds bounds = bounds(screenW, screenH);
        placeSearchBox(bounds);
        // A click outside the panel closes it with no selection.
        if (!insideBounds(bounds, mouseX, mouseY)) {
            closeRequested = true;
            return true;
        }
        // The search box gets the click first, then the scrollbar, then the rows.
        if (searchBox.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        ListGrid grid = grid(bounds, filteredEntries().size());
        if (clickScrollbar(grid, mouseY, mouseX)) {
            return true;
        }
        int index = indexAt(grid, mouseX, mouseY);
        List<Entry> rows = filteredEntries();
        // A valid row both selects and closes in one click.
        if (index >= 0 && index < rows.size()) {
            selectedEntry = rows.get(index);
            closeRequested = true;
        }
        return true;
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
        }
        return true;
    }

    /**
     * Only drag position matters once a thumb grab has started, so the drag continues even if the
     * cursor leaves the scrollbar.
     */
    boolean mouseDragged(int screenW, int screenH, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            dragScrollbar(grid(bounds(screenW, screenH), filteredEntries().size()), mouseY);
        }
        return true;
    }

    boolean mouseScrolled(int screenW, int screenH, double mouseX, double mouseY, double scrollY) {
        Bounds bounds = bounds(screenW, screenH);
        ListGrid grid = grid(bounds, filteredEntries().size());
        // One wheel notch moves 30px; positive scrollY (wheel up) lowers the offset toward the
        // top.
        if (scrollY != 0.0 && insideGrid(grid, mouseX, mouseY) && hasScrollbar(grid)) {
            scrollOffset = clampScroll(scrollOffset - scrollY * SCROLL_STEP, grid);
        }
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeRequested = true;
            return true;
        }
        // Any key may edit the text (e.g. backspace), so the cache is cleared whether or not the
        // box reports a change.
        boolean handled = searchBox.keyPressed(keyCode, scanCode, modifiers);
        cachedQuery = null;
        // While the box is focused, keys are reported handled so they don't trigger the host
        // screen's bindings.
        return handled || searchBox.isFocused();
    }

    boolean charTyped(char codePoint, int modifiers) {
        boolean handled = searchBox.charTyped(codePoint, modifiers);
        if (handled) {
            cachedQuery = null;
        }
        return true;
    }

    /**
     * Returns the pending choice once and clears it; null if nothing was picked.
     */
    Entry takeSelectedEntry() {
        Entry selected = selectedEntry;
        selectedEntry = null;
        return selected;
    }

    boolean closeRequested() {
        return closeRequested;
    }

    private List<Entry> filteredEntries() {
        // Filtering matches the normalized query against both id and display name; an unchanged
        // query reuses the last list.
        String query = MoonSpireSearchMatcher.normalizeQuery(searchBox.getValue());
        if (query.equals(cachedQuery)) {
            return cachedEntries;
        }
        cachedQuery = query;
        cachedEntries = entries.stream()
                .filter(entry -> MoonSpireSearchMatcher.matchesAny(query, entry.id(), entry.name()))
                .toList();
        return cachedEntries;
    }

    private void renderRows(GuiGraphics graphics, ListGrid grid) {
        List<Entry> rows = filteredEntries();
        // Scissoring hides the parts of the first and last rows that are only partly visible.
        graphics.enableScissor(grid.viewX(), grid.viewY(), grid.viewX() + grid.viewW(), grid.viewY() + grid.viewH());
        // Rows are drawn only from firstVisibleIndex up to lastVisibleIndex, capped by the row
        // count.
        for (int i = firstVisibleIndex(grid); i < Math.min(rows.size(), lastVisibleIndex(grid)); i++) {
            int y = rowY(grid, i);
            Entry row = rows.get(i);
            // Each background is ROW_H - 4 tall, leaving a 4px gap between rows; the 18px icon
            // sits 4px down inside the 24px band.
            graphics.fill(grid.viewX(), y, grid.viewX() + grid.viewW(), y + ROW_H - 4, 0x33101010);
            iconRenderer.render(graphics, font, row, grid.viewX() + 6, y + 4);
            drawTrimmed(graphics, Component.translatable("debug.moonspire.option_row", row.name(), row.id()), grid.viewX() + ICON_SIZE + 14, y + 9,
                    grid.viewW() - ICON_SIZE - 20, 0xFFEDE8FF);
        }
        graphics.disableScissor();
    }

    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // Cuts the text to the pixel width; max(0) guards a negative width on a very narrow panel.
        graphics.drawString(font, font.substrByWidth(text, Math.max(0, width)).getString(), x, y, color, false);
    }

    private void placeSearchBox(Bounds bounds) {
        searchBox.setX(bounds.x() + 10);
        searchBox.setY(bounds.y() + 24);
        searchBox.setWidth(Math.max(1, bounds.w() - 20));
        searchBox.visible = true;
        searchBox.active = true;
    }

    private Bounds bounds(int screenW, int screenH) {
        // The panel is 28px narrower than the screen, clamped to 220..380, and 48px shorter,
        // clamped to 150..310, then centred. Example: 400x300 screen gives 372x252 at (14, 24).
        int w = Math.min(380, Math.max(220, screenW - 28));
        int h = Math.min(310, Math.max(150, screenH - 48));
        return new Bounds((screenW - w) / 2, (screenH - h) / 2, w, h);
    }

    private ListGrid grid(Bounds bounds, int itemCount) {
        int viewX = bounds.x() + 10;
        int viewY = bounds.y() + 50;
        // The list leaves room on the right for the scrollbar's hit area; with w=380, viewW = 380
        // - 20 - 20 = 340.
        int viewW = Math.max(1, bounds.w() - 20 - SCROLLBAR_HIT_WIDTH);
        int viewH = Math.max(SEARCH_H, bounds.h() - 62);
        // Content height includes a 4px bottom pad: 20 rows give 20*28+4 = 564.
        int contentH = Math.max(0, itemCount * ROW_H + 4);
        int scrollbarX = bounds.x() + bounds.w() - 10 - 6;
        return new ListGrid(viewX, viewY, viewW, viewH, scrollbarX, contentH);
    }

    private int indexAt(ListGrid grid, double mouseX, double mouseY) {
        if (!insideGrid(grid, mouseX, mouseY)) {
            return -1;
        }
        // The row index is the cursor's distance into the content divided by row height. Example:
        // 40px below viewY with offset 30 gives floor(70/28) = 2.
        int index = (int) Math.floor((mouseY - grid.viewY() + scrollOffset) / ROW_H);
        return index >= 0 && index < filteredEntries().size() ? index : -1;
    }

    private int rowY(ListGrid grid, int index) {
        return grid.viewY() + index * ROW_H - (int) Math.round(scrollOffset);
    }

    private int firstVisibleIndex(ListGrid grid) {
        return Math.max(0, (int) Math.floor(scrollOffset / ROW_H));
    }

    private int lastVisibleIndex(ListGrid grid) {
        // Adds one extra row past the ceiling so a row partly scrolled into view at the bottom is
        // drawn. Example: offset 30, viewH 248 gives ceil(9.93)+1 = 11.
        return Math.max(1, (int) Math.ceil((scrollOffset + grid.viewH()) / ROW_H) + 1);
    }

    private boolean insideBounds(Bounds bounds, double mouseX, double mouseY) {
        return mouseX >= bounds.x() && mouseX <= bounds.x() + bounds.w() && mouseY >= bounds.y() && mouseY <= bounds.y() + bounds.h();
    }

    private boolean insideGrid(ListGrid grid, double mouseX, double mouseY) {
        return mouseX >= grid.viewX() && mouseX <= grid.viewX() + grid.viewW() && mouseY >= grid.viewY() && mouseY <= grid.viewY() + grid.viewH();
    }

    private boolean clickScrollbar(ListGrid grid, double mouseY, double mouseX) {
        if (!hasScrollbar(grid) || !scrollbarAt(grid, mouseX, mouseY)) {
            return false;
        }
        ScrollbarThumb thumb = scrollbarThumb(grid);
        draggingScrollbar = true;
        // The grab point is clamped to the thumb, so clicking the track above the thumb moves its
        // top edge to the cursor and clicking below moves its bottom edge there; the thumb then
        // jumps at once.
        scrollbarGrabOffset = (int) Math.max(0.0, Math.min(thumb.height(), mouseY - thumb.y()));
        dragScrollbar(grid, mouseY);
        return true;
    }

    private void dragScrollbar(ListGrid grid, double mouseY) {
        if (!hasScrollbar(grid)) {
            return;
        }
        ScrollbarThumb thumb = scrollbarThumb(grid);
        int trackRange = Math.max(1, grid.viewH() - thumb.height());
        int thumbY = (int) Math.max(grid.viewY(), Math.min(grid.viewY() + trackRange, mouseY - scrollbarGrabOffset));
        // Maps the thumb's track position linearly to the scroll offset. Example: track 139,
        // maxScroll 316, thumb 70px down gives 70*316/139, about 159.1.
        scrollOffset = clampScroll((thumbY - grid.viewY()) * (double) maxScroll(grid) / trackRange, grid);
    }

    private void renderGridScrollbar(GuiGraphics graphics, ListGrid grid) {
        if (!hasScrollbar(grid)) {
            return;
        }
        MoonSpireUiTextures.drawScrollbarTrack(graphics, grid.scrollbarX(), grid.viewY(), SCROLLBAR_WIDTH, grid.viewH());
        ScrollbarThumb thumb = scrollbarThumb(grid);
        MoonSpireUiTextures.drawScrollbarThumb(graphics, grid.scrollbarX() - 2, thumb.y(), SCROLLBAR_WIDTH + 4, thumb.height());
    }

    private boolean scrollbarAt(ListGrid grid, double mouseX, double mouseY) {
        // The hit zone reaches 6.5px left of the track and 20px right of it, wider than the drawn
        // 7px bar.
        return mouseX >= grid.scrollbarX() - 6.5
                && mouseX <= grid.scrollbarX() + SCROLLBAR_HIT_WIDTH
                && mouseY >= grid.viewY()
                && mouseY <= grid.viewY() + grid.viewH();
    }

    private ScrollbarThumb scrollbarThumb(ListGrid grid) {
        // The thumb height is the view's share of the content, at least 22px. Example: viewH 248,
        // contentH 564 gives 61504/564 = 109. Its position is the inverse of the drag mapping.
        int thumbH = Math.max(22, grid.viewH() * grid.viewH() / Math.max(1, grid.contentH()));
        int maxScroll = Math.max(1, maxScroll(grid));
        int y = grid.viewY() + (int) Math.round((grid.viewH() - thumbH) * scrollOffset / maxScroll);
        return new ScrollbarThumb(y, thumbH);
    }

    private boolean hasScrollbar(ListGrid grid) {
        // A scrollbar appears only when content is taller than the view. With viewH 248, 8 rows
        // (228) fit and 9 rows (256) need one.
        return maxScroll(grid) > 0;
    }

    private int maxScroll(ListGrid grid) {
        return Math.max(0, grid.contentH() - grid.viewH());
    }

    private double clampScroll(double offset, ListGrid grid) {
        // When the content fits, maxScroll is 0, so the offset stays at 0.
        return Math.max(0.0, Math.min(maxScroll(grid), offset));
    }

    /**
     * The payload holds the source definition so the caller can cast it back after selection.
     */
    record Entry(String id, String name, Object payload) {
    }

    private interface IconRenderer {
        void render(GuiGraphics graphics, Font font, Entry entry, int x, int y);
    }

    private record Bounds(int x, int y, int w, int h) {
    }

    private record ListGrid(int viewX, int viewY, int viewW, int viewH, int scrollbarX, int contentH) {
    }

    private record ScrollbarThumb(int y, int height) {
    }
}
