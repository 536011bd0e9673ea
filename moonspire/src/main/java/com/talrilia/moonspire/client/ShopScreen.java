/*
 * Shows a shop built from an OpenShopScreenPayload: card offers in rows, a row of relic and
 * consumable slots, a row of material slots, a card-removal service slot at the top right, and a
 * leave button. Each new payload, from the constructor or update, runs rebuildEntries, which first
 * computes a Layout from the current screen size and then builds positioned Entry records. render,
 * hover tracking and mouseClicked all walk that same entries list. Clicking an affordable, unsold
 * entry sends a ShopActionPayload with the entry's action and slot to the server. The local
 * leaveRequested flag and payload.left() together decide whether any shop choice is still
 * accepted.
 */
package com.talrilia.moonspire.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.network.OpenShopScreenPayload;
import com.talrilia.moonspire.network.ShopActionPayload;
import com.talrilia.moonspire.relic.MoonSpireRelics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Also reports through TowerCriticalChoiceScreen whether a shop choice is still open, using the
 * same test that gates clicks and the leave button.
 */
public class ShopScreen extends NoBlurScreen implements TowerCriticalChoiceScreen {

    /**
     * The panel keeps this margin from the screen's left, right and bottom edges. The top is set
     * separately in buildLayout.
     */
    private static final int SCREEN_MARGIN = 12;
    private static final int PANEL_MAX_WIDTH = 960;
    private static final int PANEL_TOP_GAP = 8;
    private static final int PANEL_BOTTOM_GAP = 12;

    private static final int CONTENT_PAD = 24;
    private static final int MIN_CONTENT_PAD = 10;

    private static final int TITLE_GAP = 22;

    /**
     * At most seven card columns per row. More card slots wrap onto extra rows.
     */
    private static final int CARD_SLOTS = 7;
    private static final int RELIC_SLOTS = 3;
    private static final int CONSUMABLE_SLOTS = 3;
    private static final int MATERIAL_SLOTS = 5;
    /**
     * Cards are drawn at a base size of 128x158 units times this scale, and buildLayout lowers it,
     * to no less than MIN_CARD_SCALE, when the cards do not fit.
     */
    private static final float CARD_SCALE = 0.56F;
    private static final float MIN_CARD_SCALE = 0.38F;
    private static final int CARD_GAP = 14;
    private static final int MIN_CARD_GAP = 6;
    private static final int CARD_ROW_GAP = 10;
    private static final int CARD_PRICE_GAP = 6;

    /**
     * Item sizes below are the preferred values. buildLayout scales them down, but never under
     * their MIN_ counterparts.
     */
    private static final int ITEM_ICON = 32;
    private static final int MIN_ITEM_ICON = 22;
    private static final int ITEM_SLOT_W = 58;
    private static final int MIN_ITEM_SLOT_W = 42;
    private static final int ITEM_SLOT_H = 58;
    private static final int MIN_ITEM_SLOT_H = 48;
    private static final int ITEM_GAP_X = 14;
    private static final int MIN_ITEM_GAP_X = 8;
    private static final int ITEM_GROUP_GAP = 28;
    private static final int MIN_ITEM_GROUP_GAP = 14;
    private static final int ITEM_ROW_GAP = 14;
    private static final int ITEM_SECTION_GAP = 22;
    private static final int SERVICE_SLOT_W = 130;
    private static final int MIN_SERVICE_SLOT_W = 92;
    private static final int SERVICE_SLOT_H = 76;
    private static final int SERVICE_ICON_H = 48;
    private static final int SERVICE_TOP_GAP = 4;
    private static final int PRICE_ICON = 12;
    private static final int PRICE_ROW_H = 18;
    private static final int LEAVE_BUTTON_W = 120;
    private static final int LEAVE_BUTTON_H = 24;
    /**
     * Price labels are pushed below an entry by max(SCREEN_MARGIN / 3, PREVIEW_SAFE_GAP + 2),
     * which is max(4, 6) = 6 pixels.
     */
    private static final int PREVIEW_SAFE_GAP = 4;
    private static final float PREVIEW_SCALE = 0.78F;

    /**
     * Not final, because update swaps in each new server payload and the old one is kept only long
     * enough to spot newly sold cards.
     */
    private OpenShopScreenPayload payload;

    private final List<Entry> entries = new ArrayList<>();
    private final CardPreviewAnimation cardPreview = new CardPreviewAnimation();
    /**
     * Runs parallel to entries by index. syncHoverScales keeps both lists the same length.
     */
    private final List<HoverScale> hoverScales = new ArrayList<>();

    private MoonSpireTextureButton leaveButton;
    private Layout layout;
    /**
     * Set as soon as the player leaves, or when a payload reports left, and never cleared. This
     * lets input stop before the server answers.
     */
    private boolean leaveRequested;

    /**
     * Grows only, never shrinks, for the life of this screen object.
     */
    private int cardLayoutSlots;

    /**
     * The layout is not built here, because buildLayout needs the screen width and height, which
     * are only known once init or render runs.
     */
    ShopScreen(OpenShopScreenPayload payload) {
        super(Component.translatable("screen.moonspire.shop.title"));
        this.payload = payload;
    }

    /**
     * Order matters here: entries must be rebuilt from the new payload before
     * playSoldCardAnimations, because that method reads positions through entryFor, and
     * updateButtons then moves the leave button to the new layout.
     */
    void update(OpenShopScreenPayload payload) {
        OpenShopScreenPayload previous = this.payload;
        this.payload = payload;
        // left only ever turns the local flag on. A later payload cannot re-enable choices.
        if (payload.left()) {
            this.leaveRequested = true;
        }
        rebuildEntries();
        playSoldCardAnimations(previous, payload);
        updateButtons();
    }

    @Override
    protected void init() {
        // The layout must exist before the leave button is created, since the button takes its
        // position and width from it. This also runs again whenever the screen is re-initialised,
        // for example on resize.
        rebuildEntries();
        leaveButton = new MoonSpireTextureButton(layout.leaveX(), layout.leaveY(), layout.leaveW(), LEAVE_BUTTON_H,
                Component.translatable("screen.moonspire.shop.leave"), button -> leaveShop());
        addRenderableWidget(leaveButton);
        updateButtons();
    }

    /**
     * update can arrive before init has created the button, so this returns quietly until both the
     * button and the layout exist.
     */
    private void updateButtons() {
        if (leaveButton == null || layout == null) {
            return;
        }
        leaveButton.setX(layout.leaveX());
        leaveButton.setY(layout.leaveY());
        leaveButton.active = shopChoiceActive();
    }

    /**
     * Entries are always added in the same order: cards, relics, consumables, materials, then the
     * removal service. hoveredEntry and mouseClicked pick the first match in this order. The
     * removal slot appears only until it has been used.
     */
    private void rebuildEntries() {
        entries.clear();
        this.layout = buildLayout();
        addCardEntries();
        addItemEntries();
        if (!payload.removalUsed()) {
            entries.add(Entry.removal(layout.serviceX(), layout.serviceY(), layout.serviceW(), layout.serviceH(),
                    payload.removalPrice()));
        }
        syncHoverScales();
    }

    /**
     * Works top-down: panel, padding, leave button and service slot first, then cards in the width
     * left of the service slot, then the two item rows. If the content would reach the leave
     * button, everything is compacted once more. Example at width 480: panelW 456, pad 24,
     * contentW 408, serviceW 92, gap 12, so cardAreaW is 304.
     */
    private Layout buildLayout() {
        int availablePanelW = Math.max(1, this.width - SCREEN_MARGIN * 2);
        int panelW = Math.min(PANEL_MAX_WIDTH, availablePanelW);
        int panelX = Math.max(0, (this.width - panelW) / 2);
        // The top sits at 50 pixels, but moves up on short screens so the panel height stays
        // positive. For example, height 40 gives min(50, 27) = 27.
        int panelY = Math.max(0, Math.min(50, Math.max(0, this.height - SCREEN_MARGIN - 1)));
        int panelH = Math.max(1, this.height - panelY - SCREEN_MARGIN);
        int padLimit = Math.max(0, (panelW - 1) / 2);
        // Padding is panelW / 18, clamped to 10..24, and never more than half the panel. For
        // example, 456 / 18 = 25 becomes 24.
        int pad = Math.min(padLimit, Math.max(MIN_CONTENT_PAD, Math.min(CONTENT_PAD, panelW / 18)));
        int contentX = panelX + pad;
        int contentW = Math.max(1, panelW - pad * 2);
        int titleY = panelY + 10;
        int leaveW = Math.min(LEAVE_BUTTON_W, contentW);
        int leaveY = panelY + panelH - LEAVE_BUTTON_H - 10;
        // Right-aligned inside the padding, but never left of the content edge on narrow panels.
        int leaveX = Math.max(contentX, panelX + panelW - pad - leaveW);
        int serviceW = serviceSlotWidth(contentW);
        int serviceH = SERVICE_SLOT_H;
        int serviceX = contentX + contentW - serviceW;
        int serviceY = panelY + TITLE_GAP + SERVICE_TOP_GAP;

        // Cards get the content width minus the service slot and its gap, so the two never overlap
        // horizontally.
        int cardAreaW = Math.max(1, contentW - serviceW - serviceGap(contentW));
        float cardScale = CARD_SCALE;
        int cardGap = CARD_GAP;
        // This call also updates cardLayoutSlots as a side effect.
        int cardSlotCount = cardLayoutSlotCount();
        int columns = cardSlotCount <= 0 ? 1 : Math.max(1, Math.min(CARD_SLOTS, cardSlotCount));
        // Width needed to fit every column on one row at the preferred scale. For 7 columns that
        // is 7 * 72 + 6 * 14 = 588.
        int neededCards = columns * Math.round(128.0F * cardScale) + Math.max(0, columns - 1) * cardGap;
        if (neededCards > cardAreaW && columns > 0) {
            cardGap = MIN_CARD_GAP;
            // Picks the scale that fits the columns exactly with the small gap, but no lower than
            // 0.38. For 304 pixels and 7 columns, (304 - 36) / 896 = 0.30 is raised to 0.38, which
            // gives 49x60 cards.
            cardScale = Math.max(MIN_CARD_SCALE, (float) (cardAreaW - Math.max(0, columns - 1) * cardGap) / (columns * 128));
        }
        int cardW = Math.max(1, Math.round(128.0F * cardScale));
        int cardH = Math.max(1, Math.round(158.0F * cardScale));
        // Last resort for extremely narrow areas: even the minimum scale is wider than the area,
        // so one card is fitted to the area width, with a floor of 0.10.
        if (cardW > cardAreaW) {
            cardScale = Math.max(0.10F, cardAreaW / 128.0F);
            cardW = Math.max(1, Math.round(128.0F * cardScale));
            cardH = Math.max(1, Math.round(158.0F * cardScale));
        }
        // Recounted with the final card width, so cards wrap instead of overflowing. Continuing
        // the example, (304 + 6) / (49 + 6) = 5 columns, so 7 slots take 2 rows.
        int cardColumns = columnsFor(cardAreaW, cardW, cardGap, cardSlotCount, CARD_SLOTS);
        int cardRows = rowsFor(cardSlotCount, cardColumns);
        int cardY = panelY + TITLE_GAP + CARD_ROW_GAP;
        // Each card row holds the card plus its price row. For example, 2 * (60 + 6 + 18) + 10 =
        // 178.
        int cardAreaH = cardRows * (cardH + CARD_PRICE_GAP + PRICE_ROW_H) + Math.max(0, cardRows - 1) * CARD_ROW_GAP;

        int itemY = cardY + cardAreaH + ITEM_SECTION_GAP;
        int itemSlotW = ITEM_SLOT_W;
        int itemSlotH = ITEM_SLOT_H;
        int itemGap = ITEM_GAP_X;
        int groupGap = ITEM_GROUP_GAP;
        int itemIcon = ITEM_ICON;
        // Relic and consumable groups share one row, separated by the group gap
        int secondRowSlotsW = (RELIC_SLOTS + CONSUMABLE_SLOTS) * itemSlotW + (RELIC_SLOTS + CONSUMABLE_SLOTS - 2) * itemGap + groupGap;
        // Materials take their own row of five. The wider of the two rows decides whether items
        // must shrink.
        int materialsW = MATERIAL_SLOTS * itemSlotW + (MATERIAL_SLOTS - 1) * itemGap;
        int neededItemsW = Math.max(secondRowSlotsW, materialsW);
        if (neededItemsW > contentW) {
            // The shrink factor never goes below 0.72. For example, 408 / 432 = 0.944 turns
            // 58-pixel slots into 55 and 14-pixel gaps into 13.
            float compact = Math.max(0.72F, (float) contentW / neededItemsW);
            itemSlotW = Math.max(MIN_ITEM_SLOT_W, Math.round(itemSlotW * compact));
            itemSlotH = Math.max(MIN_ITEM_SLOT_H, Math.round(itemSlotH * compact));
            itemGap = Math.max(MIN_ITEM_GAP_X, Math.round(itemGap * compact));
            groupGap = Math.max(MIN_ITEM_GROUP_GAP, Math.round(groupGap * compact));
            itemIcon = Math.max(MIN_ITEM_ICON, Math.round(ITEM_ICON * compact));
        }

        int itemAreaH = itemSlotH * 2 + ITEM_ROW_GAP;
        // The service slot also counts, since it can extend lower than the item rows on layouts
        // with few cards.
        int contentBottom = Math.max(itemY + itemAreaH, serviceY + serviceH);
        // Shrink everything when the content would overlap the leave button
        if (contentBottom > leaveY - 8) {
            // The ratio of the space between the card top and the leave button to the combined
            // card and item height, floored at 0.66. This factor multiplies the item sizes that
            // were already reduced above, so the two shrinks compound.
            float compact = Math.max(0.66F, (float) (leaveY - cardY - TITLE_GAP - 8) / Math.max(1, cardAreaH + itemAreaH));
            // When the cards are already at MIN_CARD_SCALE they stay there, so only the items and
            // the service slot get smaller.
            cardScale = Math.max(MIN_CARD_SCALE, cardScale * compact);
            cardW = Math.max(1, Math.round(128.0F * cardScale));
            cardH = Math.max(1, Math.round(158.0F * cardScale));
            cardGap = MIN_CARD_GAP;
            // Card width changed, so the column and row counts and the card area height must be
            // recomputed before the item rows are placed.
            cardColumns = columnsFor(cardAreaW, cardW, cardGap, cardSlotCount, CARD_SLOTS);
            cardRows = rowsFor(cardSlotCount, cardColumns);
            cardAreaH = cardRows * (cardH + CARD_PRICE_GAP + PRICE_ROW_H) + Math.max(0, cardRows - 1) * CARD_ROW_GAP;
            itemSlotW = Math.max(MIN_ITEM_SLOT_W, Math.round(itemSlotW * compact));
            itemSlotH = Math.max(MIN_ITEM_SLOT_H, Math.round(itemSlotH * compact));
            itemIcon = Math.max(MIN_ITEM_ICON, Math.round(itemIcon * compact));
            itemGap = Math.max(MIN_ITEM_GAP_X, Math.round(itemGap * compact));
            groupGap = Math.max(MIN_ITEM_GROUP_GAP, Math.round(groupGap * compact));
            // Never wider than serviceSlotWidth allows, so the card area computed earlier stays
            // clear.
            serviceW = Math.max(1, Math.min(serviceSlotWidth(contentW), Math.round(serviceW * compact)));
            serviceH = Math.max(58, Math.round(SERVICE_SLOT_H * compact));
            serviceX = Math.max(contentX, contentX + contentW - serviceW);
            // Keeps the service slot no higher than the card top and, when possible, 8 pixels
            // above the leave button.
            serviceY = Math.max(cardY, Math.min(serviceY, leaveY - serviceH - 8));
            itemY = cardY + cardAreaH + Math.max(8, Math.round(ITEM_SECTION_GAP * compact));
            itemAreaH = itemSlotH * 2 + Math.max(8, Math.round(ITEM_ROW_GAP * compact));
            if (itemY + itemAreaH > leaveY - 8) {
                // Pulls the item block up so it ends 8 pixels above the leave button, but never
                // closer than 4 pixels below the cards.
                itemY = Math.max(cardY + cardAreaH + 4, leaveY - itemAreaH - 8);
            }
        }

        // The gap between the two item rows is whatever space is left above the leave button,
        // clamped to 8..14. It is computed whether or not the compact pass ran.
        int rowGap = Math.max(8, Math.min(ITEM_ROW_GAP, (leaveY - itemY - itemSlotH * 2)));
        int relicX = contentX;
        // Consumables start after three relic slots, their two inner gaps and the group gap. At
        // full size from x 36, that is 36 + 174 + 28 + 28 = 266.
        int consumableX = relicX + RELIC_SLOTS * itemSlotW + Math.max(0, RELIC_SLOTS - 1) * itemGap + groupGap;
        int materialX = contentX;
        return new Layout(panelX, panelY, panelW, panelH, contentX, contentW, titleY,
                cardY, cardAreaW, cardW, cardH, cardScale, cardGap, cardColumns,
                itemY, itemIcon, itemSlotW, itemSlotH, itemGap, rowGap, relicX, consumableX, materialX,
                serviceX, serviceY, serviceW, serviceH, leaveX, leaveY, leaveW);
    }

    /**
     * The preferred width is 20% of the content, clamped to 92..130, but room is always kept for
     * one minimum-scale card (49 pixels) plus a 6-pixel gap. For example, 408 gives 92 and 800
     * gives 130. Content width 100 caps the slot at 100 - 49 - 6 = 45.
     */
    private static int serviceSlotWidth(int contentW) {
        int safeContentW = Math.max(1, contentW);
        int minCardAreaW = Math.min(safeContentW, Math.round(MIN_CARD_SCALE * 128.0F));
        int maxServiceW = Math.max(1, safeContentW - minCardAreaW - MIN_CARD_GAP);
        int preferredW = Math.min(SERVICE_SLOT_W, Math.max(MIN_SERVICE_SLOT_W, Math.round(safeContentW * 0.20F)));
        return Math.max(Math.min(MIN_SERVICE_SLOT_W, maxServiceW), Math.min(preferredW, maxServiceW));
    }

    /**
     * The gap is contentW / 32, clamped to 6..28. For example, 408 gives 12.
     */
    private static int serviceGap(int contentW) {
        return Math.max(6, Math.min(28, Math.max(1, contentW / 32)));
    }

    // Keeps the largest slot count seen so far, so the card layout stays stable
    private int cardLayoutSlotCount() {
        int currentSlots = 0;
        for (OpenShopScreenPayload.CardOffer offer : this.payload.cards()) {
            // Slots are zero-based, so the count comes from the highest slot plus one. Gaps in the
            // slot numbers still reserve space.
            currentSlots = Math.max(currentSlots, offer.slot() + 1);
        }
        this.cardLayoutSlots = Math.max(this.cardLayoutSlots, currentSlots);
        return this.cardLayoutSlots;
    }

    private void addCardEntries() {
        for (OpenShopScreenPayload.CardOffer offer : this.payload.cards()) {
            // Negative slots are pinned to 0. There is no upper clamp, because the row count
            // already covers the highest slot seen.
            int slot = Math.max(0, offer.slot());
            int row = slot / layout.cardColumns();
            int column = slot % layout.cardColumns();
            int slotH = layout.cardH() + CARD_PRICE_GAP + PRICE_ROW_H;
            int x = layout.contentX() + column * (layout.cardW() + layout.cardGap());
            int y = layout.cardY() + row * (slotH + CARD_ROW_GAP);
            entries.add(Entry.card(x, y, layout.cardW(), slotH, offer, layout.cardScale()));
        }
    }

    private void addItemEntries() {
        for (OpenShopScreenPayload.ItemOffer offer : this.payload.relics()) {
            // Out-of-range slots are clamped into the group's own slots, so they can land on the
            // last position of that group instead of spilling into the next one.
            int slot = Math.max(0, Math.min(RELIC_SLOTS - 1, offer.slot()));
            entries.add(Entry.item(slotX(layout.relicX(), slot), layout.itemY(), layout.itemSlotW(), layout.itemSlotH(), offer,
                    ShopActionPayload.Action.BUY_RELIC, EntryKind.RELIC, iconScale()));
        }
        for (OpenShopScreenPayload.ItemOffer offer : this.payload.consumables()) {
            int slot = Math.max(0, Math.min(CONSUMABLE_SLOTS - 1, offer.slot()));
            entries.add(Entry.item(slotX(layout.consumableX(), slot), layout.itemY(), layout.itemSlotW(), layout.itemSlotH(), offer,
                    ShopActionPayload.Action.BUY_CONSUMABLE, EntryKind.CONSUMABLE, iconScale()));
        }
        // Materials sit one item row plus the computed row gap below the relic and consumable row.
        int materialY = layout.itemY() + layout.itemSlotH() + layout.itemRowGap();
        for (OpenShopScreenPayload.ItemOffer offer : this.payload.materials()) {
            int slot = Math.max(0, Math.min(MATERIAL_SLOTS - 1, offer.slot()));
            entries.add(Entry.item(slotX(layout.materialX(), slot), materialY, layout.itemSlotW(), layout.itemSlotH(), offer,
                    ShopActionPayload.Action.BUY_MATERIAL, EntryKind.MATERIAL, iconScale()));
        }
    }

    /**
     * Slot positions step by one slot width plus one gap from the start of the group.
     */
    private int slotX(int startX, int slot) {
        return startX + slot * (layout.itemSlotW() + layout.itemGap());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Guards against render arriving before init has built the layout.
        if (layout == null) {
            rebuildEntries();
        }
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        MoonSpireUiTextures.drawOverlay(graphics, width, height);
        Entry hovered = hoveredEntry(mouseX, mouseY);
        updateHoverScales(hovered);
        updateCardPreview(hovered);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 1100.0F);
        try {
            MoonSpireUiTextures.drawDarkPanel(graphics, layout.panelX(), layout.panelY(), layout.panelW(), layout.panelH());
            graphics.drawCenteredString(this.font, Component.translatable("screen.moonspire.shop.title"), this.width / 2, layout.titleY(), 0xFFFFEAC2);
            // Every card render in this frame, including the preview, happens inside one render
            // context, which try-with-resources closes even on error.
            try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
                for (Entry entry : entries) {
                    renderEntry(graphics, entry, hovered);
                }
                renderCardPreview(graphics);
                // The hovered card's price is drawn last, at the preview layer. renderEntry skips
                // it, so it is never drawn twice.
                if (hovered != null && hovered.kind() == EntryKind.CARD && !hovered.sold()) {
                    renderPriceCentered(graphics, hoveredPriceCenterX(hovered, true), hoveredPriceY(hovered, true),
                            hovered.price(), hovered.affordable(payload), true, priceScale(hovered, true));
                }
            }
            renderWidgets(graphics, mouseX, mouseY, partialTick);
        } finally {
            graphics.pose().popPose();
        }
        renderItemTooltip(graphics, hovered, mouseX, mouseY);
        TowerTopInfoBar.render(graphics, this.font, this.width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, this.font);
    }

    private void renderEntry(GuiGraphics graphics, Entry entry, Entry hovered) {
        // Sold entries leave an empty slot. hoveredEntry and mouseClicked ignore them too.
        if (entry.sold()) {
            return;
        }
        boolean affordable = entry.affordable(payload);
        EntryRenderBounds bounds = renderBounds(entry);
        if (entry.kind() == EntryKind.CARD) {
            renderCardEntry(graphics, entry, bounds);
        } else if (entry.kind() == EntryKind.REMOVAL) {
            renderRemovalEntry(graphics, entry, affordable, bounds);
        } else {
            renderItemEntry(graphics, entry, bounds);
        }
        // The hovered card's price is drawn later in render, above the preview, so it is skipped
        // here.
        if (entry == hovered && entry.kind() == EntryKind.CARD) {
            return;
        }
        renderPriceCentered(graphics, hoveredPriceCenterX(entry, false), hoveredPriceY(entry, false), entry.price(), affordable, false, priceScale(entry, false));
    }

    private void renderCardEntry(GuiGraphics graphics, Entry entry, EntryRenderBounds bounds) {
        graphics.pose().pushPose();
        graphics.pose().translate(bounds.x(), bounds.y(), 0.0F);
        graphics.pose().scale(entry.scale(), entry.scale(), 1.0F);
        // Drawn at the origin after translate and scale, so the card renderer works in base
        // 128x158 units.
        CardRenderHelper.renderTransformedCard(graphics, this.font, entry.card().card(), 0, 0, false, entry.contentKey());
        graphics.pose().popPose();
    }

    private void renderItemEntry(GuiGraphics graphics, Entry entry, EntryRenderBounds bounds) {
        // The icon size comes from the layout, and the pose scale is the hover scale from
        // renderBounds, so icons grow about their centre when hovered.
        int icon = layout.itemIcon();
        graphics.pose().pushPose();
        graphics.pose().translate(bounds.x(), bounds.y(), 0.0F);
        graphics.pose().scale(bounds.scale(), bounds.scale(), 1.0F);
        if (entry.kind() == EntryKind.RELIC) {
            RelicRenderHelper.renderIcon(graphics, MoonSpireRelics.definitionOrFallback(entry.item().id()), 0, 0, icon);
        } else if (entry.kind() == EntryKind.CONSUMABLE) {
            ConsumableRenderHelper.renderIcon(graphics, this.font, entry.item().id(), 0, 0, icon, entry.item().amount());
        } else if (entry.kind() == EntryKind.MATERIAL) {
            MaterialRenderHelper.renderIcon(graphics, this.font, entry.item().id(), 0, 0, icon, entry.item().amount());
        }
        graphics.pose().popPose();
    }

    private void renderRemovalEntry(GuiGraphics graphics, Entry entry, boolean affordable, EntryRenderBounds bounds) {
        // The panel height is the slot height minus the price row and 8 pixels, clamped to 34..48.
        // For example, a 76-pixel slot gives 48 and a 58-pixel slot gives 34.
        int iconH = Math.min(SERVICE_ICON_H, Math.max(34, entry.h() - PRICE_ROW_H - 8));
        graphics.pose().pushPose();
        graphics.pose().translate(bounds.x(), bounds.y(), 0.0F);
        graphics.pose().scale(bounds.scale(), bounds.scale(), 1.0F);
        MoonSpireUiTextures.drawDarkPanel(graphics, 0, 0, entry.w(), iconH);
        int accent = affordable ? 0xAAE5C77A : 0xAA806060;
        // Two 2-pixel accent bars frame the label, near the top and bottom of the dark panel. The
        // colour switches when the player cannot afford the service.
        graphics.fill(10, 8, entry.w() - 10, 10, accent);
        graphics.fill(10, iconH - 11, entry.w() - 10, iconH - 9, accent);
        Component label = Component.translatable("screen.moonspire.shop.remove_card_title");
        // Scales the label to fit the panel width minus 16 pixels, within 0.34..0.78, so long
        // translations shrink instead of overflowing.
        float labelScale = Math.min(0.78F, Math.max(0.34F, (float) (entry.w() - 16) / Math.max(1, this.font.width(label))));
        CardRenderHelper.drawOutlinedLocalText(graphics, this.font, label, entry.w() / 2, iconH / 2,
                labelScale,
                affordable ? 0xFFFFF6E0 : 0xFF9A9A9A,
                0xFF342326);
        graphics.pose().popPose();
    }

    /**
     * The price is the gold icon, 4 pixels of space and the number, centred as one unit on
     * centerX. For a 12-pixel-wide number at scale 1, totalW is 28 and drawing starts at centerX -
     * 14.
     */
    private void renderPriceCentered(GuiGraphics graphics, float centerX, float y, int price, boolean affordable, boolean topLayer, float scale) {
        int color = affordable ? 0xFFFFE07A : 0xFFFF6D6D;
        String text = Integer.toString(price);
        // Clamped to 0.55..1.45, so a large preview-to-slot ratio cannot blow the label up.
        float safeScale = Math.max(0.55F, Math.min(1.45F, scale));
        int totalW = PRICE_ICON + 4 + this.font.width(text);
        graphics.pose().pushPose();
        if (topLayer) {
            // Lifts the label above the card preview, which is drawn at z 150.
            graphics.pose().translate(0.0F, 0.0F, 180.0F);
        }
        float x = centerX - totalW * safeScale / 2.0F;
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(safeScale, safeScale, 1.0F);
        // The icon sits 2 pixels higher to line up with the text baseline.
        CardRewardScreen.renderGoldIcon(graphics, 0, -2, PRICE_ICON);
        graphics.drawString(this.font, text, PRICE_ICON + 4, 0, color, true);
        graphics.pose().popPose();
    }

    /**
     * Each frame either steers the preview towards the hovered card or lets it animate closed and
     * clears it once closing finishes. Sold cards and non-card entries count as nothing hovered.
     */
    private void updateCardPreview(Entry hovered) {
        if (hovered == null || hovered.kind() != EntryKind.CARD || hovered.sold()) {
            cardPreview.setClosingTarget();
            cardPreview.advance();
            if (cardPreview.finishedClosing()) {
                cardPreview.clear();
            }
            return;
        }
        // The preview uses scale 0.78 unless the screen is narrower than the card at that scale.
        // For example, width 480 gives 456 / 128 = 3.56, which is capped at 0.78, so the preview
        // is 100x123.
        float previewScale = Math.max(0.38F, Math.min(PREVIEW_SCALE, (this.width - 24) / 128.0F));
        int previewW = Math.round(128.0F * previewScale);
        int previewH = Math.round(158.0F * previewScale);
        EntryRenderBounds source = renderBounds(hovered);
        float fromCenterX = source.centerX();
        float fromCenterY = source.centerY();
        int previewX = Math.round(fromCenterX - previewW / 2.0F);
        int previewY = Math.round(fromCenterY - previewH / 2.0F);
        // The preview starts centred on the source card and is then clamped inside the screen. Its
        // top stays at least 42 pixels down, and room is left at the bottom for the price row
        // under it.
        previewX = Math.max(SCREEN_MARGIN, Math.min(this.width - previewW - SCREEN_MARGIN, previewX));
        previewY = Math.max(42, Math.min(this.height - previewH - SCREEN_MARGIN - 18, previewY));
        // The key is built from the slot, so the animation keeps running across entry rebuilds as
        // long as that slot is still on offer.
        cardPreview.setOpenTarget(hovered.previewKey(), fromCenterX, fromCenterY,
                previewX + previewW / 2.0F, previewY + previewH / 2.0F, hovered.scale(), previewScale);
        cardPreview.advance();
    }

    private void renderCardPreview(GuiGraphics graphics) {
        // If the previewed slot is no longer an unsold card entry, the animation state is dropped
        // at once.
        Entry entry = previewEntry();
        if (entry == null || entry.card() == null) {
            cardPreview.clear();
            return;
        }
        if (!cardPreview.visible()) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 150.0F);
        CardPreviewAnimation.RenderBounds bounds = cardPreview.renderBounds();
        graphics.pose().translate(bounds.x(), bounds.y(), 0.0F);
        graphics.pose().scale(cardPreview.scale(), cardPreview.scale(), 1.0F);
        CardRenderHelper.renderTransformedCard(graphics, this.font, entry.card().card(), 0, 0, false, entry.contentKey());
        graphics.pose().popPose();
        // Keyword tips appear only when the preview is almost fully open, so they do not chase a
        // growing card.
        if (cardPreview.progress() > 0.86F) {
            CardPreviewAnimation.Bounds tipBounds = cardPreview.bounds();
            CardRenderHelper.renderKeywordTipsBeside(graphics, this.font, entry.card().card(), tipBounds.x(), tipBounds.y(), tipBounds.width(), tipBounds.height(), this.width, this.height);
        }
    }

    /**
     * The price goes 6 pixels below the drawn entry. A card with an open preview places it under
     * the preview, no higher than 30 pixels from the screen bottom, but never above the slot
     * default. For example, a card at y 82 with scale 0.38 has its price at about 148.
     */
    private float hoveredPriceY(Entry entry, boolean previewLayer) {
        EntryRenderBounds baseBounds = renderBounds(entry);
        float defaultY = baseBounds.bottom() + CARD_PRICE_GAP;
        if (entry.kind() == EntryKind.CARD) {
            if (previewLayer && cardPreview.visible() && cardPreview.matches(entry.previewKey())) {
                CardPreviewAnimation.RenderBounds bounds = cardPreview.renderBounds();
                float y = bounds.y() + bounds.height() + Math.max(SCREEN_MARGIN / 3, PREVIEW_SAFE_GAP + 2);
                return Math.max(defaultY, Math.min(this.height - 12 - PRICE_ROW_H, y));
            }
            return defaultY;
        }
        float y = baseBounds.bottom() + Math.max(SCREEN_MARGIN / 3, PREVIEW_SAFE_GAP + 2);
        return Math.max(defaultY, Math.min(maxHoverPriceY(entry), y));
    }

    /**
     * While the preview is open, the price follows the centre of the preview. Otherwise it follows
     * the centre of the slot.
     */
    private float hoveredPriceCenterX(Entry entry, boolean previewLayer) {
        if (entry.kind() == EntryKind.CARD && previewLayer && cardPreview.visible() && cardPreview.matches(entry.previewKey())) {
            CardPreviewAnimation.RenderBounds bounds = cardPreview.renderBounds();
            return bounds.x() + bounds.width() / 2.0F;
        }
        return renderBounds(entry).centerX();
    }

    /**
     * Item prices grow with the hover scale. A previewed card's price grows by the ratio of
     * preview scale to slot scale, for example 0.78 / 0.38 = 2.05, which renderPriceCentered then
     * clamps to 1.45.
     */
    private float priceScale(Entry entry, boolean previewLayer) {
        if (entry.kind() != EntryKind.CARD) {
            return renderBounds(entry).scale();
        }
        if (previewLayer && cardPreview.visible() && cardPreview.matches(entry.previewKey())) {
            return cardPreview.scale() / Math.max(0.001F, entry.scale());
        }
        return 1.0F;
    }

    /**
     * Limits a price so that prices in the top item row stay above the material row, while removal
     * and material prices stay above the leave button. Every price also stays inside the panel and
     * the screen.
     */
    private float maxHoverPriceY(Entry entry) {
        int panelMax = Math.min(this.height - 12 - PRICE_ROW_H, layout.panelY() + layout.panelH() - PRICE_ROW_H - 8);
        if (entry.kind() == EntryKind.REMOVAL) {
            return Math.min(panelMax, layout.leaveY() - PRICE_ROW_H - 4);
        }
        int materialY = layout.itemY() + layout.itemSlotH() + layout.itemRowGap();
        if (entry.y() < materialY) {
            return Math.min(panelMax, materialY - PRICE_ROW_H - 2);
        }
        return Math.min(panelMax, layout.leaveY() - PRICE_ROW_H - 4);
    }

    /**
     * Cards use their slot scale, not the hover scale. The removal panel is scaled about its own
     * centre and sits 2 pixels down. Item icons are square, centred horizontally and centred
     * vertically in the slot area above the price row. For example, a 58-pixel slot with a
     * 32-pixel icon puts the icon at x + 13, y + 4, and hovering at 1.12 moves it to x + 11.08, y
     * + 2.08.
     */
    private EntryRenderBounds renderBounds(Entry entry) {
        if (entry.kind() == EntryKind.CARD) {
            float drawW = 128.0F * entry.scale();
            float drawH = 158.0F * entry.scale();
            return new EntryRenderBounds(entry.x(), entry.y(), drawW, drawH, entry.scale());
        }
        float scale = entry.hoverScale();
        if (entry.kind() == EntryKind.REMOVAL) {
            int iconH = Math.min(SERVICE_ICON_H, Math.max(34, entry.h() - PRICE_ROW_H - 8));
            float drawW = entry.w() * scale;
            float drawH = iconH * scale;
            float drawX = entry.x() + (entry.w() - drawW) / 2.0F;
            float drawY = entry.y() + 2 + (iconH - drawH) / 2.0F;
            return new EntryRenderBounds(drawX, drawY, drawW, drawH, scale);
        }
        int icon = layout.itemIcon();
        float drawW = icon * scale;
        float iconX = entry.x() + (entry.w() - drawW) / 2.0F;
        float iconY = entry.y() + (entry.h() - PRICE_ROW_H - drawW) / 2.0F;
        return new EntryRenderBounds(iconX, iconY, drawW, drawW, scale);
    }

    private void renderItemTooltip(GuiGraphics graphics, Entry hovered, int mouseX, int mouseY) {
        // Card and removal entries have no item offer, so only relics, consumables and materials
        // get tooltips here.
        if (hovered == null || hovered.sold() || hovered.item() == null) {
            return;
        }
        int minY = 38;
        if (hovered.kind() == EntryKind.RELIC) {
            RelicRenderHelper.renderTooltip(graphics, this.font, MoonSpireRelics.definitionOrFallback(hovered.item().id()), hovered.item().amount(),
                    this.width, this.height, mouseX, mouseY, minY);
        } else if (hovered.kind() == EntryKind.CONSUMABLE) {
            ConsumableRenderHelper.renderTooltip(graphics, this.font, hovered.item().id(), hovered.item().amount(),
                    this.width, this.height, mouseX, mouseY, minY);
        } else if (hovered.kind() == EntryKind.MATERIAL) {
            MaterialRenderHelper.renderTooltip(graphics, this.font, hovered.item().id(), hovered.item().amount(),
                    this.width, this.height, mouseX, mouseY, minY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Top-bar buttons take priority over shop slots.
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button, ClientScreens::openBackpackScreen,
                ClientScreens::openDeckScreen, ClientScreens::openTowerMap)) {
            return true;
        }
        // Only left clicks buy anything, and only while the shop choice is still open. The first
        // unsold entry under the cursor wins.
        if (button == 0 && shopChoiceActive()) {
            for (Entry entry : entries) {
                if (!entry.contains(mouseX, mouseY) || entry.sold()) {
                    continue;
                }
                if (!entry.affordable(payload)) {
                    // An unaffordable click is consumed without sending anything, so it does not
                    // fall through to widgets behind it.
                    return true;
                }
                // The icon position is recorded before sending, so the reward fly-in can start
                // from this slot when the item arrives.
                rememberBackpackSource(entry);
                PacketDistributor.sendToServer(new ShopActionPayload(entry.action(), entry.slot()));
                return true;
            }
        }
        // Clicks outside all entries reach the widgets, including the leave button.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        // Escape opens the return pause screen, handing this screen over, instead of taking the
        // default close path.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            ClientScreens.openReturnPauseScreen(this);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false means the game is not paused while the shop is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Only item entries fly into the backpack, and only while the top bar is shown. The scale is
     * relative to a 38-pixel icon, so a 32-pixel icon gives 0.84.
     */
    private void rememberBackpackSource(Entry entry) {
        if (entry.item() == null || !TowerTopInfoBar.shouldShow()) {
            return;
        }
        EntryRenderBounds bounds = renderBounds(entry);
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        if (entry.kind() == EntryKind.RELIC) {
            TowerRewardFlyInAnimations.rememberRelicSource(entry.item().id(), centerX, centerY, bounds.width() / 38.0F);
        } else if (entry.kind() == EntryKind.CONSUMABLE) {
            TowerRewardFlyInAnimations.rememberConsumableSource(entry.item().id(), centerX, centerY, bounds.width() / 38.0F);
        } else if (entry.kind() == EntryKind.MATERIAL) {
            TowerRewardFlyInAnimations.rememberMaterialSource(entry.item().id(), centerX, centerY, bounds.width() / 38.0F);
        }
    }

    /**
     * A card counts as newly sold when it is sold in the new payload but was not sold at the same
     * slot in the previous one. Each such card flies from its slot to the deck icon in the top
     * bar, starting at its slot scale.
     */
    private void playSoldCardAnimations(OpenShopScreenPayload previous, OpenShopScreenPayload next) {
        if (previous == null || next == null || !TowerTopInfoBar.shouldShow()) {
            return;
        }
        for (OpenShopScreenPayload.CardOffer offer : next.cards()) {
            if (!offer.sold() || wasCardSold(previous, offer.slot())) {
                continue;
            }
            // Sold cards stay in entries, so their positions can still be found after the rebuild.
            Entry entry = entryFor(EntryKind.CARD, offer.slot());
            if (entry == null) {
                continue;
            }
            EntryRenderBounds bounds = renderBounds(entry);
            TowerRewardFlyInAnimations.add(offer.card(), bounds.centerX(), bounds.centerY(),
                    bounds.width() / 128.0F, TowerTopInfoBar.deckIconCenterX(this.width), TowerTopInfoBar.deckIconCenterY());
        }
    }

    private boolean wasCardSold(OpenShopScreenPayload previous, int slot) {
        // Matches by slot, so the same card moving to another slot would count as a different
        // offer.
        return previous.cards().stream().anyMatch(offer -> offer.slot() == slot && offer.sold());
    }

    /**
     * Follows the insertion order of entries, so the earliest unsold entry containing the point is
     * returned.
     */
    private Entry hoveredEntry(int mouseX, int mouseY) {
        for (Entry entry : entries) {
            if (!entry.sold() && entry.contains(mouseX, mouseY)) {
                return entry;
            }
        }
        return null;
    }

    private Entry previewEntry() {
        Object key = cardPreview.key();
        if (key == null) {
            return null;
        }
        for (Entry entry : entries) {
            // The match goes through the preview key, which is derived from the slot, so a rebuilt
            // Entry record for the same slot is still found.
            if (!entry.sold() && entry.kind() == EntryKind.CARD && cardPreview.matches(entry.previewKey())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unlike hoveredEntry, this also returns sold entries. playSoldCardAnimations relies on that.
     */
    private Entry entryFor(EntryKind kind, int slot) {
        for (Entry entry : entries) {
            if (entry.kind() == kind && entry.slot() == slot) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public boolean moonspireCriticalChoiceActive() {
        return shopChoiceActive();
    }

    private boolean shopChoiceActive() {
        return !leaveRequested && !payload.left();
    }

    /**
     * The guard stops a second LEAVE from being sent. The flag and disabled button take effect
     * before the packet goes out, and the screen closes at once without waiting for a reply.
     */
    private void leaveShop() {
        if (!shopChoiceActive()) {
            return;
        }
        leaveRequested = true;
        updateButtons();
        PacketDistributor.sendToServer(new ShopActionPayload(ShopActionPayload.Action.LEAVE, 0));
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Icon size relative to a 38-pixel base. For example, 32 / 38 = 0.84.
     */
    private float iconScale() {
        return layout.itemIcon() / 38.0F;
    }

    // Reuses hover animation state by index across entry rebuilds
    private void syncHoverScales() {
        // Grows or trims the list to exactly one HoverScale per entry.
        while (hoverScales.size() < entries.size()) {
            hoverScales.add(new HoverScale());
        }
        while (hoverScales.size() > entries.size()) {
            hoverScales.remove(hoverScales.size() - 1);
        }
        for (int i = 0; i < entries.size(); i++) {
            // Entries are records, so attaching the hover state creates a replacement record in
            // the same index.
            entries.set(i, entries.get(i).withHover(hoverScales.get(i)));
        }
    }

    /**
     * Cards never scale on hover, since the preview takes that role. The hovered item or removal
     * eases towards 1.12, and every other entry eases back to 1.0.
     */
    private void updateHoverScales(Entry hovered) {
        for (Entry entry : entries) {
            HoverScale scale = entry.hover();
            if (scale != null) {
                boolean active = entry == hovered && entry.kind() != EntryKind.CARD && !entry.sold();
                scale.advance(active ? 1.12F : 1.0F);
            }
        }
    }

    /**
     * Solves n * itemW + (n - 1) * gap <= contentW for n, giving (contentW + gap) / (itemW + gap).
     * The result is capped by the item count and maxColumns and is at least 1. For example, (304 +
     * 6) / (49 + 6) = 5.
     */
    private static int columnsFor(int contentW, int itemW, int gap, int count, int maxColumns) {
        if (count <= 0) {
            return 1;
        }
        int columns = Math.max(1, (contentW + gap) / Math.max(1, itemW + gap));
        return Math.max(1, Math.min(Math.min(count, maxColumns), columns));
    }

    /**
     * Ceiling division. For example, 7 slots over 5 columns gives 2 rows. Zero items give 0 rows,
     * so the card area height becomes 0.
     */
    private static int rowsFor(int count, int columns) {
        if (count <= 0) {
            return 0;
        }
        return (count + Math.max(1, columns) - 1) / Math.max(1, columns);
    }

    /**
     * Chooses which renderer, tooltip and fly-in path an entry uses.
     */
    private enum EntryKind {
        CARD,
        RELIC,
        CONSUMABLE,
        MATERIAL,
        REMOVAL
    }

    /**
     * Pixel geometry from one buildLayout call. It is replaced whole on each rebuild. itemRowGap
     * holds the row gap computed at the end of buildLayout.
     */
    private record Layout(
            int panelX,
            int panelY,
            int panelW,
            int panelH,
            int contentX,
            int contentW,
            int titleY,
            int cardY,
            int cardAreaW,
            int cardW,
            int cardH,
            float cardScale,
            int cardGap,
            int cardColumns,
            int itemY,
            int itemIcon,
            int itemSlotW,
            int itemSlotH,
            int itemGap,
            int itemRowGap,
            int relicX,
            int consumableX,
            int materialX,
            int serviceX,
            int serviceY,
            int serviceW,
            int serviceH,
            int leaveX,
            int leaveY,
            int leaveW
    ) {
    }

    /**
     * One clickable shop slot with its hit box, the offer it shows, and the action and slot sent
     * to the server. For cards, scale is the card scale. For items, it is the icon size over 38.
     */
    private record Entry(
            int x,
            int y,
            int w,
            int h,
            OpenShopScreenPayload.CardOffer card,
            OpenShopScreenPayload.ItemOffer item,
            ShopActionPayload.Action action,
            EntryKind kind,
            int price,
            int slot,
            float scale,
            String contentKey,
            HoverScale hover
    ) {
        private static Entry card(int x, int y, int w, int h, OpenShopScreenPayload.CardOffer offer, float scale) {
            // The content key is taken from the card when the entry is built, and every render of
            // this card reuses it.
            return new Entry(x, y, w, h, offer, null, ShopActionPayload.Action.BUY_CARD, EntryKind.CARD, offer.price(), offer.slot(), scale, CardRenderHelper.warmupContentKey(offer.card()), null);
        }

        private static Entry item(int x, int y, int w, int h, OpenShopScreenPayload.ItemOffer offer, ShopActionPayload.Action action, EntryKind kind, float scale) {
            return new Entry(x, y, w, h, null, offer, action, kind, offer.price(), offer.slot(), scale, null, null);
        }

        private static Entry removal(int x, int y, int w, int h, int price) {
            // The removal service has no offer, and it always sends slot 0 with OPEN_CARD_REMOVAL.
            return new Entry(x, y, w, h, null, null, ShopActionPayload.Action.OPEN_CARD_REMOVAL, EntryKind.REMOVAL, price, 0, 1.0F, null, null);
        }

        private Entry withHover(HoverScale hover) {
            return new Entry(x, y, w, h, card, item, action, kind, price, slot, scale, contentKey, hover);
        }

        /**
         * Edges are inclusive, so a point on the right or bottom border counts as inside.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        private boolean sold() {
            // The removal service is never sold. It simply disappears once the payload reports it
            // used. Other entries take sold from whichever offer they hold.
            return kind == EntryKind.REMOVAL ? false : card == null ? item.sold() : card.sold();
        }

        private boolean affordable(OpenShopScreenPayload payload) {
            // Gold equal to the price is enough. Nothing is affordable once the shop is left.
            return !payload.left() && payload.gold() >= price;
        }

        private String previewKey() {
            // Keyed only by slot, so the preview survives an entry rebuild for the same slot.
            return "shop_card:" + slot;
        }

        private float hoverScale() {
            return hover == null ? 1.0F : hover.value();
        }
    }

    /**
     * Where an entry is actually drawn after scaling. It can differ from the Entry hit box.
     */
    private record EntryRenderBounds(float x, float y, float width, float height, float scale) {
        private float centerX() {
            return x + width / 2.0F;
        }

        private float centerY() {
            return y + height / 2.0F;
        }

        private float bottom() {
            return y + height;
        }
    }

    private static final class HoverScale {
        /**
         * Fraction of the remaining distance covered per 50 ms tick.
         */
        private static final float PER_TICK = 0.46F;
        /**
         * Within this distance the value jumps to the target, so easing ends instead of
         * approaching it forever.
         */
        private static final float SNAP = 0.0015F;
        private float value = 1.0F;
        /**
         * Zero means the value has not been advanced yet.
         */
        private long lastNanos;

        // Frame-rate independent easing towards the target, measured in 50 ms ticks
        private void advance(float target) {
            long now = System.nanoTime();
            // The first call only records the time, so the value does not jump on the first frame.
            if (lastNanos == 0L) {
                lastNanos = now;
                return;
            }
            // Elapsed time in ticks, clamped to 0.05..1.5, so a long pause between frames cannot
            // overshoot. A 16.7 ms frame is about 0.33 ticks.
            float deltaTicks = Math.max(0.05F, Math.min(1.5F, (now - lastNanos) / 50_000_000.0F));
            lastNanos = now;
            // The remaining distance decays as 0.54 to the power of the elapsed ticks. One tick
            // covers 0.46, a 0.33-tick frame covers about 0.19, and three such frames add up to
            // the same 0.46.
            float amount = 1.0F - (float) Math.pow(1.0F - PER_TICK, deltaTicks);
            if (Math.abs(value - target) <= SNAP) {
                value = target;
            } else {
                value += (target - value) * amount;
            }
        }

        private float value() {
            return value;
        }
    }
}
