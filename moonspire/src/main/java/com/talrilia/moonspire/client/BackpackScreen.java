/*
 * Shows the player's tower backpack (relic, material and consumable counts from
 * ClientBackpackState) as a scrolling grid of cells, with a column of four filter buttons to its
 * left. The entry list and the Layout are rebuilt from the current filter and screen size on every
 * frame and on every input event. Between calls, only the selected filter, the scroll offset, the
 * scrollbar drag state and the bottom prompt persist. Clicking a consumable cell sends a
 * UseConsumablePayload to the server. A rejected reply reaches handleUseConsumableResult and shows
 * a short-lived message at the bottom of the screen. Closing goes to a BattleScreen while a battle
 * is active, otherwise to the screen that opened this one.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.AbandonTowerRunPayload;
import com.talrilia.moonspire.network.UseConsumablePayload;
import com.talrilia.moonspire.network.UseConsumableResultPayload;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.RelicDefinition;
import com.talrilia.moonspire.relic.TowerBackpackData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class BackpackScreen extends NoBlurScreen {
    /**
     * Cell geometry in GUI pixels; layout, hit tests and scroll math all derive from it, so one
     * grid row advances CELL_H + CELL_GAP = 86 pixels.
     */
    private static final int CELL_W = 96;
    private static final int CELL_H = 76;
    private static final int CELL_GAP = 10;
    private static final int ICON_SIZE = 38;
    private static final int MAX_COLUMNS = 5;
    private static final int SCROLLBAR_WIDTH = 7;
    /**
     * Clickable width of the scrollbar, wider than the drawn 7 pixels; together with the 6-pixel
     * left slack in clickScrollbar, a click anywhere from scrollbarX - 6 to scrollbarX + 20
     * counts.
     */
    private static final int SCROLLBAR_HIT_WIDTH = 20;
    /**
     * Pixels scrolled per mouse-wheel notch.
     */
    private static final int SCROLL_STEP = 32;
    private static final int FILTER_W = 82;
    private static final int FILTER_BUTTON_H = 22;
    private static final int FILTER_GAP = 6;

    /**
     * Null when built through the public constructor, in which case onClose falls back to the
     * default close.
     */
    private final Screen returnScreen;
    private Filter selectedFilter = Filter.ALL;
    /**
     * Pixels the grid is scrolled down, kept within 0..maxScroll by constrainScroll on every
     * render.
     */
    private double scrollOffset;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the cursor when a drag starts, so the thumb follows the
     * cursor without jumping to its top edge.
     */
    private double scrollbarGrabOffset;
    /**
     * Tooltip target captured while the grid is drawn and painted after the raised pose is popped.
     */
    private BackpackEntry deferredTooltipEntry;
    private int deferredTooltipMouseX;
    private int deferredTooltipMouseY;
    private Component bottomPrompt = Component.empty();
    /**
     * System.nanoTime deadline after which renderBottomPrompt stops drawing the prompt.
     */
    private long bottomPromptUntilNanos;

    public BackpackScreen() {
        this(null);
    }

    BackpackScreen(Screen returnScreen) {
        super(Component.translatable("screen.moonspire.backpack"));
        this.returnScreen = returnScreen;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Cleared first so that a tooltip from the previous frame is not painted once the cursor
        // leaves every cell.
        deferredTooltipEntry = null;
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            MoonSpireUiTextures.drawOverlay(graphics, this.width, this.height);
            List<BackpackEntry> entries = filteredEntries();
            Layout layout = layout(entries.size());
            // A filter change or window resize can shrink the content, so the stored offset is
            // pulled back into range before anything uses it.
            constrainScroll(layout);

            graphics.pose().pushPose();
            // Lifts the title, filters and grid 1100 units in z above the overlay; the tooltip is
            // drawn only after this is popped.
            graphics.pose().translate(0.0F, 0.0F, 1_100.0F);
            graphics.drawCenteredString(this.font, this.title, this.width / 2, titleY(), 0xFFFFEAC2);

            renderFilterPanel(graphics, layout, mouseX, mouseY);

            if (entries.isEmpty()) {
                graphics.drawCenteredString(
                        this.font,
                        Component.translatable("screen.moonspire.backpack.empty"),
                        this.width / 2,
                        layout.viewY() + 28,
                        0xFFBFD0D5
                );
            } else {
                renderGrid(graphics, entries, layout, mouseX, mouseY);
                renderScrollbar(graphics, layout);
                // Hover is resolved with the same layout and scroll offset just used for drawing,
                // so the tooltip matches the highlighted cell.
                int hoveredIndex = entryIndexAt(entries.size(), layout, mouseX, mouseY);
                if (hoveredIndex >= 0 && hoveredIndex < entries.size()) {
                    deferTooltip(entries.get(hoveredIndex), mouseX, mouseY);
                }
            }
            graphics.pose().popPose();
        }
        // Drawn outside the card frame context and after the z translation is popped, then the top
        // bar, fly-in animations and the prompt are layered over it.
        renderDeferredTooltip(graphics);
        TowerTopInfoBar.render(graphics, this.font, this.width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, this.font);
        renderBottomPrompt(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The top info bar gets the first chance at a click; its tabs reopen this screen, the deck
        // screen or the tower map.
        if (TowerTopInfoBar.handleClick(
                mouseX,
                mouseY,
                button,
                ClientScreens::openBackpackScreen,
                ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap
        )) {
            return true;
        }
        // A right click anywhere closes the screen.
        if (button == 1) {
            onClose();
            return true;
        }
        // Left-click handlers run in order: filter buttons, then scrollbar, then consumable cells.
        // Each handler rebuilds the layout from the current filter so its hit areas match what was
        // drawn.
        if (button == 0 && clickFilter(layout(filteredEntries().size()), mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && clickScrollbar(layout(filteredEntries().size()), mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && clickConsumable(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release only ends a drag that clickScrollbar started; other releases fall through.
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            dragScrollbar(layout(filteredEntries().size()), mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        Layout layout = layout(filteredEntries().size());
        // Wheel input scrolls only over the grid and only when content overflows. Positive scrollY
        // is a scroll up, so it is subtracted: one notch up at offset 100 gives 100 - 32 = 68.
        if (scrollY != 0.0D && insideGrid(layout, mouseX, mouseY) && hasScrollbar(layout)) {
            scrollOffset = clampScroll(layout, scrollOffset - scrollY * SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The abandon keybinding or R sends the abandon request immediately; this screen shows no
        // confirmation.
        if (ClientEvents.ABANDON_TOWER_RUN.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_R) {
            PacketDistributor.sendToServer(new AbandonTowerRunPayload());
            return true;
        }
        // Escape, the open-backpack keybinding or E close the screen, so the backpack key toggles
        // it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || ClientEvents.OPEN_BACKPACK.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_E) {
            onClose();
            return true;
        }
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // An active battle takes priority over the stored return screen. The return screen is used
        // only while the top info bar is showing.
        if (ClientBattleState.active()) {
            Minecraft.getInstance().setScreen(new BattleScreen());
        } else if (returnScreen != null && TowerTopInfoBar.shouldShow()) {
            Minecraft.getInstance().setScreen(returnScreen);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    Screen returnScreen() {
        return returnScreen;
    }

    public void handleUseConsumableResult(UseConsumableResultPayload payload) {
        // Accepted results, null payloads and rejections without a message key produce no prompt.
        if (payload == null || payload.accepted() || payload.messageKey().isBlank()) {
            return;
        }
        showBottomPrompt(Component.translatable(payload.messageKey()));
    }

    private void renderFilterPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        // Buttons are stacked from the top of the grid view, each 28 pixels (22 + 6) below the
        // previous one; clickFilter must use the same offsets.
        int filterX = filterX(layout);
        int firstY = layout.viewY();
        renderFilterButton(graphics, Filter.ALL, filterX, firstY, mouseX, mouseY);
        renderFilterButton(graphics, Filter.RELICS, filterX, firstY + FILTER_BUTTON_H + FILTER_GAP, mouseX, mouseY);
        renderFilterButton(graphics, Filter.MATERIALS, filterX, firstY + (FILTER_BUTTON_H + FILTER_GAP) * 2, mouseX, mouseY);
        renderFilterButton(graphics, Filter.CONSUMABLES, filterX, firstY + (FILTER_BUTTON_H + FILTER_GAP) * 3, mouseX, mouseY);
    }

    private void renderFilterButton(GuiGraphics graphics, Filter filter, int x, int y, int mouseX, int mouseY) {
        boolean selected = selectedFilter == filter;
        boolean hovered = mouseX >= x && mouseX <= x + FILTER_W && mouseY >= y && mouseY <= y + FILTER_BUTTON_H;
        // The selected state wins over hover for the fill colour, while either one brightens the
        // top border.
        int fill = selected ? 0xCC786C50 : hovered ? 0xAA5D6F73 : 0x88515F64;
        int border = selected || hovered ? 0xFFC8B188 : 0x8895A5A0;
        graphics.fill(x, y, x + FILTER_W, y + FILTER_BUTTON_H, fill);
        graphics.fill(x, y, x + FILTER_W, y + 1, border);
        graphics.fill(x, y + FILTER_BUTTON_H - 1, x + FILTER_W, y + FILTER_BUTTON_H, 0x66312428);
        drawFittedText(graphics, Component.translatable(filter.labelKey()), x + 7, y + 7, FILTER_W - 14, selected ? 0xFFFFEAC2 : 0xFFE8DED2);
    }

    /**
     * Hit regions mirror renderFilterPanel's positions. Choosing any filter, including the one
     * already selected, resets scrolling to the top.
     */
    private boolean clickFilter(Layout layout, double mouseX, double mouseY) {
        int filterX = filterX(layout);
        int firstY = layout.viewY();
        if (filterBoundsContains(filterX, firstY, mouseX, mouseY)) {
            selectedFilter = Filter.ALL;
            scrollOffset = 0.0D;
            return true;
        }
        int relicY = firstY + FILTER_BUTTON_H + FILTER_GAP;
        if (filterBoundsContains(filterX, relicY, mouseX, mouseY)) {
            selectedFilter = Filter.RELICS;
            scrollOffset = 0.0D;
            return true;
        }
        int materialY = firstY + (FILTER_BUTTON_H + FILTER_GAP) * 2;
        if (filterBoundsContains(filterX, materialY, mouseX, mouseY)) {
            selectedFilter = Filter.MATERIALS;
            scrollOffset = 0.0D;
            return true;
        }
        int consumableY = firstY + (FILTER_BUTTON_H + FILTER_GAP) * 3;
        if (filterBoundsContains(filterX, consumableY, mouseX, mouseY)) {
            selectedFilter = Filter.CONSUMABLES;
            scrollOffset = 0.0D;
            return true;
        }
        return false;
    }

    private boolean filterBoundsContains(int x, int y, double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + FILTER_W && mouseY >= y && mouseY <= y + FILTER_BUTTON_H;
    }

    private int filterX(Layout layout) {
        // The filter column sits 12 pixels left of the grid view but never closer than 8 pixels to
        // the screen's left edge.
        return Math.max(8, layout.viewX() - FILTER_W - 12);
    }

    private void renderGrid(GuiGraphics graphics, List<BackpackEntry> entries, Layout layout, int mouseX, int mouseY) {
        // The scissor clips cells that are partly scrolled out of the view rectangle.
        graphics.enableScissor(layout.cardsX(), layout.viewY(), layout.cardsX() + layout.contentW(), layout.viewY() + layout.viewH());
        try {
            int firstIndex = firstVisibleIndex(layout);
            // lastVisibleIndex includes an extra row and can exceed the entry count, so it is
            // capped here.
            int lastIndex = Math.min(entries.size(), lastVisibleIndex(layout));
            for (int i = firstIndex; i < lastIndex; i++) {
                CellBounds bounds = cellBounds(layout, i);
                // Cells that are entirely above or below the view are skipped instead of being
                // drawn under the scissor.
                if (bounds.y() + CELL_H < layout.viewY() || bounds.y() > layout.viewY() + layout.viewH()) {
                    continue;
                }
                renderCell(graphics, entries.get(i), bounds, mouseX, mouseY);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private void renderCell(GuiGraphics graphics, BackpackEntry entry, CellBounds bounds, int mouseX, int mouseY) {
        boolean hovered = mouseX >= bounds.x()
                && mouseX <= bounds.x() + CELL_W
                && mouseY >= bounds.y()
                && mouseY <= bounds.y() + CELL_H;
        int background = hovered ? 0xCC6F9596 : 0xAA607378;
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + CELL_W, bounds.y() + CELL_H, background);
        graphics.fill(bounds.x(), bounds.y(), bounds.x() + CELL_W, bounds.y() + 1, 0x88C5D6D0);

        int iconX = bounds.x() + (CELL_W - ICON_SIZE) / 2;
        int iconY = bounds.y() + 19;
        // The kind checks run relic first, then material; anything else is drawn as a consumable.
        if (entry.relic()) {
            RelicRenderHelper.renderIcon(graphics, entry.definition(), iconX, iconY, ICON_SIZE);
            RelicRenderHelper.renderCountBadge(graphics, this.font, entry.count(), iconX, iconY, ICON_SIZE);
        } else if (entry.material()) {
            MaterialRenderHelper.renderIcon(graphics, this.font, entry.materialId(), iconX, iconY, ICON_SIZE, entry.count());
        } else {
            ConsumableRenderHelper.renderIcon(graphics, this.font, entry.consumableId(), iconX, iconY, ICON_SIZE, entry.count());
        }
    }

    private void deferTooltip(BackpackEntry entry, int mouseX, int mouseY) {
        deferredTooltipEntry = entry;
        deferredTooltipMouseX = mouseX;
        deferredTooltipMouseY = mouseY;
    }

    private void renderDeferredTooltip(GuiGraphics graphics) {
        if (deferredTooltipEntry != null) {
            renderTooltip(graphics, deferredTooltipEntry, deferredTooltipMouseX, deferredTooltipMouseY);
        }
    }

    private void renderTooltip(GuiGraphics graphics, BackpackEntry entry, int mouseX, int mouseY) {
        if (entry.relic()) {
            RelicRenderHelper.renderTooltip(graphics, this.font, entry.definition(), entry.count(), this.width, this.height, mouseX, mouseY, 46);
        } else if (entry.material()) {
            MaterialRenderHelper.renderTooltip(graphics, this.font, entry.materialId(), entry.count(), this.width, this.height, mouseX, mouseY, 46);
        } else {
            ConsumableRenderHelper.renderTooltip(graphics, this.font, entry.consumableId(), entry.count(), this.width, this.height, mouseX, mouseY, 46);
        }
    }

    private List<BackpackEntry> filteredEntries() {
        return switch (selectedFilter) {
            case ALL -> backpackEntries();
            case RELICS -> relicEntries();
            case MATERIALS -> materialEntries();
            case CONSUMABLES -> consumableEntries();
        };
    }

    /**
     * "All" lists relics, then materials, then consumables; order within each group follows the
     * backing map's iteration order.
     */
    private List<BackpackEntry> backpackEntries() {
        List<BackpackEntry> result = new ArrayList<>(relicEntries());
        result.addAll(materialEntries());
        result.addAll(consumableEntries());
        return result;
    }

    private List<BackpackEntry> relicEntries() {
        TowerBackpackData backpack = ClientBackpackState.backpack();
        List<BackpackEntry> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : backpack.relicCounts().entrySet()) {
            // Negative counts are treated as zero, and zero-count entries are left out.
            int count = Math.max(0, entry.getValue());
            if (count > 0) {
                // Relic ids go through definitionOrFallback, so an unrecognised id still yields a
                // definition to render.
                result.add(BackpackEntry.relic(MoonSpireRelics.definitionOrFallback(entry.getKey()), count));
            }
        }
        return result;
    }

    private List<BackpackEntry> consumableEntries() {
        TowerBackpackData backpack = ClientBackpackState.backpack();
        List<BackpackEntry> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : backpack.consumableCounts().entrySet()) {
            int count = Math.max(0, entry.getValue());
            if (count > 0) {
                result.add(BackpackEntry.consumable(entry.getKey(), count));
            }
        }
        return result;
    }

    private boolean clickConsumable(double mouseX, double mouseY) {
        // The list and layout are rebuilt so that the clicked index refers to the same entry that
        // was drawn.
        List<BackpackEntry> entries = filteredEntries();
        Layout layout = layout(entries.size());
        int index = entryIndexAt(entries.size(), layout, mouseX, mouseY);
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        BackpackEntry entry = entries.get(index);
        // Relic and material cells do not consume the click, which then falls through to the
        // default handling.
        if (!entry.consumable()) {
            return false;
        }
        // No local count changes here; the server decides, and any rejection comes back through
        // handleUseConsumableResult.
        PacketDistributor.sendToServer(new UseConsumablePayload(entry.consumableId()));
        return true;
    }

    private void showBottomPrompt(Component message) {
        bottomPrompt = message == null ? Component.empty() : message;
        // The prompt stays visible for 2.5 seconds from now, and a new prompt replaces the old one
        // and restarts the timer.
        bottomPromptUntilNanos = System.nanoTime() + 2_500_000_000L;
    }

    private void renderBottomPrompt(GuiGraphics graphics) {
        // Checked every frame, so an expired or blank prompt simply stops drawing without being
        // cleared.
        if (bottomPrompt == null || bottomPrompt.getString().isBlank() || System.nanoTime() > bottomPromptUntilNanos) {
            return;
        }
        String text = bottomPrompt.getString();
        // The panel is the text width plus 24, at least 120 and at most the screen width minus 24.
        // For example, 200-pixel text on a 400-wide screen gives a 224-wide panel.
        int width = Math.min(this.width - 24, Math.max(120, this.font.width(text) + 24));
        int height = 24;
        int x = (this.width - width) / 2;
        // Sits 12 pixels above the bottom edge but never higher than y = 50 on very short screens.
        int y = Math.max(50, this.height - height - 12);
        graphics.pose().pushPose();
        // A z of 3200 keeps the prompt above the grid, tooltips and top bar drawn earlier in the
        // frame.
        graphics.pose().translate(0.0F, 0.0F, 3_200.0F);
        MoonSpireUiTextures.drawDarkPanel(graphics, x, y, width, height);
        drawFittedText(graphics, bottomPrompt, x + 10, y + (height - this.font.lineHeight) / 2, width - 20, 0xFFFFC8B8);
        graphics.pose().popPose();
    }

    private List<BackpackEntry> materialEntries() {
        TowerBackpackData backpack = ClientBackpackState.backpack();
        List<BackpackEntry> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : backpack.materialCounts().entrySet()) {
            int count = Math.max(0, entry.getValue());
            if (count > 0) {
                result.add(BackpackEntry.material(entry.getKey(), count));
            }
        }
        return result;
    }

    private int titleY() {
        return 50;
    }

    private Layout layout(int entryCount) {
        // The grid starts 18 pixels below the title line; with a 9-pixel font that is 50 + 9 + 18
        // = 77.
        int top = titleY() + this.font.lineHeight + 18;
        // Screens at least 218 wide start the grid at x = 106, which leaves room for the 82-wide
        // filter column. Narrower screens start at 8.
        int gridAreaX = this.width >= 218 ? 106 : 8;
        int rightMargin = 8;
        int availableWidth = Math.max(CELL_W, this.width - gridAreaX - rightMargin);
        // Fits as many 96-wide cells with 10-pixel gaps as possible, from 1 to 5. At width 854,
        // the available width is 740, and (740 + 10) / 106 = 7 is capped to 5, giving contentW = 5
        // * 96 + 4 * 10 = 520.
        int columns = Math.max(1, Math.min(MAX_COLUMNS, (availableWidth + CELL_GAP) / (CELL_W + CELL_GAP)));
        int contentW = columns * CELL_W + (columns - 1) * CELL_GAP;
        // Ceiling division: 11 entries in 5 columns need 3 rows.
        int rows = entryCount <= 0 ? 0 : (entryCount + columns - 1) / columns;
        int contentH = rows <= 0 ? 0 : rows * CELL_H + (rows - 1) * CELL_GAP;
        // The view is always at least one cell tall, even if that extends past the screen bottom.
        int viewH = Math.max(CELL_H, this.height - top - 18);
        // When content overflows, 28 extra pixels are reserved on the right for the scrollbar,
        // which shifts the centred grid left.
        int viewW = contentW + (contentH > viewH ? 28 : 0);
        int viewX = gridAreaX + Math.max(0, (Math.max(CELL_W, this.width - gridAreaX - rightMargin) - viewW) / 2);
        int cardsX = viewX;
        int scrollbarX = cardsX + contentW + 10;
        return new Layout(viewX, top, viewW, viewH, cardsX, contentW, columns, contentH, scrollbarX);
    }

    private CellBounds cellBounds(Layout layout, int index) {
        int row = index / layout.columns();
        int column = index % layout.columns();
        int x = layout.cardsX() + column * (CELL_W + CELL_GAP);
        // Scrolling moves cells up by the rounded offset, so hit tests and drawing share
        // whole-pixel positions.
        int y = layout.viewY() + row * (CELL_H + CELL_GAP) - (int) Math.round(scrollOffset);
        return new CellBounds(x, y);
    }

    private int entryIndexAt(int entryCount, Layout layout, double mouseX, double mouseY) {
        if (!insideGrid(layout, mouseX, mouseY)) {
            return -1;
        }
        // Only indices in the rows that can be on screen are tested against the cursor.
        for (int i = firstVisibleIndex(layout); i < Math.min(entryCount, lastVisibleIndex(layout)); i++) {
            CellBounds bounds = cellBounds(layout, i);
            if (mouseX >= bounds.x()
                    && mouseX <= bounds.x() + CELL_W
                    && mouseY >= bounds.y()
                    && mouseY <= bounds.y() + CELL_H) {
                return i;
            }
        }
        return -1;
    }

    private int firstVisibleIndex(Layout layout) {
        // Index of the first row touching the view, as floor(offset / 86) rows times the column
        // count.
        int firstRow = Math.max(0, (int) Math.floor(scrollOffset / Math.max(1, CELL_H + CELL_GAP)));
        return firstRow * layout.columns();
    }

    private int lastVisibleIndex(Layout layout) {
        // Covers the rows up to the bottom of the view plus one spare row, with a minimum of one.
        // At offset 0 with viewH 300, ceil(300 / 86) + 1 = 5 rows.
        int lastRow = Math.max(1, (int) Math.ceil((scrollOffset + layout.viewH()) / Math.max(1, CELL_H + CELL_GAP)) + 1);
        return lastRow * layout.columns();
    }

    private boolean insideGrid(Layout layout, double mouseX, double mouseY) {
        return mouseX >= layout.viewX()
                && mouseX <= layout.viewX() + layout.viewW()
                && mouseY >= layout.viewY()
                && mouseY <= layout.viewY() + layout.viewH();
    }

    private boolean clickScrollbar(Layout layout, double mouseX, double mouseY) {
        // The scrollbar accepts clicks only when there is something to scroll and the cursor is in
        // its widened strip alongside the view.
        if (!hasScrollbar(layout)
                || mouseX < layout.scrollbarX() - 6
                || mouseX > layout.scrollbarX() + SCROLLBAR_HIT_WIDTH
                || mouseY < layout.viewY()
                || mouseY > layout.viewY() + layout.viewH()) {
            return false;
        }
        ScrollbarThumb thumb = scrollbarThumb(layout);
        draggingScrollbar = true;
        // Clicking on the thumb keeps the grab point; clicking above or below it clamps the grab
        // point to the thumb's top or bottom, so the thumb jumps to the cursor.
        scrollbarGrabOffset = Math.max(0.0D, Math.min(thumb.height(), mouseY - thumb.y()));
        dragScrollbar(layout, mouseY);
        return true;
    }

    private void dragScrollbar(Layout layout, double mouseY) {
        if (!hasScrollbar(layout)) {
            return;
        }
        ScrollbarThumb thumb = scrollbarThumb(layout);
        // Pixels the thumb can travel, kept at least 1 to avoid dividing by zero.
        int trackRange = Math.max(1, layout.viewH() - thumb.height());
        double targetY = Math.max(layout.viewY(), Math.min(layout.viewY() + trackRange, mouseY - scrollbarGrabOffset));
        // Maps the thumb's top linearly onto 0..maxScroll. With viewH 300, a 100-pixel thumb and
        // maxScroll 500, a thumb 100 pixels down gives 100 * 500 / 200 = 250.
        scrollOffset = clampScroll(layout, (targetY - layout.viewY()) * maxScroll(layout) / trackRange);
    }

    private void renderScrollbar(GuiGraphics graphics, Layout layout) {
        if (!hasScrollbar(layout)) {
            return;
        }
        MoonSpireUiTextures.drawScrollbarTrack(graphics, layout.scrollbarX(), layout.viewY(), SCROLLBAR_WIDTH, layout.viewH());
        ScrollbarThumb thumb = scrollbarThumb(layout);
        MoonSpireUiTextures.drawScrollbarThumb(graphics, layout.scrollbarX() - 2, thumb.y(), SCROLLBAR_WIDTH + 4, thumb.height());
    }

    private ScrollbarThumb scrollbarThumb(Layout layout) {
        // Thumb length is the visible fraction of the track, at least 22 pixels. A 300-pixel view
        // of 800 pixels of content gives 300 * 300 / 800 = 112.
        int thumbHeight = Math.max(22, layout.viewH() * layout.viewH() / Math.max(1, layout.contentH()));
        // Places the thumb in proportion to offset / maxScroll along the track left over after the
        // thumb's length.
        int thumbY = layout.viewY() + (int) Math.round((layout.viewH() - thumbHeight) * scrollOffset / Math.max(1, maxScroll(layout)));
        return new ScrollbarThumb(thumbY, thumbHeight);
    }

    private boolean hasScrollbar(Layout layout) {
        return maxScroll(layout) > 0;
    }

    private int maxScroll(Layout layout) {
        return Math.max(0, layout.contentH() - layout.viewH());
    }

    private void constrainScroll(Layout layout) {
        scrollOffset = clampScroll(layout, scrollOffset);
    }

    private double clampScroll(Layout layout, double value) {
        return Math.max(0.0D, Math.min(maxScroll(layout), value));
    }

    private void drawFittedText(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        String value = text.getString();
        // Shrinks text to fit maxWidth but not below half size, then centres it horizontally in
        // maxWidth and vertically within one line height.
        float scale = Math.min(1.0F, (float) maxWidth / Math.max(1, this.font.width(value)));
        if (scale < 0.50F) {
            scale = 0.50F;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x + (maxWidth - this.font.width(value) * scale) / 2.0F, y + (this.font.lineHeight - this.font.lineHeight * scale) / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(this.font, value, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Screen-space geometry for one frame or event; viewX and cardsX are currently equal, and
     * scrollbarX sits 10 pixels right of the cards.
     */
    private record Layout(
            int viewX,
            int viewY,
            int viewW,
            int viewH,
            int cardsX,
            int contentW,
            int columns,
            int contentH,
            int scrollbarX
    ) {
    }

    private record ScrollbarThumb(int y, int height) {
    }

    /**
     * Each filter carries the translation key for its button label.
     */
    private enum Filter {
        ALL("screen.moonspire.backpack.filter_all"),
        RELICS("screen.moonspire.backpack.filter_relics"),
        MATERIALS("screen.moonspire.backpack.filter_materials"),
        CONSUMABLES("screen.moonspire.backpack.filter_consumables");

        private final String labelKey;

        Filter(String labelKey) {
            this.labelKey = labelKey;
        }

        private String labelKey() {
            return labelKey;
        }
    }

    private record CellBounds(int x, int y) {
    }

    /**
     * Exactly one kind is set per factory: a non-null definition for relics, or a non-blank id for
     * materials or consumables, with the other ids left empty.
     */
    private record BackpackEntry(RelicDefinition definition, String materialId, String consumableId, int count) {
        private static BackpackEntry relic(RelicDefinition definition, int count) {
            return new BackpackEntry(definition, "", "", count);
        }

        private static BackpackEntry material(String id, int count) {
            return new BackpackEntry(null, id, "", count);
        }

        private static BackpackEntry consumable(String id, int count) {
            return new BackpackEntry(null, "", id, count);
        }

        private boolean relic() {
            return definition != null;
        }

        private boolean material() {
            return !materialId.isBlank();
        }

        private boolean consumable() {
            return !consumableId.isBlank();
        }
    }
}
