/*
 * Shows the client's backpack as a scrollable grid of relic and material cells, with a column of
 * three filter buttons to its left. On every frame and every mouse event, it rebuilds the filtered
 * entry list from ClientBackpackState and computes a fresh Layout from the entry count and screen
 * size. Nothing about the grid is cached. The only state kept between calls is the selected
 * filter, the scroll offset and the scrollbar drag fields. A hovered cell's tooltip is recorded
 * during the grid pass and drawn last, after the top bar and the fly-in animations. Keys and
 * right-click close the screen, switch to the deck or map, or send an abandon request.
 */
package com.talrilia.moonspire.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.AbandonTowerRunPayload;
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

public class BackpackScreen extends NoBlurScreen {
	private static final int CELL_W = 96;
	private static final int CELL_H = 76;
	private static final int CELL_GAP = 10;
	private static final int ICON_SIZE = 38;
	private static final int MAX_COLUMNS = 5;
	private static final int SCROLLBAR_WIDTH = 7;
	private static final int SCROLLBAR_HIT_WIDTH = 20;
	private static final int SCROLL_STEP = 32;
	private static final int FILTER_W = 82;
	private static final int FILTER_BUTTON_H = 22;
	private static final int FILTER_GAP = 6;
	/**
	 * Screen to go back to on close. It is null when built through the public constructor, and
	 * then onClose uses the default close.
	 */
	private final Screen returnScreen;
	private Filter selectedFilter = Filter.ALL;
	/**
	 * Pixels the grid content is shifted up. It stays within [0, maxScroll] because
	 * constrainScroll runs each frame and clampScroll runs on every change.
	 */
	private double scrollOffset;
	private boolean draggingScrollbar;
	/**
	 * Distance from the thumb's top to the grabbed point, so that dragging keeps the thumb at the
	 * same spot under the cursor.
	 */
	private double scrollbarGrabOffset;
	private BackpackEntry deferredTooltipEntry;
	private int deferredTooltipMouseX;
	private int deferredTooltipMouseY;

	public BackpackScreen() {
		this(null);
	}

	BackpackScreen(Screen returnScreen) {
		super(Component.translatable("screen.moonspire.backpack"));
		this.returnScreen = returnScreen;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Cleared first so that a tooltip from a previous frame is not drawn once nothing is
		// hovered.
		deferredTooltipEntry = null;
		try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
			MoonSpireUiTextures.drawOverlay(graphics, width, height);
			List<BackpackEntry> entries = filteredEntries();
			Layout layout = layout(entries.size());
			// Clamped each frame because the entry count can drop between frames (backpack update
			// or filter change), which lowers maxScroll.
			constrainScroll(layout);
			graphics.pose().pushPose();
			// Title, filters and grid are pushed to z 1100, in front of the overlay drawn just
			// before.
			graphics.pose().translate(0.0F, 0.0F, 1100.0F);
			graphics.drawCenteredString(font, title, width / 2, titleY(), 0xFFFFEAC2);
			renderFilterPanel(graphics, layout, mouseX, mouseY);
			if (entries.isEmpty()) {
				graphics.drawCenteredString(font, Component.translatable("screen.moonspire.backpack.empty"), width / 2, layout.viewY() + 28, 0xFFBFD0D5);
			} else {
				this.renderGrid(graphics, entries, layout, mouseX, mouseY);
				this.renderScrollbar(graphics, layout);
				int hovered = this.entryIndexAt(entries.size(), layout, mouseX, mouseY);
				if (hovered >= 0 && hovered < entries.size()) {
					this.deferTooltip(entries.get(hovered), mouseX, mouseY);
				}
			}
			graphics.pose().popPose();
		}
		// These are drawn after the pose is popped, and the deferred tooltip comes last, after the
		// top bar and the animations.
		TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
		TowerRewardFlyInAnimations.renderTopmost(graphics, font);
		this.renderDeferredTooltip(graphics);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// The top bar gets the first chance at every click, and its handlers open the backpack,
		// deck or map.
		if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen, ClientScreens::openDeckScreen, ClientScreens::openTowerMap)) {
			return true;
		}
		// Right-click closes the screen from anywhere, even over a cell or a filter button.
		if (button == 1) {
			onClose();
			return true;
		}
		// The layout is rebuilt here because the one computed in render is not stored.
		if (button == 0 && clickFilter(layout(filteredEntries().size()), mouseX, mouseY)) {
			return true;
		}
		if (button == 0 && clickScrollbar(layout(filteredEntries().size()), mouseX, mouseY)) {
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		// Ends a drag started in clickScrollbar. Any other release goes to the default handling.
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
		// The wheel scrolls only over the grid view and only when content is taller than the view.
		// A positive scrollY lowers the offset by 32 per notch, e.g. 40 - 1*32 = 8.
		if (scrollY != 0.0 && insideGrid(layout, mouseX, mouseY) && hasScrollbar(layout)) {
			scrollOffset = clampScroll(layout, scrollOffset - scrollY * SCROLL_STEP);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Checked before the close and navigation keys, so R or the abandon binding always sends
		// the abandon request, even if a binding also matches another action.
		if (ClientEvents.ABANDON_TOWER_RUN.matches(keyCode, scanCode) || keyCode == InputConstants.KEY_R) {
			PacketDistributor.sendToServer(new AbandonTowerRunPayload());
			return true;
		}
		if (keyCode == InputConstants.KEY_ESCAPE || ClientEvents.OPEN_BACKPACK.matches(keyCode, scanCode) || keyCode == InputConstants.KEY_E) {
			onClose();
			return true;
		}
		if (ClientEvents.OPEN_DECK.matches(keyCode, scanCode) || keyCode == InputConstants.KEY_K) {
			ClientScreens.openDeckScreen();
			return true;
		}
		if (ClientEvents.OPEN_TOWER_MAP.matches(keyCode, scanCode) || keyCode == InputConstants.KEY_M) {
			ClientScreens.openTowerMap();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	public void onClose() {
		// An active battle wins: closing opens a new BattleScreen, whatever returnScreen is.
		if (ClientBattleState.active()) {
			Minecraft.getInstance().setScreen(new BattleScreen());
		} else if (returnScreen instanceof CardForgeScreen forgeScreen && TowerTopInfoBar.shouldShow() && forgeScreen.canCloseForge()) {
			forgeScreen.onClose();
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

	/**
	 * Buttons stack 28 px apart (22 high plus a 6 gap), at y, y+28 and y+56. clickFilter must use
	 * the same offsets.
	 */
	private void renderFilterPanel(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
		int x = filterX(layout);
		int y = layout.viewY();
		renderFilterButton(graphics, Filter.ALL, x, y, mouseX, mouseY);
		renderFilterButton(graphics, Filter.RELICS, x, y + FILTER_BUTTON_H + FILTER_GAP, mouseX, mouseY);
		renderFilterButton(graphics, Filter.MATERIALS, x, y + FILTER_BUTTON_H * 2 + FILTER_GAP * 2, mouseX, mouseY);
	}

	private void renderFilterButton(GuiGraphics graphics, Filter filter, int x, int y, int mouseX, int mouseY) {
		boolean selected = selectedFilter == filter;
		boolean hovered = mouseX >= x && mouseX <= x + FILTER_W && mouseY >= y && mouseY <= y + FILTER_BUTTON_H;
		// The selected colour takes precedence over the hover colour.
		int fill = selected ? 0xCC786C50 : hovered ? 0xAA5D6F73 : 0x88515F64;
		int border = selected || hovered ? 0xFFC8B188 : 0x8895A5A0;
		graphics.fill(x, y, x + FILTER_W, y + FILTER_BUTTON_H, fill);
		graphics.fill(x, y, x + FILTER_W, y + 1, border);
		graphics.fill(x, y + FILTER_BUTTON_H - 1, x + FILTER_W, y + FILTER_BUTTON_H, 0x66312428);
		drawFittedText(graphics, Component.translatable(filter.labelKey()), x + 7, y + 7, FILTER_W - 14, selected ? 0xFFFFEAC2 : 0xFFE8DED2);
	}

	private boolean clickFilter(Layout layout, double mouseX, double mouseY) {
		int x = filterX(layout);
		int y = layout.viewY();
		// Each filter click resets the scroll to 0, since the new list has a different length.
		if (filterBoundsContains(x, y, mouseX, mouseY)) {
			selectedFilter = Filter.ALL;
			scrollOffset = 0.0;
			return true;
		}
		int relicY = y + FILTER_BUTTON_H + FILTER_GAP;
		if (filterBoundsContains(x, relicY, mouseX, mouseY)) {
			selectedFilter = Filter.RELICS;
			scrollOffset = 0.0;
			return true;
		}
		int materialY = y + FILTER_BUTTON_H * 2 + FILTER_GAP * 2;
		if (filterBoundsContains(x, materialY, mouseX, mouseY)) {
			selectedFilter = Filter.MATERIALS;
			scrollOffset = 0.0;
			return true;
		}
		return false;
	}

	private boolean filterBoundsContains(int x, int y, double mouseX, double mouseY) {
		return mouseX >= x && mouseX <= x + FILTER_W && mouseY >= y && mouseY <= y + FILTER_BUTTON_H;
	}

	private int filterX(Layout layout) {
		// Placed 12 px left of the grid view, but never closer than 8 px to the screen's left
		// edge.
		return Math.max(8, layout.viewX() - FILTER_W - 12);
	}

	private void renderGrid(GuiGraphics graphics, List<BackpackEntry> entries, Layout layout, int mouseX, int mouseY) {
		// The scissor clips cells that are partly scrolled out of the view.
		graphics.enableScissor(layout.cardsX(), layout.viewY(), layout.cardsX() + layout.contentW(), layout.viewY() + layout.viewH());
		try {
			int first = firstVisibleIndex(layout);
			int last = Math.min(entries.size(), lastVisibleIndex(layout));
			for (int i = first; i < last; i++) {
				CellBounds bounds = cellBounds(layout, i);
				// The index range can include rows just outside the view. This test skips cells
				// that lie wholly above or below it.
				if (bounds.y() + CELL_H < layout.viewY() || bounds.y() > layout.viewY() + layout.viewH()) {
					continue;
				}
				this.renderCell(graphics, entries.get(i), bounds, mouseX, mouseY);
			}
		} finally {
			graphics.disableScissor();
		}
	}

	private void renderCell(GuiGraphics graphics, BackpackEntry entry, CellBounds bounds, int mouseX, int mouseY) {
		boolean hovered = mouseX >= bounds.x() && mouseX <= bounds.x() + CELL_W && mouseY >= bounds.y() && mouseY <= bounds.y() + CELL_H;
		int color = hovered ? 0xCC6F9596 : 0xAA607378;
		graphics.fill(bounds.x(), bounds.y(), bounds.x() + CELL_W, bounds.y() + CELL_H, color);
		graphics.fill(bounds.x(), bounds.y(), bounds.x() + CELL_W, bounds.y() + 1, 0x88C5D6D0);
		// The icon is centred in the cell: (96-38)/2 = 29 px across and (76-38)/2 = 19 px down.
		int iconX = bounds.x() + (CELL_W - ICON_SIZE) / 2;
		int iconY = bounds.y() + (CELL_H - ICON_SIZE) / 2;
		// Relics draw the icon and a separate count badge. For materials, one helper draws both.
		if (entry.relic()) {
			RelicRenderHelper.renderIcon(graphics, entry.definition(), iconX, iconY, ICON_SIZE);
			RelicRenderHelper.renderCountBadge(graphics, font, entry.count(), iconX, iconY, ICON_SIZE);
		} else {
			MaterialRenderHelper.renderIcon(graphics, font, entry.materialId(), iconX, iconY, ICON_SIZE, entry.count());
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
			RelicRenderHelper.renderTooltip(graphics, font, entry.definition(), entry.count(), width, height, mouseX, mouseY, 46);
		} else {
			MaterialRenderHelper.renderTooltip(graphics, font, entry.materialId(), entry.count(), width, height, mouseX, mouseY, 46);
		}
	}

	/**
	 * Each call builds a new list from the current client backpack, so a backpack update shows on
	 * the next frame.
	 */
	private List<BackpackEntry> filteredEntries() {
		return switch (selectedFilter) {
			case ALL -> backpackEntries();
			case RELICS -> relicEntries();
			case MATERIALS -> materialEntries();
		};
	}

	private List<BackpackEntry> backpackEntries() {
		// ALL lists every relic before every material. Within each group, entries keep the map's
		// iteration order.
		List<BackpackEntry> entries = new ArrayList<>(relicEntries());
		entries.addAll(materialEntries());
		return entries;
	}

	private List<BackpackEntry> relicEntries() {
		TowerBackpackData backpack = ClientBackpackState.backpack();
		List<BackpackEntry> entries = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : backpack.relicCounts().entrySet()) {
			// Zero and negative counts are dropped. Unknown relic ids still get a definition
			// through definitionOrFallback.
			int count = Math.max(0, entry.getValue());
			if (count > 0) {
				entries.add(BackpackEntry.relic(MoonSpireRelics.definitionOrFallback(entry.getKey()), count));
			}
		}
		return entries;
	}

	private List<BackpackEntry> materialEntries() {
		TowerBackpackData backpack = ClientBackpackState.backpack();
		List<BackpackEntry> entries = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : backpack.materialCounts().entrySet()) {
			int count = Math.max(0, entry.getValue());
			if (count > 0) {
				entries.add(BackpackEntry.material(entry.getKey(), count));
			}
		}
		return entries;
	}

	private int titleY() {
		return 50;
	}

	private Layout layout(int count) {
		int titleY = titleY();
		// Worked example for width 640, height 360 and lineHeight 9: top = 50+9+18 = 77, gridAreaX
		// = 106, availableW = 640-106-8 = 526.
		int top = titleY + this.font.lineHeight + 18;
		int gridAreaX = width >= 218 ? 106 : 8;
		int availableW = Math.max(CELL_W, width - gridAreaX - 8);
		// Fits as many 96-px cells with 10-px gaps as possible, clamped to 1..5. In the example,
		// (526+10)/106 = 5 columns, so contentW = 5*96+4*10 = 520.
		int columns = Math.max(1, Math.min(MAX_COLUMNS, (availableW + CELL_GAP) / (CELL_W + CELL_GAP)));
		int contentW = columns * CELL_W + (columns - 1) * CELL_GAP;
		// Ceiling division: 20 entries in 5 columns gives 4 rows, so contentH = 4*76+3*10 = 334.
		// With 0 entries, both rows and contentH are 0.
		int rows = count <= 0 ? 0 : (count + columns - 1) / columns;
		int contentH = rows <= 0 ? 0 : rows * CELL_H + (rows - 1) * CELL_GAP;
		int viewH = Math.max(CELL_H, height - top - 18);
		// The view widens by 28 only when content overflows, to make room for the scrollbar. In
		// the example, viewH = 360-77-18 = 265 < 334, so viewW = 548.
		int viewW = contentW + (contentH > viewH ? SCROLLBAR_WIDTH + 21 : 0);
		// Centres the view in the available width, but never left of gridAreaX. In the example,
		// (526-548)/2 is negative, so viewX stays 106.
		int viewX = gridAreaX + Math.max(0, (Math.max(CELL_W, width - gridAreaX - 8) - viewW) / 2);
		int scrollbarX = viewX + contentW + CELL_GAP;
		return new Layout(viewX, top, viewW, viewH, viewX, contentW, columns, contentH, scrollbarX);
	}

	private CellBounds cellBounds(Layout layout, int index) {
		// Row-major order: index 7 with 5 columns is row 1, column 2, at cardsX+212 and
		// viewY+86-scroll.
		int row = index / layout.columns();
		int column = index % layout.columns();
		int x = layout.cardsX() + column * (CELL_W + CELL_GAP);
		int y = layout.viewY() + row * (CELL_H + CELL_GAP) - (int) Math.round(scrollOffset);
		return new CellBounds(x, y);
	}

	private int entryIndexAt(int count, Layout layout, double mouseX, double mouseY) {
		if (!insideGrid(layout, mouseX, mouseY)) {
			return -1;
		}
		for (int i = firstVisibleIndex(layout); i < Math.min(count, lastVisibleIndex(layout)); i++) {
			CellBounds bounds = cellBounds(layout, i);
			if (mouseX >= bounds.x() && mouseX <= bounds.x() + CELL_W && mouseY >= bounds.y() && mouseY <= bounds.y() + CELL_H) {
				return i;
			}
		}
		return -1;
	}

	private int firstVisibleIndex(Layout layout) {
		// Rows are 86 px apart (76 plus a 10 gap). An offset of 100 gives first row 1, which is
		// index 5 with 5 columns.
		int firstRow = Math.max(0, (int) Math.floor(scrollOffset / Math.max(1, CELL_H + CELL_GAP)));
		return firstRow * layout.columns();
	}

	private int lastVisibleIndex(Layout layout) {
		// Takes one row past the ceiling, and at least 1. Offset 100 with viewH 265 gives
		// ceil(365/86)+1 = 6 rows, index 30. Callers cap this at the entry count.
		int lastRow = Math.max(1, (int) Math.ceil((scrollOffset + layout.viewH()) / Math.max(1, CELL_H + CELL_GAP)) + 1);
		return lastRow * layout.columns();
	}

	private boolean insideGrid(Layout layout, double mouseX, double mouseY) {
		// The view width includes the scrollbar gutter when one is present.
		return mouseX >= layout.viewX() && mouseX <= layout.viewX() + layout.viewW()
				&& mouseY >= layout.viewY() && mouseY <= layout.viewY() + layout.viewH();
	}

	private boolean clickScrollbar(Layout layout, double mouseX, double mouseY) {
		// The hit area runs from 6 px left of the track ((20-7)/2 in integers) to 20 px right of
		// it, wider than the 7-px track.
		if (!hasScrollbar(layout)
				|| mouseX < layout.scrollbarX() - (SCROLLBAR_HIT_WIDTH - SCROLLBAR_WIDTH) / 2
				|| mouseX > layout.scrollbarX() + SCROLLBAR_HIT_WIDTH
				|| mouseY < layout.viewY() || mouseY > layout.viewY() + layout.viewH()) {
			return false;
		}
		ScrollbarThumb thumb = scrollbarThumb(layout);
		draggingScrollbar = true;
		// Clamped to the thumb's height. A click above the thumb gives 0 and one below gives the
		// full height, so the thumb's top or bottom jumps to the cursor.
		scrollbarGrabOffset = Math.max(0.0, Math.min(thumb.height(), mouseY - thumb.y()));
		// Applied at once, so a single click on the track scrolls without any drag.
		dragScrollbar(layout, mouseY);
		return true;
	}

	private void dragScrollbar(Layout layout, double mouseY) {
		if (!hasScrollbar(layout)) {
			return;
		}
		ScrollbarThumb thumb = scrollbarThumb(layout);
		// Maps the thumb top linearly from [viewY, viewY+trackRange] onto [0, maxScroll]. With
		// thumb 210, viewH 265 and maxScroll 69, a thumb 27.5 px down gives 34.5.
		int trackRange = Math.max(1, layout.viewH() - thumb.height());
		double thumbY = Math.max(layout.viewY(), Math.min(layout.viewY() + trackRange, mouseY - scrollbarGrabOffset));
		scrollOffset = clampScroll(layout, (thumbY - layout.viewY()) * maxScroll(layout) / trackRange);
	}

	private void renderScrollbar(GuiGraphics graphics, Layout layout) {
		if (!hasScrollbar(layout)) {
			return;
		}
		MoonSpireUiTextures.drawScrollbarTrack(graphics, layout.scrollbarX(), layout.viewY(), 7, layout.viewH());
		ScrollbarThumb thumb = scrollbarThumb(layout);
		// The thumb is drawn 11 wide from 2 px left, overhanging the 7-px track by 2 on each side.
		MoonSpireUiTextures.drawScrollbarThumb(graphics, layout.scrollbarX() - 2, thumb.y(), 11, thumb.height());
	}

	private ScrollbarThumb scrollbarThumb(Layout layout) {
		// Height follows the view/content ratio with a 22-px minimum, e.g. 265*265/334 = 210.
		int thumbH = Math.max(22, layout.viewH() * layout.viewH() / Math.max(1, layout.contentH()));
		// The thumb top travels over viewH minus thumbH as the offset goes from 0 to maxScroll.
		int y = layout.viewY() + (int) Math.round((layout.viewH() - thumbH) * scrollOffset / Math.max(1, maxScroll(layout)));
		return new ScrollbarThumb(y, thumbH);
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

	private double clampScroll(Layout layout, double offset) {
		// The upper bound is applied before the lower one, so an offset is 0 whenever maxScroll is
		// 0.
		return Math.max(0.0, Math.min(maxScroll(layout), offset));
	}

	private void drawFittedText(GuiGraphics graphics, Component text, int x, int y, int availableW, int color) {
		String value = text.getString();
		// Text is shrunk to fit availableW, but no smaller than half size. Text more than twice as
		// wide as availableW extends past both sides.
		float scale = Math.min(1.0F, availableW / (float) Math.max(1, this.font.width(value)));
		scale = Math.max(0.5F, scale);
		graphics.pose().pushPose();
		PoseStack stack = graphics.pose();
		// Centres the scaled width within availableW and shifts down by half the height lost to
		// scaling.
		float textX = x + (availableW - this.font.width(value) * scale) / 2.0F;
		stack.translate(textX, y + (this.font.lineHeight - this.font.lineHeight * scale) / 2.0F, 0.0F);
		graphics.pose().scale(scale, scale, 1.0F);
		graphics.drawString(this.font, value, 0, 0, color, false);
		graphics.pose().popPose();
	}

	private enum Filter {
		ALL("screen.moonspire.backpack.filter_all"),
		RELICS("screen.moonspire.backpack.filter_relics"),
		MATERIALS("screen.moonspire.backpack.filter_materials");

		private final String labelKey;

		Filter(String labelKey) {
			this.labelKey = labelKey;
		}

		private String labelKey() {
			return labelKey;
		}
	}

	private record Layout(int viewX, int viewY, int viewW, int viewH, int cardsX, int contentW, int columns, int contentH, int scrollbarX) {
	}

	private record CellBounds(int x, int y) {
	}

	private record ScrollbarThumb(int y, int height) {
	}

	/**
	 * An entry is a relic exactly when its definition is non-null. Material entries carry a null
	 * definition, and relic entries an empty materialId.
	 */
	private record BackpackEntry(RelicDefinition definition, String materialId, int count) {
		private static BackpackEntry relic(RelicDefinition relic, int count) {
			return new BackpackEntry(relic, "", count);
		}

		private static BackpackEntry material(String materialId, int count) {
			return new BackpackEntry(null, materialId, count);
		}

		private boolean relic() {
			return definition != null;
		}
	}

}
