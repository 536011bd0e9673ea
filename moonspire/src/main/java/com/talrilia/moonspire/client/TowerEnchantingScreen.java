/*
 * Runs a two-step enchanting choice fed by server payloads. The main mode lists the offered
 * enchantments plus a refresh row. Picking an enchantment while lapis is above zero switches to a
 * target mode, which shows a scrollable grid of the player's cards that the enchantment can apply
 * to. Clicking a card sends an apply request with the table position and goes back to the main
 * mode, while the refresh row sends a refresh request instead. Mode, selected enchantment and
 * target panel change together in showTargets and showMain, and both rerun init so the single
 * bottom button matches the mode. Newer payloads arrive through update, which rebuilds the rows
 * and, in target mode, refills the card grid.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.ApplyTowerEnchantmentPayload;
import com.talrilia.moonspire.network.OpenTowerEnchantingPayload;
import com.talrilia.moonspire.network.RefreshTowerEnchantmentsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class TowerEnchantingScreen extends NoBlurScreen implements TowerCriticalChoiceScreen {
    private static final int PANEL_W = 360;

    private static final int OPTION_H = 42;
    private static final int OPTION_GAP = 8;
    private static final int BOTTOM_RESERVE = 40;
    private static final int TIP_W = 180;
    private static final int TIP_H = 74;
    private static final int TOP_BAR_GAP = 12;
    /**
     * Opaque ARGB form of the same RGB used to tint enchantment names in the rows, so tooltip
     * titles match them.
     */
    private static final int PURPLE = 0xFFC77DFF;
    /**
     * Exposed to package code through returnScreen(); closing this screen does not go back to it
     * but clears the screen instead.
     */
    private final Screen returnScreen;

    /**
     * Echoed back in every apply and refresh request sent from this screen.
     */
    private BlockPos tablePos;
    private List<CardEnchantment> options;
    private List<OptionRow> optionRows = List.of();
    private OptionRow refreshRow;
    /**
     * Gates every choice: at zero the rows draw greyed, and clicks on them are swallowed without
     * effect.
     */
    private int lapisCount;
    private Mode mode = Mode.MAIN;
    private CardEnchantment selectedEnchantment;
    private CardGridPanel targetPanel;
    /**
     * The ClientCardState.version() value seen when the target grid last got its cards; a mismatch
     * during render makes it reload them.
     */
    private long syncedCardVersion;

    private MoonSpireTextureButton backButton;
    private MoonSpireTextureButton doneButton;

    /**
     * Goes through updatePayload, so a null payload yields an empty, zero-lapis screen at
     * BlockPos.ZERO.
     */
    TowerEnchantingScreen(OpenTowerEnchantingPayload payload, Screen returnScreen) {
        super(Component.translatable("screen.moonspire.tower_enchanting"));
        this.returnScreen = returnScreen;
        updatePayload(payload);
    }

    /**
     * Takes a newer payload for the screen that is already open. In target mode the grid is
     * refilled too, because the card list and content key may differ. The selected enchantment is
     * kept even if it is no longer among the new options.
     */
    void update(OpenTowerEnchantingPayload payload) {
        updatePayload(payload);
        if (mode == Mode.TARGET && selectedEnchantment != null && targetPanel != null) {
            targetPanel.setCards(targetCards(), targetContentKey());
        }
    }

    /**
     * Replaces table position, options and lapis, then rebuilds every row, which drops their
     * cached text layouts.
     */
    private void updatePayload(OpenTowerEnchantingPayload payload) {
        this.tablePos = payload == null ? BlockPos.ZERO : payload.pos();
        this.options = payload == null ? List.of() : payload.options();
        this.lapisCount = payload == null ? 0 : payload.lapisCount();
        rebuildOptionRows();
    }

    @Override
    protected void init() {
        // init runs again on every mode switch and resize, so old widgets are cleared and both
        // button fields reset before exactly one button is added.
        clearWidgets();
        backButton = null;
        doneButton = null;
        if (mode == Mode.TARGET) {
            backButton = addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 28, 100, 20,
                    Component.translatable("screen.moonspire.tower_enchanting.back"), button -> showMain()));
        } else {
            doneButton = addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 28, 100, 20,
                    Component.translatable("screen.moonspire.tower_enchanting.complete"), button -> closeScreen()));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // The card render context closes before the top bar and the fly-in animations draw, so
        // those two sit outside it and on top of the mode content.
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            if (mode == Mode.TARGET) {
                renderTargetMode(graphics, mouseX, mouseY, partialTick);
            } else {
                renderMainMode(graphics, mouseX, mouseY, partialTick);
            }
        }
        TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    private void renderMainMode(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelX = (width - PANEL_W) / 2;
        int panelY = mainPanelY();
        // Panel height is the space below panelY minus 44, clamped to 220..280; e.g. height 400
        // gives panelY 70 and 400 - 70 - 44 = 286, so 280.
        int panelH = Math.min(280, Math.max(220, height - panelY - 44));
        MoonSpireUiTextures.drawDarkPanel(graphics, panelX, panelY, PANEL_W, panelH);
        graphics.drawCenteredString(font, title, width / 2, panelY + 12, 0xFFFFEAC2);
        renderLapisCount(graphics, panelX + PANEL_W - 78, panelY + 10);

        int rowX = panelX + 18;
        int rowW = PANEL_W - 36;
        // Rows stack every OPTION_H + OPTION_GAP = 50 px from here; mouseClicked repeats this same
        // layout for hit testing, so the two must change together.
        int rowY = panelY + 42;
        OptionRow hovered = null;
        for (OptionRow row : optionRows) {
            boolean inside = inside(mouseX, mouseY, rowX, rowY, rowW, OPTION_H);
            renderOptionRow(graphics, rowX, rowY, rowW, OPTION_H, row, inside, lapisCount > 0);
            if (inside) {
                hovered = row;
            }
            rowY += OPTION_H + OPTION_GAP;
        }

        // The refresh row sits one step below the last option and never sets hovered, so it gets
        // no tooltip.
        boolean refreshInside = inside(mouseX, mouseY, rowX, rowY, rowW, OPTION_H);
        renderOptionRow(graphics, rowX, rowY, rowW, OPTION_H, refreshRow, refreshInside, lapisCount > 0);

        // The tooltip is drawn after the widgets so that it covers the Done button.
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        if (hovered != null) {
            renderEnchantmentTooltip(graphics, hovered, mouseX, mouseY);
        }
    }

    private void renderEnchantmentTooltip(GuiGraphics graphics, OptionRow row, int mouseX, int mouseY) {
        if (row == null || row.enchantment() == null) {
            return;
        }
        // The tip opens 14 px right of and below the cursor and is pulled back to stay 8 px inside
        // the right and bottom edges. The later max calls win on small screens, keeping it right
        // of x 8 and below the top bar.
        int x = Math.min(width - TIP_W - 8, mouseX + 14);
        int y = Math.min(height - TIP_H - 8, mouseY + 14);
        x = Math.max(8, x);
        y = Math.max(tooltipTopY(), y);
        row.renderTip(graphics, font, x, y);
    }

    private void renderTargetMode(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Target mode without a chosen enchantment has nothing to list, so it falls back to the
        // main mode.
        if (selectedEnchantment == null) {
            showMain();
            return;
        }
        // The grid is built lazily, and its cards are refilled whenever the client card state's
        // version moves while this mode is open.
        if (targetPanel == null) {
            targetPanel = new CardGridPanel(targetCards(), Component.translatable("screen.moonspire.tower_enchanting.targets",
                    selectedEnchantment.nameComponent()), targetContentKey());
            syncedCardVersion = ClientCardState.version();
        } else if (syncedCardVersion != ClientCardState.version()) {
            targetPanel.setCards(targetCards(), targetContentKey());
            syncedCardVersion = ClientCardState.version();
        }
        targetPanel.render(graphics, font, width, height, mouseX, mouseY, targetBottomReserve(), card -> false,
                (previewGraphics, previewFont, card, x, y, selectedCard, contentKey) ->
                        CardRenderHelper.renderCard(previewGraphics, previewFont, card, x, y, selectedCard, true, contentKey));
        renderWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void renderLapisCount(GuiGraphics graphics, int x, int y) {
        MaterialRenderHelper.renderIcon(graphics, font, CardEnchantment.LAPIS_MATERIAL_ID, x, y, 16, 1);
        String text = Integer.toString(lapisCount);
        // The count draws red at zero, matching the greyed rows below it.
        graphics.drawString(font, text, x + 20, y + 5, lapisCount > 0 ? 0xFFFFFFFF : 0xFFFF5555, false);
    }

    private void renderOptionRow(GuiGraphics graphics, int x, int y, int w, int h, OptionRow row, boolean hovered, boolean active) {
        MoonSpireUiTextures.drawForgeSlot(graphics, x, y, w, h);
        // The highlight only shows on clickable rows; inactive rows instead get a dark overlay
        // drawn over their text.
        if (hovered && active) {
            graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0x553C8DFF);
        }
        int color = active ? 0xFFFFFFFF : 0xFF868686;
        // The text width leaves 9 px of padding on each side. When the row is inactive,
        // displayLine picks the unstyled variant so the purple name does not override the grey
        // colour.
        FormattedCharSequence line = row == null
                ? FormattedCharSequence.EMPTY
                : row.displayLine(font, w - 18, active);
        graphics.drawString(font, line, x + 9, y + (h - font.lineHeight) / 2, color, false);
        if (!active) {
            graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0x77000000);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The top bar gets the first look at every click, in either mode.
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button,
                ClientScreens::openBackpackScreen,
                ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        // Right clicks are swallowed outright so nothing below reacts to them.
        if (button == 1) {
            return true;
        }
        if (button == 0 && mode == Mode.TARGET && targetPanel != null) {
            // The panel gets the click first; only a click it does not consume is tested against a
            // card.
            if (targetPanel.mouseClicked(width, height, targetBottomReserve(), mouseX, mouseY, button)) {
                return true;
            }
            int index = targetPanel.cardIndexAt(width, height, targetBottomReserve(), mouseX, mouseY);
            CardInstance card = targetPanel.cardAt(index);
            // A click on an empty spot finds no card and falls through to the default handling at
            // the end.
            if (card != null && selectedEnchantment != null) {
                // The request is sent and the screen switches to the main mode at once, without
                // waiting for any answer.
                PacketDistributor.sendToServer(new ApplyTowerEnchantmentPayload(tablePos, selectedEnchantment, card.id()));
                showMain();
                return true;
            }
        }
        if (button == 0 && mode == Mode.MAIN) {
            // On a short screen (a 270 px GUI) the rows reach down over the Done button, which
            // takes its clicks.
            if (super.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            int panelX = (width - PANEL_W) / 2;
            int panelY = mainPanelY();
            int rowX = panelX + 18;
            int rowW = PANEL_W - 36;
            int rowY = panelY + 42;
            for (OptionRow row : optionRows) {
                if (inside(mouseX, mouseY, rowX, rowY, rowW, OPTION_H)) {
                    // With zero lapis the click is still consumed, so it does nothing rather than
                    // reaching anything beneath.
                    if (lapisCount > 0) {
                        showTargets(row.enchantment());
                    }
                    return true;
                }
                rowY += OPTION_H + OPTION_GAP;
            }
            if (inside(mouseX, mouseY, rowX, rowY, rowW, OPTION_H)) {
                if (lapisCount > 0) {
                    // Nothing changes locally here; the rows only change when a new payload
                    // reaches update.
                    PacketDistributor.sendToServer(new RefreshTowerEnchantmentsPayload(tablePos));
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // targetPanel is null outside target mode, so these panel checks only act there.
        if (targetPanel != null && targetPanel.mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && targetPanel != null && targetPanel.mouseDragged(width, height, targetBottomReserve(), mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return (targetPanel != null && targetPanel.scroll(width, height, targetBottomReserve(), scrollY))
                || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Top-bar shortcut keys take priority over everything else.
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        // 256 is GLFW's Escape key; instead of closing this screen, it opens the return pause
        // screen with this screen passed in.
        if (keyCode == 256) {
            ClientScreens.openReturnPauseScreen(this);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean moonspireCriticalChoiceActive() {
        return true;
    }

    @Override
    public void onClose() {
        // Closing leaves no screen open at all; returnScreen is not shown.
        closeScreen();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    Screen returnScreen() {
        return returnScreen;
    }

    /**
     * Each enchantment gets a fresh panel titled with its name. Recording the version here keeps
     * renderTargetMode from refilling the panel on its first frame, and init swaps Done for Back.
     */
    private void showTargets(CardEnchantment enchantment) {
        mode = Mode.TARGET;
        selectedEnchantment = enchantment;
        targetPanel = new CardGridPanel(targetCards(), Component.translatable("screen.moonspire.tower_enchanting.targets",
                enchantment.nameComponent()), targetContentKey());
        syncedCardVersion = ClientCardState.version();
        init();
    }

    private void showMain() {
        mode = Mode.MAIN;
        selectedEnchantment = null;
        // Dropping the panel means the next showTargets starts a new one, and the null keeps the
        // mouse handlers from routing input to it.
        targetPanel = null;
        init();
    }

    private void closeScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    private List<CardInstance> targetCards() {
        // Copied to a local for the lambda; a null selection yields an empty list because the
        // filter then rejects every card.
        CardEnchantment enchantment = selectedEnchantment;
        return ClientCardState.cards().collection().stream()
                .filter(Objects::nonNull)
                .filter(card -> enchantment != null && enchantment.canApply(card))
                .toList();
    }

    private Object targetContentKey() {
        // The key changes whenever the enchantment's string form or the card state version
        // changes, so either change hands the grid a different key.
        return "tower_enchant:" + selectedEnchantment + ":" + ClientCardState.version();
    }

    private void rebuildOptionRows() {
        List<OptionRow> rows = new ArrayList<>();
        for (CardEnchantment enchantment : options) {
            rows.add(OptionRow.enchantment(enchantment));
        }
        // Immutable copy; the refresh row is rebuilt as well, so every row starts with empty
        // caches.
        optionRows = List.copyOf(rows);
        refreshRow = OptionRow.refresh();
    }

    private int mainPanelY() {
        // The panel top sits 54 px down when the top bar is shown and 28 px otherwise, unless
        // centring a 260 px tall area puts it lower; e.g. height 300 gives (300 - 260) / 2 = 20,
        // so 54 or 28 wins.
        int top = TowerTopInfoBar.shouldShow() ? 54 : 28;
        return Math.max(top, (height - 260) / 2);
    }

    private int tooltipTopY() {
        // Tooltips may not rise above this line, which clears the top bar when it is shown.
        return TowerTopInfoBar.shouldShow() ? 46 : 8;
    }

    private int targetBottomReserve() {
        return 34;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Bounds are inclusive on all four edges, so a row's hit area is w+1 by h+1 px; the 8 px
        // gap keeps neighbouring rows from overlapping.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private enum Mode {
        MAIN,
        TARGET
    }

    /**
     * One clickable row, holding either an enchantment or the refresh action (enchantment null);
     * it caches wrapped text per width so font.split does not run every frame.
     */
    private static final class OptionRow {
        private final CardEnchantment enchantment;
        private final Component display;
        /**
         * The same text without the purple style, used when the row is inactive so the whole line
         * takes the grey draw colour.
         */
        private final Component disabledDisplay;
        private final Component tipTitle;
        private final Component tipDescription;
        private List<FormattedCharSequence> lineCache = List.of();
        /**
         * -1 never equals a real width, so the first call always builds the cache.
         */
        private int lineCacheWidth = -1;
        private List<FormattedCharSequence> disabledLineCache = List.of();
        private int disabledLineCacheWidth = -1;
        private List<FormattedCharSequence> tipTitleLines = List.of();
        private List<FormattedCharSequence> tipDescriptionLines = List.of();
        private int tipCacheWidth = -1;
        private int tipHeight = 0;

        private OptionRow(CardEnchantment enchantment, Component display, Component disabledDisplay, Component tipTitle, Component tipDescription) {
            this.enchantment = enchantment;
            this.display = display;
            this.disabledDisplay = disabledDisplay;
            this.tipTitle = tipTitle;
            this.tipDescription = tipDescription;
        }

        static OptionRow enchantment(CardEnchantment enchantment) {
            // The purple style goes on a copy, and the disabled text below uses the unstyled name.
            MutableComponent purpleName = enchantment.nameComponent().copy().withStyle(style -> style.withColor(TextColor.fromRgb(0xC77DFF)));
            Component display = Component.translatable("screen.moonspire.tower_enchanting.option", purpleName);
            return new OptionRow(enchantment,
                    display,
                    Component.translatable("screen.moonspire.tower_enchanting.option", enchantment.nameComponent()),
                    purpleName,
                    enchantment.descriptionComponent(1));
        }

        static OptionRow refresh() {
            // The refresh row has no enchantment and empty tip texts; renderEnchantmentTooltip
            // skips any row without an enchantment.
            return new OptionRow(null,
                    Component.translatable("screen.moonspire.tower_enchanting.refresh"),
                    Component.translatable("screen.moonspire.tower_enchanting.refresh"),
                    Component.empty(),
                    Component.empty());
        }

        CardEnchantment enchantment() {
            return enchantment;
        }

        Component tipTitle() {
            return tipTitle;
        }

        Component tipDescription() {
            return tipDescription;
        }

        void renderTip(GuiGraphics graphics, Font font, int x, int y) {
            ensureTipLayout(font);
            int pad = 6;
            graphics.pose().pushPose();
            // Raised to z 400 so the tip draws above cards and widgets.
            graphics.pose().translate(0.0F, 0.0F, 400.0F);
            // Drawn 122 px wide: 6 px of padding, the 110 px wrap width from ensureTipLayout, then
            // 6 px of padding.
            MoonSpireUiTextures.drawTooltip(graphics, x, y, TIP_W - 58, tipHeight);
            int lineY = y + pad;
            for (FormattedCharSequence line : tipTitleLines) {
                graphics.drawString(font, line, x + pad, lineY, PURPLE, false);
                lineY += font.lineHeight + 1;
            }
            // A 3 px gap between title and description, matched by the +3 in tipHeight.
            lineY += 3;
            for (FormattedCharSequence line : tipDescriptionLines) {
                graphics.drawString(font, line, x + pad, lineY, 0xFFF2E6D2, false);
                lineY += font.lineHeight + 1;
            }
            graphics.pose().popPose();
        }

        FormattedCharSequence displayLine(Font font, int width, boolean active) {
            if (!active) {
                if (disabledLineCacheWidth != width || disabledLineCache.isEmpty()) {
                    disabledLineCache = split(font, disabledDisplay, width);
                    disabledLineCacheWidth = width;
                }
                // Only the first wrapped line is shown; text that does not fit the row width is
                // cut off.
                return disabledLineCache.getFirst();
            }
            // Rebuilt whenever the width changes, e.g. after a resize.
            if (lineCacheWidth != width || lineCache.isEmpty()) {
                lineCache = split(font, display, width);
                lineCacheWidth = width;
            }
            return lineCache.getFirst();
        }

        private static List<FormattedCharSequence> split(Font font, Component text, int width) {
            // The width is kept at least 1 for font.split, and an empty result becomes one empty
            // line, so getFirst on the caches never fails.
            List<FormattedCharSequence> lines = font.split(text, Math.max(1, width));
            if (lines.isEmpty()) {
                return List.of(FormattedCharSequence.EMPTY);
            }
            return List.copyOf(lines);
        }

        private void ensureTipLayout(Font font) {
            // The wrap width is 110 px; the layout is rebuilt when that width changes or the title
            // lines are still unfilled.
            int width = TIP_W - 70;
            if (tipCacheWidth != width || tipTitleLines.isEmpty()) {
                tipTitleLines = split(font, tipTitle, width);
                tipDescriptionLines = split(font, tipDescription, width);
                // The 12 covers 6 px of padding above and below; e.g. lineHeight 9 with one title
                // line and two description lines gives 12 + 10 + 3 + 20 = 45.
                tipHeight = 12 + tipTitleLines.size() * (font.lineHeight + 1) + 3
                        + tipDescriptionLines.size() * (font.lineHeight + 1);
                tipCacheWidth = width;
            }
        }
    }
}
