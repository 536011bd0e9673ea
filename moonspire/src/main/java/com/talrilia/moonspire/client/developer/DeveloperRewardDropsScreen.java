/*
 * A developer editor screen for the reward drops of one target. It lists each drop with its icon,
 * name and an editable chance or weight, adds drops through a selection modal, removes the
 * selected row and hands the list back to the parent screen. The constructor copies the parent's
 * drops into a working list, init builds one value box per drop plus the buttons, and render
 * recomputes the grid, clamps the scroll and positions the boxes every frame. Typed text only
 * becomes drop values when commitValueBoxes runs, and it must run before any init call, because
 * init rebuilds every box from the drops. While a modal is open it receives all input.
 */
package com.talrilia.moonspire.client.developer;

import com.talrilia.moonspire.client.ConsumableRenderHelper;
import com.talrilia.moonspire.client.MaterialRenderHelper;
import com.talrilia.moonspire.client.NoBlurScreen;
import com.talrilia.moonspire.client.ui.MoonSpireScreenLayout;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.RelicDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class DeveloperRewardDropsScreen extends NoBlurScreen {
    private static final int TOP = 18;
    private static final int VIEW_TOP = 58;
    private static final int BOTTOM_RESERVE = 46;
    /**
     * Row pitch in pixels; each row's background is drawn 4 pixels shorter, which leaves a gap
     * between rows.
     */
    private static final int ROW_H = 30;
    private static final int ICON_SIZE = 18;
    private static final int VALUE_W = 64;
    private static final int MIN_VALUE_W = 42;
    private static final int ROW_PAD_X = 6;
    private static final int VALUE_GAP = 10;
    private static final int SCROLLBAR_WIDTH = 7;
    /**
     * Width kept free to the right of the list view and used for the scrollbar's wider click area.
     */
    private static final int SCROLLBAR_HIT_WIDTH = 20;
    /**
     * One wheel notch moves the list by one row pitch.
     */
    private static final int SCROLL_STEP = 30;

    private final DeveloperCenterScreen parent;
    private final Target target;
    /**
     * Working copy of the drops; the parent only sees changes when applyToParent runs.
     */
    private final List<DeveloperRewardDrop> drops;
    /**
     * Index-aligned with drops, so it has to be rebuilt through init whenever a drop is added or
     * removed.
     */
    private final List<EditBox> valueBoxes = new ArrayList<>();

    /**
     * -1 means no row is selected; deleteSelected ignores any index outside the list.
     */
    private int selectedIndex = -1;
    /**
     * Scroll position of the list in pixels, kept within [0, maxScroll] by clampScroll.
     */
    private double scrollOffset;
    /**
     * Set when a committed value differs from the stored one; done pushes the list to the parent
     * only while this is set.
     */
    private boolean dirty;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top edge to the point where it was grabbed, so dragging keeps that
     * point under the cursor.
     */
    private int scrollbarGrabOffset;
    /**
     * Non-null while the picker is open; every input handler checks it first.
     */
    private DeveloperSelectionModal selectionModal;

    DeveloperRewardDropsScreen(DeveloperCenterScreen parent, Target target) {
        super(Component.translatable("screen.moonspire.developer_reward_drops"));
        this.parent = parent;
        this.target = target;
        // The parent's list is copied so that removals and replacements here leave it untouched
        // until applyToParent.
        this.drops = new ArrayList<>(parent.selectedRewardDrops(target));
    }

    @Override
    protected void init() {
        // Clearing first keeps repeated init calls, from this class or from a window resize, from
        // stacking duplicate widgets and boxes.
        clearWidgets();
        valueBoxes.clear();
        for (int i = 0; i < drops.size(); i++) {
            // Boxes start at 0,0 because updateValueBoxes sets their real position and width every
            // frame.
            EditBox box = new EditBox(font, 0, 0, VALUE_W, ICON_SIZE, target.valueLabel());
            // Whole numbers are shown without a fraction, so a value of 1.0 appears as "1".
            box.setValue(floatText(drops.get(i).chanceOrWeight()));
            valueBoxes.add(box);
            addRenderableWidget(box);
        }

        // Three buttons (add, remove, done) take layout slots 0 to 2.
        ButtonLayout layout = buttonLayout(3);
        addRenderableWidget(new MoonSpireTextureButton(layout.x(0), layout.y(0), layout.w(), layout.h(),
                Component.translatable("debug.moonspire.plus"), button -> openRewardPicker()));
        addRenderableWidget(new MoonSpireTextureButton(layout.x(1), layout.y(1), layout.w(), layout.h(),
                Component.translatable("debug.moonspire.minus"), button -> deleteSelected()));
        addRenderableWidget(new MoonSpireTextureButton(layout.x(2), layout.y(2), layout.w(), layout.h(),
                Component.translatable("debug.moonspire.done"), button -> done()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font,
                Component.translatable("screen.moonspire.developer_reward_drops_for",
                        target.label(), parent.selectedRewardDropOwnerName(target)),
                width / 2, TOP, 0xFFFFD166);
        // The grid is rebuilt each frame because the window size and the drop count can change;
        // clamping before updateValueBoxes makes rows and boxes use the same offset after a resize
        // shrinks the maximum scroll.
        ListGrid grid = grid(drops.size());
        scrollOffset = clampScroll(scrollOffset, grid);
        updateValueBoxes(grid);
        MoonSpireUiTextures.drawDarkPanel(graphics, grid.panelX(), grid.panelY(), grid.panelW(), grid.panelH());
        renderRows(graphics, grid);
        renderGridScrollbar(graphics, grid);
        renderWidgetsWithClippedValueBoxes(graphics, grid, mouseX, mouseY, partialTick);
        // The modal is drawn last so it lies over the list and buttons.
        if (selectionModal != null) {
            selectionModal.render(graphics, width, height, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (selectionModal != null) {
            // The modal gets every click, then finishSelectionModal checks whether that click
            // picked an entry or asked to close.
            selectionModal.mouseClicked(width, height, mouseX, mouseY, button);
            finishSelectionModal();
            return true;
        }
        // A click on a visible value box goes to the normal handler, which lets the box take
        // focus.
        if (button == 0 && clickedVisibleBox(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (button == 0) {
            ListGrid grid = grid(drops.size());
            // The scrollbar's click area lies right of the list view, so it has to be tested
            // before the insideGrid check sends the click elsewhere.
            if (clickScrollbar(grid, mouseY, mouseX)) {
                return true;
            }
            if (!insideGrid(grid, mouseX, mouseY)) {
                return mouseClickedWithoutValueBoxes(mouseX, mouseY, button);
            }
            // A click in the list that lands below the last row finds no index and falls through
            // to the default handler.
            int index = indexAt(grid, mouseX, mouseY);
            if (index >= 0 && index < drops.size()) {
                selectedIndex = index;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // Clicks outside the list must not reach value boxes that are scrolled out of the clipped view.
    private boolean mouseClickedWithoutValueBoxes(double mouseX, double mouseY, int button) {
        // Visibility is saved per box so it can be restored in the same order after the default
        // handler runs.
        List<Boolean> visible = valueBoxes.stream().map(box -> box.visible).toList();
        for (EditBox box : valueBoxes) {
            box.visible = false;
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        for (int i = 0; i < valueBoxes.size(); i++) {
            valueBoxes.get(i).visible = visible.get(i);
        }
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (selectionModal != null) {
            return selectionModal.mouseReleased(mouseX, mouseY, button);
        }
        // Releasing the button ends a scrollbar drag wherever the cursor is.
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (selectionModal != null) {
            return selectionModal.mouseDragged(width, height, mouseX, mouseY, button, dragX, dragY);
        }
        if (button == 0 && draggingScrollbar) {
            dragScrollbar(grid(drops.size()), mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selectionModal != null) {
            return selectionModal.mouseScrolled(width, height, mouseX, mouseY, scrollY);
        }
        ListGrid grid = grid(drops.size());
        // The wheel scrolls only over the list and only when the content overflows; a positive
        // scrollY moves up, so one notch from offset 60 gives 30.
        if (scrollY != 0 && insideGrid(grid, mouseX, mouseY) && hasScrollbar(grid)) {
            scrollOffset = clampScroll(scrollOffset - scrollY * SCROLL_STEP, grid);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (selectionModal != null) {
            selectionModal.keyPressed(keyCode, scanCode, modifiers);
            // The key may have made a choice or requested a close in the modal, so the result is
            // checked right after.
            finishSelectionModal();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (selectionModal != null) {
            // Typed characters only reach the modal; no selection check follows them.
            selectionModal.charTyped(codePoint, modifiers);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // With the picker open, closing only dismisses the picker and stays here; otherwise
        // closing acts like the done button, so typed values are committed instead of lost.
        if (selectionModal != null) {
            selectionModal = null;
            return;
        }
        done();
    }

    private void openRewardPicker() {
        // Typed values are committed before the picker opens, because addChoice calls init(),
        // which rebuilds every box from drops and discards any uncommitted text. The commit may
        // drop rows, so the boxes are rebuilt at once, in case the picker closes with no choice.
        commitValueBoxes();
        init();
        // The picker matches the target's kind; the material picker uses the parent's material
        // list and its editor display names.
        selectionModal = switch (target.kind) {
            case RELIC -> DeveloperSelectionModal.relics(font, Component.translatable("debug.moonspire.select_relic"));
            case MATERIAL -> DeveloperSelectionModal.materials(font,
                    Component.translatable("debug.moonspire.select_material"),
                    parent.data().materials,
                    parent::materialDisplayNameForEditor);
            case CONSUMABLE -> DeveloperSelectionModal.consumables(font,
                    Component.translatable("debug.moonspire.select_consumable"));
        };
    }

    private void finishSelectionModal() {
        if (selectionModal == null) {
            return;
        }
        // An entry taken from the modal closes it and is added; a close request with no entry just
        // closes it; in any other case the modal stays open.
        DeveloperSelectionModal.Entry selected = selectionModal.takeSelectedEntry();
        boolean close = selectionModal.closeRequested();
        if (selected != null) {
            selectionModal = null;
            addChoice(selected.id());
        } else if (close) {
            selectionModal = null;
        }
    }

    private void addChoice(String id) {
        // A blank id is ignored, but the modal has already been closed by then.
        if (id == null || id.isBlank()) {
            return;
        }
        // New drops start with a value of 1.
        drops.add(new DeveloperRewardDrop(target.kind, id, 1));
        selectedIndex = drops.size() - 1;
        dirty = true;
        // Additions are pushed to the parent at once, which also clears dirty; init then creates
        // the box for the new row.
        applyToParent();
        init();
    }

    private void deleteSelected() {
        // Typed values are committed first so they survive the rebuild in init; the commit can
        // remove rows and clamp selectedIndex, so the bounds check comes after it.
        commitValueBoxes();
        if (selectedIndex < 0 || selectedIndex >= drops.size()) {
            return;
        }
        drops.remove(selectedIndex);
        // The selection stays at the same position, or moves to the new last row; with 3 drops,
        // deleting index 2 selects 1, and emptying the list gives -1.
        selectedIndex = Math.min(selectedIndex, drops.size() - 1);
        dirty = true;
        applyToParent();
        init();
    }

    private void done() {
        commitValueBoxes();
        if (dirty) {
            applyToParent();
        }
        // Returns to the parent screen, which already holds any applied changes.
        Minecraft.getInstance().setScreen(parent);
    }

    private void applyToParent() {
        parent.setSelectedRewardDrops(target, drops);
        dirty = false;
    }

    private void commitValueBoxes() {
        // The loop covers only indexes that have both a box and a drop.
        for (int i = 0; i < valueBoxes.size() && i < drops.size(); i++) {
            // Probability targets clamp positive input through clampProbability, weight targets
            // accept any positive number, and unparsable or non-positive text keeps the stored
            // value; "abc", "0" and "-2" all leave the drop unchanged.
            float value = target.probabilityValue()
                    ? probabilityFloat(valueBoxes.get(i).getValue(), drops.get(i).chanceOrWeight())
                    : positiveFloat(valueBoxes.get(i).getValue(), drops.get(i).chanceOrWeight());
            DeveloperRewardDrop current = drops.get(i);
            // The tolerance keeps float round-trip noise from replacing a drop and marking the
            // list dirty.
            if (Math.abs(value - current.chanceOrWeight()) > 0.0001f) {
                drops.set(i, new DeveloperRewardDrop(target.kind, current.id(), value));
                dirty = true;
            }
        }
        // Drops whose effectiveProbability is false are removed here, which is how a commit can
        // drop rows.
        drops.removeIf(drop -> drop == null || !drop.effectiveProbability());
        // The selection is pulled back inside the shorter list; it stays -1 if nothing was
        // selected.
        selectedIndex = Math.min(selectedIndex, drops.size() - 1);
    }

    private void renderRows(GuiGraphics graphics, ListGrid grid) {
        int valueX = valueBoxX(grid);
        int rowX = grid.viewX() + ROW_PAD_X;
        // Text stops VALUE_GAP pixels before the value box; the max keeps at least one pixel of
        // width on very narrow windows.
        int rowRight = Math.max(rowX + 1, Math.min(grid.viewX() + grid.viewW(), valueX - VALUE_GAP));
        int textW = Math.max(1, rowRight - rowX);
        graphics.enableScissor(grid.viewX(), grid.viewY(), grid.viewX() + grid.viewW(), grid.viewY() + grid.viewH());
        // Only rows near the view are drawn; with offset 45 and view height 100 the range is 1 up
        // to ceil(145 / 30) + 1 = 6, capped at the drop count.
        for (int i = firstVisibleIndex(grid); i < Math.min(drops.size(), lastVisibleIndex(grid)); i++) {
            int rowY = rowY(grid, i);
            DeveloperRewardDrop drop = drops.get(i);
            // The selected row gets the green tint and all others a faint dark fill.
            graphics.fill(grid.viewX(), rowY, grid.viewX() + grid.viewW(), rowY + ROW_H - 4,
                    i == selectedIndex ? 0x663F7A3F : 0x33101010);
            renderDropRow(graphics, drop, rowX, rowY, textW, rowRight);
        }
        graphics.disableScissor();
    }

    private void renderDropRow(GuiGraphics graphics, DeveloperRewardDrop drop, int x, int rowY, int width, int right) {
        int rowContentH = ROW_H - 4;
        // The icon is centred in the 26-pixel content height, (26 - 18) / 2 = 4 pixels down.
        int iconY = rowY + Math.max(0, (rowContentH - ICON_SIZE) / 2);
        renderIcon(graphics, drop, x, iconY);
        int textX = x + ICON_SIZE + 8;
        int textW = Math.min(width - ICON_SIZE - 8, right - textX);
        // If the icon leaves no room for text, only the icon is drawn.
        if (textW <= 0) {
            return;
        }
        int textY = rowY + Math.max(0, (rowContentH - font.lineHeight) / 2);
        drawTrimmed(graphics, Component.translatable("debug.moonspire.reward_drop_row",
                displayName(drop), drop.id()), textX, textY, textW, 0xFFEDE8FF);
    }

    private void renderIcon(GuiGraphics graphics, DeveloperRewardDrop drop, int x, int y) {
        if (drop.kind() == DeveloperRewardDrop.Kind.RELIC) {
            // A relic id with no definition draws no icon; the 16x16 texture is scaled into an
            // 18-pixel square.
            RelicDefinition relic = MoonSpireRelics.definition(drop.id()).orElse(null);
            if (relic != null) {
                graphics.blit(relic.icon(), x, y, ICON_SIZE, ICON_SIZE, 0.0f, 0.0f, 16, 16, 16, 16);
            }
        } else if (drop.kind() == DeveloperRewardDrop.Kind.MATERIAL) {
            MaterialRenderHelper.renderIcon(graphics, font, drop.id(), x, y, ICON_SIZE, 1);
        } else {
            ConsumableRenderHelper.renderIcon(graphics, font, drop.id(), x, y, ICON_SIZE, 1);
        }
    }

    /**
     * Relics use their translated name, materials prefer the parent's editor name, and consumables
     * use their translated name; each kind falls back to the raw id or a helper name when no
     * definition matches.
     */
    private String displayName(DeveloperRewardDrop drop) {
        if (drop.kind() == DeveloperRewardDrop.Kind.RELIC) {
            return MoonSpireRelics.definition(drop.id())
                    .map(relic -> Component.translatable(relic.nameKey()).getString())
                    .orElse(drop.id());
        }
        if (drop.kind() == DeveloperRewardDrop.Kind.MATERIAL) {
            return parent.data().materials.stream()
                    .filter(material -> material.id().equals(drop.id()))
                    .findFirst()
                    .map(parent::materialDisplayNameForEditor)
                    .orElseGet(() -> MaterialRenderHelper.displayName(drop.id()));
        }
        return MoonSpireConsumables.definition(drop.id())
                .map(consumable -> Component.translatable(consumable.nameKey()).getString())
                .orElseGet(() -> ConsumableRenderHelper.displayName(drop.id()));
    }

    private void updateValueBoxes(ListGrid grid) {
        int boxX = valueBoxX(grid);
        int boxW = valueBoxW(grid);
        for (int i = 0; i < valueBoxes.size(); i++) {
            EditBox box = valueBoxes.get(i);
            int rowY = rowY(grid, i);
            int boxY = rowY + 5;
            // A box stays visible while any part of it overlaps the view vertically; the scissor
            // in the render pass hides the overflow.
            boolean visible = boxY + ICON_SIZE > grid.viewY() && boxY < grid.viewY() + grid.viewH();
            box.setX(boxX);
            box.setY(boxY);
            box.setWidth(boxW);
            box.visible = visible;
            // Boxes are inactive while the picker is open, so they ignore input under it.
            box.active = visible && selectionModal == null;
            // A box scrolled out of view loses focus, so typing cannot go into a hidden box.
            if (!visible && box.isFocused()) {
                box.setFocused(false);
            }
        }
    }

    // Value boxes are drawn separately under a scissor so they are clipped to the list view.
    private void renderWidgetsWithClippedValueBoxes(GuiGraphics graphics, ListGrid grid, int mouseX, int mouseY, float partialTick) {
        // Boxes are hidden during the normal widget pass so it cannot draw them unclipped; their
        // visibility is restored before the scissored loop, which reads it.
        List<Boolean> visible = valueBoxes.stream().map(box -> box.visible).toList();
        for (EditBox box : valueBoxes) {
            box.visible = false;
        }
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < valueBoxes.size(); i++) {
            valueBoxes.get(i).visible = visible.get(i);
        }
        graphics.enableScissor(grid.viewX(), grid.viewY(), grid.viewX() + grid.viewW(), grid.viewY() + grid.viewH());
        for (EditBox box : valueBoxes) {
            if (box.visible) {
                box.render(graphics, mouseX, mouseY, partialTick);
            }
        }
        graphics.disableScissor();
    }

    private int valueBoxX(ListGrid grid) {
        // Right-aligns the box inside the view with ROW_PAD_X margin, never starting left of the
        // view.
        return Math.max(grid.viewX(), grid.viewX() + grid.viewW() - valueBoxW(grid) - ROW_PAD_X);
    }

    private int valueBoxW(ListGrid grid) {
        // With a view width of 300, 288 is available and the box is min(64, max(42, 96)) = 64; at
        // 120 it is 42; at 40 the available 28 is used as it is.
        int available = Math.max(1, grid.viewW() - (ROW_PAD_X * 2));
        if (available < MIN_VALUE_W) {
            return available;
        }
        return Math.min(VALUE_W, Math.max(MIN_VALUE_W, available / 3));
    }

    /**
     * Uses the same box area as clicks, ICON_SIZE high, but only counts clicks inside the list
     * view, so the clipped part of a box is ignored.
     */
    private boolean clickedVisibleBox(double mouseX, double mouseY) {
        ListGrid grid = grid(drops.size());
        if (!insideGrid(grid, mouseX, mouseY)) {
            return false;
        }
        for (EditBox box : valueBoxes) {
            if (box.visible && mouseX >= box.getX() && mouseX <= box.getX() + box.getWidth()
                    && mouseY >= box.getY() && mouseY <= box.getY() + ICON_SIZE) {
                return true;
            }
        }
        return false;
    }

    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // The text is cut at the width with no ellipsis; a negative width is treated as zero.
        graphics.drawString(font, font.substrByWidth(text, Math.max(0, width)).getString(), x, y, color, false);
    }

    /**
     * The panel keeps 12-pixel margins; the view sits 10 pixels inside it and leaves room on the
     * right for the scrollbar; content height is rows times 30 plus 6. At height 240 the panel is
     * 136 high and the view 122, so 5 drops (156 high) can scroll 34 pixels.
     */
    private ListGrid grid(int itemCount) {
        int panelX = 12;
        int panelY = VIEW_TOP - 8;
        int panelW = Math.max(1, width - 24);
        int panelH = Math.max(20, height - VIEW_TOP - BOTTOM_RESERVE);
        int viewX = panelX + 10;
        int viewY = VIEW_TOP;
        int viewW = Math.max(1, panelW - 20 - SCROLLBAR_HIT_WIDTH);
        int viewH = Math.max(ROW_H - 12, panelH - 14);
        int contentH = Math.max(0, itemCount * ROW_H + 6);
        int scrollbarX = panelX + panelW - 10 - 5;
        return new ListGrid(panelX, panelY, panelW, panelH, viewX, viewY, viewW, viewH, scrollbarX, contentH);
    }

    private int indexAt(ListGrid grid, double mouseX, double mouseY) {
        if (!insideGrid(grid, mouseX, mouseY)) {
            return -1;
        }
        // With the cursor 40 pixels below the view top and offset 30, floor(70 / 30) selects index
        // 2.
        int index = (int) Math.floor((mouseY - grid.viewY() + scrollOffset) / ROW_H);
        return index >= 0 && index < drops.size() ? index : -1;
    }

    private int rowY(ListGrid grid, int index) {
        // The offset is rounded so rows land on whole pixels.
        return grid.viewY() + index * ROW_H - (int) Math.round(scrollOffset);
    }

    private int firstVisibleIndex(ListGrid grid) {
        return Math.max(0, (int) Math.floor(scrollOffset / ROW_H));
    }

    private int lastVisibleIndex(ListGrid grid) {
        return Math.max(1, (int) Math.ceil((scrollOffset + grid.viewH()) / ROW_H) + 1);
    }

    private boolean insideGrid(ListGrid grid, double mouseX, double mouseY) {
        return mouseX >= grid.viewX() && mouseX <= grid.viewX() + grid.viewW()
                && mouseY >= grid.viewY() && mouseY <= grid.viewY() + grid.viewH();
    }

    /**
     * Takes mouseY before mouseX, unlike the other hit tests in this class.
     */
    private boolean clickScrollbar(ListGrid grid, double mouseY, double mouseX) {
        if (!hasScrollbar(grid) || !scrollbarAt(grid, mouseX, mouseY)) {
            return false;
        }
        ScrollbarThumb thumb = scrollbarThumb(grid);
        draggingScrollbar = true;
        // Clicking the track above the thumb gives offset 0 and below it the full thumb height, so
        // the thumb jumps to put its edge under the cursor.
        scrollbarGrabOffset = (int) Math.max(0, Math.min(thumb.height(), mouseY - thumb.y()));
        dragScrollbar(grid, mouseY);
        return true;
    }

    private void dragScrollbar(ListGrid grid, double mouseY) {
        if (!hasScrollbar(grid)) {
            return;
        }
        ScrollbarThumb thumb = scrollbarThumb(grid);
        // The thumb's top position in the track maps linearly onto the scroll range; with view
        // 122, thumb 95 and max scroll 34, the track range is 27, and a thumb at the bottom gives
        // 27 * 34 / 27 = 34.
        int trackRange = Math.max(1, grid.viewH() - thumb.height());
        int thumbY = (int) Math.max(grid.viewY(), Math.min(grid.viewY() + trackRange, mouseY - scrollbarGrabOffset));
        scrollOffset = clampScroll((double) ((thumbY - grid.viewY()) * maxScroll(grid)) / trackRange, grid);
    }

    private void renderGridScrollbar(GuiGraphics graphics, ListGrid grid) {
        if (!hasScrollbar(grid)) {
            return;
        }
        MoonSpireUiTextures.drawScrollbarTrack(graphics,
                grid.scrollbarX(), grid.viewY(), SCROLLBAR_WIDTH, grid.viewH());
        ScrollbarThumb thumb = scrollbarThumb(grid);
        // The thumb is drawn 2 pixels wider than the track on each side.
        MoonSpireUiTextures.drawScrollbarThumb(graphics,
                grid.scrollbarX() - 2, thumb.y(), SCROLLBAR_WIDTH + 4, thumb.height());
    }

    private boolean scrollbarAt(ListGrid grid, double mouseX, double mouseY) {
        // The click area reaches 6.5 pixels left of the track and 20 pixels right of it, over the
        // full view height.
        return mouseX >= grid.scrollbarX() - 6.5
                && mouseX <= grid.scrollbarX() + SCROLLBAR_HIT_WIDTH
                && mouseY >= grid.viewY()
                && mouseY <= grid.viewY() + grid.viewH();
    }

    private ScrollbarThumb scrollbarThumb(ListGrid grid) {
        // Thumb height is proportional to the visible share of the content, never below 22 pixels;
        // 122 * 122 / 156 gives 95.
        int thumbH = Math.max(22, grid.viewH() * grid.viewH() / Math.max(1, grid.contentH()));
        // The floor of 1 avoids dividing by zero when nothing scrolls.
        int maxScroll = Math.max(1, maxScroll(grid));
        int y = grid.viewY() + (int) Math.round((grid.viewH() - thumbH) * scrollOffset / maxScroll);
        return new ScrollbarThumb(y, thumbH);
    }

    private boolean hasScrollbar(ListGrid grid) {
        // A scrollbar exists only when the content is taller than the view.
        return maxScroll(grid) > 0;
    }

    private int maxScroll(ListGrid grid) {
        return Math.max(0, grid.contentH() - grid.viewH());
    }

    private double clampScroll(double offset, ListGrid grid) {
        // When nothing overflows, every offset clamps to 0.
        return Math.max(0, Math.min(maxScroll(grid), offset));
    }

    private float positiveFloat(String value, float fallback) {
        try {
            float parsed = Float.parseFloat((value == null ? "" : value).trim());
            // NaN fails the positive test too, so it also falls back.
            return parsed > 0f ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private float probabilityFloat(String value, float fallback) {
        try {
            float parsed = Float.parseFloat((value == null ? "" : value).trim());
            // clampProbability is applied only to positive input; other input keeps the fallback.
            return parsed > 0f ? DeveloperRewardDrop.clampProbability(parsed) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private String floatText(float value) {
        // Near-integers print as integers, so 2.00001 shows "2", while 0.5 keeps "0.5".
        if (Math.abs(value - Math.round(value)) < 0.0001f) {
            return Integer.toString(Math.round(value));
        }
        return Float.toString(value);
    }

    private ButtonLayout buttonLayout(int count) {
        // One row of 64-pixel buttons with 8-pixel gaps is preferred; three buttons need 208
        // pixels, so the window must be at least 220 wide, otherwise buttonRows builds a narrower,
        // possibly multi-row layout placed above the bottom edge.
        int preferredTotal = count * 64 + Math.max(0, count - 1) * 8;
        if (width >= preferredTotal + 12) {
            return new ButtonLayout((width - preferredTotal) / 2, height - 28, 64, 20, 8, count);
        }
        MoonSpireScreenLayout.ButtonRows rows = MoonSpireScreenLayout.buttonRows(width, Math.max(4, height - 28), count, 64, 52, 20, 8, 4, 6);
        return new ButtonLayout(rows.x(), Math.max(4, height - rows.height() - 8), rows.w(), rows.h(), rows.gap(), rows.columns());
    }

    /**
     * Each target pairs a drop kind with a label key and a flag for monster targets.
     */
    enum Target {
        MONSTER_RELIC(DeveloperRewardDrop.Kind.RELIC, "debug.moonspire.field.post_battle_relics", true),
        MONSTER_MATERIAL(DeveloperRewardDrop.Kind.MATERIAL, "debug.moonspire.field.post_battle_materials", true),
        MONSTER_CONSUMABLE(DeveloperRewardDrop.Kind.CONSUMABLE, "debug.moonspire.field.post_battle_consumables", true),
        ROOM_CHEST_RELIC(DeveloperRewardDrop.Kind.RELIC, "debug.moonspire.field.chest_relic_rewards", false),
        ROOM_CHEST_MATERIAL(DeveloperRewardDrop.Kind.MATERIAL, "debug.moonspire.field.chest_material_rewards", false),
        ROOM_CHEST_CONSUMABLE(DeveloperRewardDrop.Kind.CONSUMABLE, "debug.moonspire.field.chest_consumable_rewards", false),
        ROOM_BATTLE_RELIC(DeveloperRewardDrop.Kind.RELIC, "debug.moonspire.field.post_battle_relics", false),
        ROOM_BATTLE_MATERIAL(DeveloperRewardDrop.Kind.MATERIAL, "debug.moonspire.field.post_battle_materials", false),
        ROOM_BATTLE_CONSUMABLE(DeveloperRewardDrop.Kind.CONSUMABLE, "debug.moonspire.field.post_battle_consumables", false);

        private final DeveloperRewardDrop.Kind kind;
        private final String labelKey;
        private final boolean monsterTarget;

        Target(DeveloperRewardDrop.Kind kind, String labelKey, boolean monsterTarget) {
            this.kind = kind;
            this.labelKey = labelKey;
            this.monsterTarget = monsterTarget;
        }

        Component label() {
            return Component.translatable(labelKey);
        }

        boolean monsterTarget() {
            return monsterTarget;
        }

        boolean probabilityValue() {
            // ROOM_CHEST_RELIC is the one target edited as a weight; every other target edits a
            // probability.
            return this != ROOM_CHEST_RELIC;
        }

        Component valueLabel() {
            return Component.translatable(probabilityValue() ? "debug.moonspire.field.probability_decimal" : "debug.moonspire.field.weight");
        }
    }

    /**
     * Screen-pixel bounds: the panel is the drawn background and the view is the clipped scrolling
     * area inside it.
     */
    private record ListGrid(int panelX, int panelY, int panelW, int panelH,
                            int viewX, int viewY, int viewW, int viewH,
                            int scrollbarX, int contentH) {
    }

    private record ScrollbarThumb(int y, int height) {
    }

    /**
     * Maps a button index to a grid cell in row-major order; with 2 columns, index 2 goes to
     * column 0 of the second row.
     */
    private record ButtonLayout(int x, int y, int w, int h, int gap, int columns) {
        int x(int index) {
            return x + (index % columns) * (w + gap);
        }

        int y(int index) {
            return y + (index / columns) * (h + gap);
        }
    }
}
