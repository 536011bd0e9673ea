/*
 * Lays out forge recipes as a centred grid of half-size cards, each with up to three owned/needed
 * material lines below it, and scrolls it one row at a time. The recipe list is built on the first
 * init and kept on later inits. Position comes only from an entry's index, the width-derived
 * column count and scrollRows. The render pass, the tooltip pass and entryAt walk cells in the
 * same order and stop at the same bottom limit, so drawn cells, tooltips and clicks line up. A
 * click sends a craft request, and the server's reply arrives through handleCraftCardResult.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.CompleteCardForgePayload;
import com.talrilia.moonspire.network.CraftCardPayload;
import com.talrilia.moonspire.network.CraftCardResultPayload;
import com.talrilia.moonspire.relic.TowerBackpackData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The card forge: every recipe's card with the materials it costs, owned against needed. A click on
 * a card whose materials the backpack holds asks the server to craft it; the answer names the card,
 * which flies to the deck. Leaving a campfire's forge tells the run the forge choice is done.
 */
public class CardForgeScreen extends NoBlurScreen {
    private static final float CARD_SCALE = 0.5F;
    private static final int CARD_W = Math.round(CardRenderHelper.CARD_WIDTH * CARD_SCALE);
    private static final int CARD_H = Math.round(CardRenderHelper.CARD_HEIGHT * CARD_SCALE);
    private static final int CELL_W = 84;
    private static final int MATERIAL_LINE = 11;
    private static final int MATERIAL_ICON = 10;
    private static final int MAX_MATERIAL_LINES = 3;
    /**
     * Each cell is the scaled card, a 4 px gap and room for exactly MAX_MATERIAL_LINES cost lines;
     * renderEntry and renderMaterialTooltip use the same 4 px offset.
     */
    private static final int CELL_H = CARD_H + 4 + MAX_MATERIAL_LINES * MATERIAL_LINE;
    private static final int ROW_GAP = 8;
    private static final int BOTTOM_RESERVE = 32;

    private final BlockPos forgePos;
    private final boolean campfireChoice;
    private List<Entry> entries;
    private Component message;
    private int scrollRows;

    public CardForgeScreen(BlockPos forgePos, boolean campfireChoice) {
        super(Component.translatable("screen.moonspire.card_forge"));
        // A null position becomes BlockPos.ZERO, so the craft and completion payloads never carry
        // null.
        this.forgePos = forgePos == null ? BlockPos.ZERO : forgePos;
        this.campfireChoice = campfireChoice;
    }

    @Override
    protected void init() {
        clearWidgets();
        // init runs again when the screen is resized, and this check stops the recipe list from
        // being rebuilt then.
        if (entries == null) {
            entries = loadEntries();
        }
        addRenderableWidget(new MoonSpireTextureButton(width / 2 - 50, height - 26, 100, 20,
                Component.translatable("screen.moonspire.card_forge.done"), button -> onClose()));
    }

    /** The recipes are read once per opening: they come from the developer data, which is read from disk. */
    private static List<Entry> loadEntries() {
        List<Entry> loaded = new ArrayList<>();
        for (CardForgeRecipe recipe : CardForgeRecipes.recipes()) {
            // A recipe whose output id gives no card instance gets no entry and is silently absent
            // from the grid; the result is an unmodifiable copy.
            MoonSpireCardRegistry.cardInstance(recipe.outputCardId()).ifPresent(card -> loaded.add(new Entry(recipe, card, costs(recipe))));
        }
        return List.copyOf(loaded);
    }

    /** Amounts per cleaned material id, repeats added up, as the server takes them. */
    private static Map<String, Integer> costs(CardForgeRecipe recipe) {
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (CardForgeRecipe.MaterialCost cost : recipe.materials()) {
            // Negative amounts count as zero, and repeated ids are summed: costs of 2 and 3 for
            // ids that clean to the same key give 5. The LinkedHashMap keeps first-seen order,
            // which decides which three lines show.
            costs.merge(TowerBackpackData.cleanMaterialId(cost.materialId()), Math.max(0, cost.amount()), Integer::sum);
        }
        return costs;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int top = contentTop();
        MoonSpireUiTextures.drawDarkPanel(graphics, 8, top, width - 16, height - BOTTOM_RESERVE - top);
        graphics.drawCenteredString(font, title, width / 2, top + 6, 0xFFFFEAC2);
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("screen.moonspire.card_forge.empty"), width / 2, top + 40, 0xFFBFB6A8);
        }
        TowerBackpackData backpack = ClientBackpackState.backpack();
        int hovered = entryAt(mouseX, mouseY);
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            // Starts at the first entry of the top visible row; rows scrolled past are never
            // drawn.
            for (int index = firstShown(); index < entries.size(); index++) {
                int y = cellY(index);
                // Every cell in a row shares one y, so breaking at the first overflowing cell
                // skips only rows that do not fit above the reserve.
                if (y + CELL_H > height - BOTTOM_RESERVE) {
                    break;
                }
                renderEntry(graphics, entries.get(index), backpack, cellX(index), y, index == hovered);
            }
        }
        if (message != null) {
            graphics.drawCenteredString(font, message, width / 2, height - BOTTOM_RESERVE - 10, 0xFF9FD89F);
        }
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderMaterialTooltip(graphics, backpack, mouseX, mouseY);
        TowerTopInfoBar.render(graphics, font, width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    private void renderEntry(GuiGraphics graphics, Entry entry, TowerBackpackData backpack, int x, int y, boolean hovered) {
        int cardX = x + (CELL_W - CARD_W) / 2;
        boolean craftable = entry.craftable(backpack);
        graphics.pose().pushPose();
        graphics.pose().translate(cardX, y, 0.0F);
        graphics.pose().scale(CARD_SCALE, CARD_SCALE, 1.0F);
        // The hover highlight is shown only on cards that can be crafted.
        CardRenderHelper.renderCard(graphics, font, entry.card(), 0, 0, hovered && craftable, true, "card_forge");
        graphics.pose().popPose();
        if (!craftable) {
            // Lifted over the card so the dimming covers its text too.
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 1100.0F);
            graphics.fill(cardX, y, cardX + CARD_W, y + CARD_H, 0x88000000);
            graphics.pose().popPose();
        }
        int lineY = y + CARD_H + 4;
        int lines = 0;
        for (Map.Entry<String, Integer> cost : entry.costs().entrySet()) {
            // Only the first three costs get a line; any further costs still count in
            // Entry.craftable.
            if (lines++ >= MAX_MATERIAL_LINES) {
                break;
            }
            int owned = backpack.materialCount(cost.getKey());
            MaterialRenderHelper.renderIcon(graphics, font, cost.getKey(), cardX, lineY, MATERIAL_ICON, 1);
            graphics.drawString(font, owned + "/" + cost.getValue(), cardX + MATERIAL_ICON + 4, lineY + 1,
                    owned >= cost.getValue() ? 0xFFFFFFFF : 0xFFFF6D6D, false);
            lineY += MATERIAL_LINE;
        }
    }

    private void renderMaterialTooltip(GuiGraphics graphics, TowerBackpackData backpack, int mouseX, int mouseY) {
        for (int index = firstShown(); index < entries.size(); index++) {
            int y = cellY(index);
            if (y + CELL_H > height - BOTTOM_RESERVE) {
                return;
            }
            int iconX = cellX(index) + (CELL_W - CARD_W) / 2;
            int lineY = y + CARD_H + 4;
            int lines = 0;
            for (Map.Entry<String, Integer> cost : entries.get(index).costs().entrySet()) {
                if (lines++ >= MAX_MATERIAL_LINES) {
                    break;
                }
                // The hover area of a cost line spans the full card width, not only the icon.
                if (mouseX >= iconX && mouseX < iconX + CARD_W && mouseY >= lineY && mouseY < lineY + MATERIAL_LINE) {
                    MaterialRenderHelper.renderCostTooltip(graphics, font, cost.getKey(), backpack.materialCount(cost.getKey()), cost.getValue(),
                            width, height, mouseX, mouseY, contentTop());
                    return;
                }
                lineY += MATERIAL_LINE;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen, ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        // The top bar is checked first and then the widgets, so the Done button wins over a card
        // that sits under it.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        int index = entryAt(mouseX, mouseY);
        if (button == 0 && index >= 0) {
            Entry entry = entries.get(index);
            // A recipe the backpack cannot pay for sends nothing; its card stays dimmed.
            if (entry.craftable(ClientBackpackState.backpack())) {
                PacketDistributor.sendToServer(new CraftCardPayload(entry.recipe().id(), forgePos));
            }
            // A left click on a card is consumed even when nothing is sent.
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D) {
            // rows is the ceiling of entries over columns: 10 entries in 4 columns give 3 rows.
            int rows = (entries.size() + columns() - 1) / columns();
            // scrollRows stays within 0 to rows-1, so at least the last row can reach the top. A
            // positive scrollY (wheel up) lowers it by one. With 3 rows it ranges from 0 to 2.
            scrollRows = Math.max(0, Math.min(Math.max(0, rows - 1), scrollRows - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** The crafted card flies from its recipe to the deck icon. */
    void handleCraftCardResult(CraftCardResultPayload payload) {
        // The message is set even when no entry matches the payload's recipe id.
        message = Component.translatable("screen.moonspire.card_forge.crafted", CardRenderHelper.name(payload.card()));
        for (int index = 0; index < entries.size(); index++) {
            // The fly-in aims at the deck icon, so it is queued only while the top bar shows. The
            // loop does not stop at the first match, so each entry with that id gets one.
            if (entries.get(index).recipe().id().equals(payload.recipeId()) && TowerTopInfoBar.shouldShow()) {
                TowerRewardFlyInAnimations.add(payload.card(), cellX(index) + CELL_W / 2.0F, cellY(index) + CARD_H / 2.0F, CARD_SCALE,
                        TowerTopInfoBar.deckIconCenterX(width), TowerTopInfoBar.deckIconCenterY());
            }
        }
    }

    @Override
    public void onClose() {
        // Only a campfire-opened forge reports completion; the Done button also ends here, so both
        // ways out send it.
        if (campfireChoice) {
            PacketDistributor.sendToServer(new CompleteCardForgePayload(forgePos));
        }
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private int contentTop() {
        return TowerTopInfoBar.shouldShow() ? TowerTopInfoBar.CONTENT_TOP : 8;
    }

    private int columns() {
        // Keeps 16 px on each side; width 400 gives (400 - 32) / 84 = 4 columns, and a very narrow
        // screen still gets one.
        return Math.max(1, (width - 32) / CELL_W);
    }

    private int firstShown() {
        return scrollRows * columns();
    }

    private int cellX(int index) {
        int columns = columns();
        int shown = Math.min(columns, entries.size());
        // Centres only the columns in use: width 400, 4 columns and 2 entries give (400 - 168) / 2
        // = 116, so cells sit at x 116 and 200.
        return (width - shown * CELL_W) / 2 + (index % columns) * CELL_W;
    }

    private int cellY(int index) {
        // The 20 px below the content top leave room for the title drawn at top + 6. Rows above
        // scrollRows get negative offsets, but every loop starts at firstShown.
        return contentTop() + 20 + (index / columns() - scrollRows) * (CELL_H + ROW_GAP);
    }

    /** The recipe whose card is under the mouse, or -1. */
    private int entryAt(double mouseX, double mouseY) {
        for (int index = firstShown(); index < entries.size(); index++) {
            int y = cellY(index);
            if (y + CELL_H > height - BOTTOM_RESERVE) {
                break;
            }
            int x = cellX(index) + (CELL_W - CARD_W) / 2;
            // Only the card rectangle counts for clicks and highlight; the material lines below it
            // do not.
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H) {
                return index;
            }
        }
        return -1;
    }

    /**
     * costs is the merged map built once by costs(recipe), so the rendering, the craftable check
     * and the tooltip all read the same amounts.
     */
    private record Entry(CardForgeRecipe recipe, CardInstance card, Map<String, Integer> costs) {
        boolean craftable(TowerBackpackData backpack) {
            // Checks every cost, including any beyond the three shown lines. An entry with no
            // costs is always craftable.
            return costs.entrySet().stream().allMatch(cost -> backpack.hasMaterial(cost.getKey(), cost.getValue()));
        }
    }
}
