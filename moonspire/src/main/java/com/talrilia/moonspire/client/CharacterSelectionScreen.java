/*
 * Runs the client side of a multiplayer character pick for a tower session, drawing from a
 * snapshot the server sends when the screen opens. Each player's selection and confirmation lives
 * in two collections: the opening payload seeds them, later update payloads replace them, and
 * local clicks change them ahead of the server. Each frame draws either the selection view or a
 * deck preview panel. The selection view shows the character backdrop, an info column, a scrolling
 * strip of at most five character icons, and buttons for preview, confirm and cancel. Layout
 * helpers compute every coordinate from the current screen size, so drawing and mouse hit tests
 * call the same helpers and agree with each other. Portraits and icons are preloaded for the
 * selected character and its neighbours, so browsing seldom reaches an image that has not been
 * requested yet.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.network.CancelTowerCharacterSelectionPayload;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.network.SelectTowerCharacterPayload;
import com.talrilia.moonspire.network.UpdateCharacterSelectionPayload;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.RelicDefinition;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Escape never closes this screen and the game is not paused while it is open, so the player
 * leaves only through the cancel button or through code outside this class.
 */
public class CharacterSelectionScreen extends NoBlurScreen {
    private static final int BUTTON_W            = 118;
    private static final int BUTTON_H            = 24;
    private static final int BUTTON_GAP          = 18;
    private static final int ICON_SIZE           = 34;
    private static final int ICON_GAP            = 10;
    private static final int NAV_W               = 38;
    private static final int RELIC_SIZE          = 24;
    private static final int INFO_MAX_W          = 300;
    private static final int INFO_MIN_W          = 176;
    private static final int HEART_SIZE          = 18;
    private static final int DECK_MODAL_BOTTOM_RESERVE = 34;
    private static final ResourceLocation HEART_ICON = ResourceLocation.fromNamespaceAndPath("moonspire", "textures/gui/ui/tower_heart.png");

    /**
     * Identifies the selection round; update payloads carrying a different id are ignored.
     */
    private final UUID                                    sessionId;
    private final List<OpenCharacterSelectionPayload.PlayerEntry> players;
    private final List<OpenCharacterSelectionPayload.CharacterEntry> characters;
    /**
     * Maps a player id to a character id. Insertion order is kept, but no code here depends on it.
     */
    private final Map<UUID, String>                       selectedByPlayer  = new LinkedHashMap<>();
    private final Set<UUID>                               confirmedPlayers  = new LinkedHashSet<>();

    private MoonSpireTextureButton                                   confirmButton;
    private MoonSpireTextureButton                                   cancelButton;
    private MoonSpireTextureButton                                   deckPreviewButton;
    private MoonSpireTextureButton                                   leftButton;
    private MoonSpireTextureButton                                   rightButton;

    /**
     * Index into characters of the character shown and highlighted. selectedCharacter clamps it
     * into range each time it is read.
     */
    private int                                           selectedIndex;

    private CardGridPanel                                 deckModal;
    /**
     * Built from the character id and starter card count and handed to the grid panel, so two
     * characters with different decks get different keys.
     */
    private Object                                        deckModalKey;

    /**
     * The lists are copied once and never change afterwards, so indexes into characters stay valid
     * for the life of the screen.
     */
    CharacterSelectionScreen(OpenCharacterSelectionPayload payload) {
        super(Component.translatable("screen.moonspire.character_selection.title"));
        this.sessionId = payload.sessionId();
        this.players   = List.copyOf(payload.players());
        this.characters = List.copyOf(payload.characters());
        this.selectedByPlayer.putAll(payload.selectedByPlayer());
        this.confirmedPlayers.addAll(payload.confirmedPlayers());
        // Uses the server's record of the local player's pick. Without one it falls back to the
        // first character, so reopening after a pick shows that pick.
        String localSelection = localSelectedCharacterId();
        // indexOfCharacter already returns 0 when the id is missing, so an unknown character id
        // starts the screen on the first entry.
        this.selectedIndex = Math.max(0, indexOfCharacter(localSelection));
        // The selected character's images go through the immediate preload first, before the
        // broader passes.
        preloadSelectedCharacterImagesNow();
        preloadAllCharacterImages();
        preloadNearbyCharacterImages();
    }

    UUID sessionId() {
        return this.sessionId;
    }

    /**
     * Replaces the whole selection and confirmation state with the server's copy rather than
     * merging, so players the server dropped disappear from both collections.
     */
    void update(UpdateCharacterSelectionPayload payload) {
        if (payload == null || !this.sessionId.equals(payload.sessionId())) {
            return;
        }
        this.selectedByPlayer.clear();
        this.selectedByPlayer.putAll(payload.selectedByPlayer());
        this.confirmedPlayers.clear();
        this.confirmedPlayers.addAll(payload.confirmedPlayers());
        // The local index follows the server only once the local player has confirmed. Before
        // that, the player's own browsing wins and an update from another player cannot move the
        // highlight.
        if (isLocalConfirmed()) {
            this.selectedIndex = Math.max(0, indexOfCharacter(localSelectedCharacterId()));
            preloadSelectedCharacterImagesNow();
        }
        preloadAllCharacterImages();
        preloadNearbyCharacterImages();
        // Buttons are refreshed after the state swap so the confirm label and the enabled flags
        // reflect the new confirmation counts.
        updateButtons();
    }

    @Override
    protected void init() {
        // init runs again on every resize, so the old widgets are removed before new ones are
        // built at the new coordinates.
        this.clearWidgets();
        preloadSelectedCharacterImagesNow();
        preloadAllCharacterImages();
        preloadNearbyCharacterImages();

        int buttonY = buttonY();
        int buttonW = bottomButtonW();
        int buttonGap = bottomButtonGap(buttonW);
        // The three bottom buttons form one centred row; for example, width 96 with gap 8 makes a
        // row 304 wide.
        int totalButtonW = buttonW * 3 + buttonGap * 2;
        int buttonX = Math.max(0, (this.width - totalButtonW) / 2);
        this.deckPreviewButton = new MoonSpireTextureButton(
                buttonX,
                buttonY,
                buttonW,
                BUTTON_H,
                Component.translatable("screen.moonspire.character_selection.preview_deck"),
                button -> openDeckModal()
        );
        this.confirmButton = new MoonSpireTextureButton(
                buttonX + buttonW + buttonGap,
                buttonY,
                buttonW,
                BUTTON_H,
                Component.translatable("screen.moonspire.character_selection.confirm"),
                button -> confirmSelection()
        );
        this.cancelButton = new MoonSpireTextureButton(
                buttonX + (buttonW + buttonGap) * 2,
                buttonY,
                buttonW,
                BUTTON_H,
                Component.translatable("screen.moonspire.character_selection.cancel"),
                button -> cancelSelection()
        );
        int iconSize = iconSize();
        // Centres the 24 px tall arrow buttons vertically on the icon row.
        int navY = iconY() + (iconSize - BUTTON_H) / 2;
        int iconX = iconStartX(visibleIconCount());
        int navW = navButtonW();
        int gap = iconGap();
        int visibleCount = visibleIconCount();
        int iconStripW = visibleCount * iconSize + Math.max(0, visibleCount - 1) * gap;
        // The arrows sit one gap outside each end of the icon strip. These positions must match
        // iconStartX and iconGroupWidth, which the scroll hit area uses.
        this.leftButton = new MoonSpireTextureButton(
                iconX - navW - gap,
                navY,
                navW,
                BUTTON_H,
                Component.translatable("screen.moonspire.character_selection.previous"),
                button -> moveSelection(-1)
        );
        this.rightButton = new MoonSpireTextureButton(
                iconX + iconStripW + gap,
                navY,
                navW,
                BUTTON_H,
                Component.translatable("screen.moonspire.character_selection.next"),
                button -> moveSelection(1)
        );
        this.addRenderableWidget(this.deckPreviewButton);
        this.addRenderableWidget(this.confirmButton);
        this.addRenderableWidget(this.cancelButton);
        this.addRenderableWidget(this.leftButton);
        this.addRenderableWidget(this.rightButton);
        // Applies the enabled states straight away; otherwise the new widgets would start active
        // whatever the confirmation state.
        updateButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Everything is pushed forward on the z axis so it draws above whatever renderBackground
        // produced. The finally block pops the pose even if drawing throws.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 1100);
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            // While the deck panel is open it replaces the whole selection view, including the
            // widgets, so only the panel and its close hint are visible.
            if (this.deckModal != null) {
                MoonSpireUiTextures.drawOverlay(graphics, this.width, this.height);
                this.deckModal.render(
                        graphics,
                        this.font,
                        this.width,
                        this.height,
                        mouseX,
                        mouseY,
                        DECK_MODAL_BOTTOM_RESERVE,
                        card -> false,
                        CardRenderHelper.CardValues::original,
                        (g, f, card, x, y, selected, contentKey) -> CardRenderHelper.renderCard(g, f, card, x, y, selected, true, contentKey),
                        true
                );
                renderModalCloseHint(graphics);
            } else {
                renderSelection(graphics, mouseX, mouseY, partialTick);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private void renderSelection(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderCharacterBackground(graphics);
        renderInfo(graphics);
        renderCharacterIcons(graphics, mouseX, mouseY);
        // Widgets are drawn after the icons, and the relic tooltip is drawn last so it covers
        // everything else.
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        renderRelicTooltip(graphics, mouseX, mouseY);
    }

    private void renderCharacterBackground(GuiGraphics graphics) {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        graphics.fill(0, 0, this.width, this.height, 0xFF101217);
        // A cover image is used only when the portrait path ends in .png and the draw call reports
        // success. Any other path, or a failed draw, leaves the flat fallback fill.
        boolean renderedPng = character != null
                && character.portraitPath().toLowerCase(java.util.Locale.ROOT).endsWith(".png")
                && CardRenderHelper.renderCustomTextureCover(graphics, character.portraitPath(), DeveloperPaths.characterImagesDirectory(), 0, 0, this.width, this.height);
        if (!renderedPng) {
            graphics.fill(0, 0, this.width, this.height, 0xFF18212A);
        }
    }

    private void renderInfo(GuiGraphics graphics) {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        int infoW = infoWidth();
        int x = infoX();
        int y = infoY();
        int infoBottom = infoBottomLimit();
        graphics.drawString(this.font, this.title, x, Math.max(12, y - 26), 0xFFFFEAC2, false);
        if (character == null) {
            return;
        }
        // The name may grow to 1.8 times normal size. drawLeftFitted shrinks it when it would
        // overflow the column width.
        drawLeftFitted(graphics, characterName(character), x, y, infoW, 0xFFFFD166, 1.8f);
        // The vertical steps here (25, 18, wrapped height, 10, 15) are repeated in
        // renderRelicTooltip. Both methods must change together, or hover boxes will stop lining
        // up with the drawn relics.
        y += 25;
        renderHealthAndGoldLine(graphics, character, x, y, infoW);
        y += 18;
        // A non-blank description is treated as a translation key that falls back to its own text,
        // so plain sentences and keys both display.
        Component description = character.description().isBlank()
                ? Component.translatable("screen.moonspire.character_selection.no_description")
                : Component.translatableWithFallback(character.description(), character.description());
        y = drawWrapped(graphics, description, x, y, infoW, 0xFFEDE8FF, descriptionLineLimit(y, infoBottom));
        y += 10;
        graphics.drawString(this.font, Component.translatable("screen.moonspire.character_selection.starter_relics"), x, y, 0xFFFFD166, false);
        y += 15;
        renderRelics(graphics, character, x, y, infoW);
    }

    private void renderHealthAndGoldLine(GuiGraphics graphics, OpenCharacterSelectionPayload.CharacterEntry character, int x, int y, int infoW) {
        // Centres the 18 px icon on the text line; for a line height of 9 that is (18 - 9) / 2 =
        // 4, so the icon starts 4 px above the text.
        int iconY = y - Math.max(0, (HEART_SIZE - this.font.lineHeight) / 2);
        graphics.blit(HEART_ICON, x, iconY, HEART_SIZE, HEART_SIZE, 0.0F, 0.0F, 9, 9, 9, 9);
        int health = Math.round(character.maxHealth());
        // The same value is passed twice, so the line shows full health as both current and
        // maximum.
        Component healthText = Component.translatable("screen.moonspire.tower_hp_value", health, health);
        int healthX = x + HEART_SIZE + 6;
        graphics.drawString(this.font, healthText, healthX, y, 0xFFFFD8D0, true);

        int goldGap = 16;
        int goldIconX = healthX + this.font.width(healthText) + goldGap;
        // The gold section is drawn only if its icon and the 6 px spacing end before the right
        // edge of the column. The gold text then gets whatever width remains, at least 1.
        if (goldIconX + HEART_SIZE + 6 < x + infoW) {
            CardRewardScreen.renderGoldIcon(graphics, goldIconX, iconY, HEART_SIZE);
            Component goldText = Component.translatable("screen.moonspire.gold_value", character.initialGold());
            drawLeftFitted(graphics, goldText, goldIconX + HEART_SIZE + 6, y, Math.max(1, x + infoW - (goldIconX + HEART_SIZE + 6)), 0xFFFFE07A, 1.0f);
        }
    }

    private void renderCharacterIcons(GuiGraphics graphics, int mouseX, int mouseY) {
        int visibleCount = visibleIconCount();
        // The strip shows a window of visibleCount characters starting at start; the icon at
        // position i is drawn for characters[start + i].
        int start = visibleIconStart(visibleCount);
        int x = iconStartX(visibleCount);
        int y = iconY();
        int size = iconSize();
        for (int i = 0; i < visibleCount; i++) {
            int index = start + i;
            int iconX = x + i * (size + iconGap());
            OpenCharacterSelectionPayload.CharacterEntry character = this.characters.get(index);
            boolean selected = index == this.selectedIndex;
            boolean hovered = inside(mouseX, mouseY, iconX, y, size, size);
            int border = selected ? 0xFFFFD166 : hovered ? 0xFF9CB5B8 : 0xAA1A252D;
            // The border is a 2 px frame drawn behind the icon. Its colour ranks selected over
            // hovered over plain.
            graphics.fill(iconX - 2, y - 2, iconX + size + 2, y + size + 2, border);
            renderCharacterIcon(graphics, character, iconX, y, size);
            if (selected) {
                // Draws a short bar 5 to 8 px below the icon as a second marker for the selected
                // character.
                graphics.fill(iconX, y + size + 5, iconX + size, y + size + 8, 0xFFFFD166);
            }
        }
    }

    private void renderCharacterIcon(GuiGraphics graphics, OpenCharacterSelectionPayload.CharacterEntry character, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xAA101418);
        // Tries the icon path (an item id or a png), then the portrait png, and draws the
        // placeholder label only when both fail.
        if (!renderIconSource(graphics, character.iconPath(), x, y, size)
                && !renderPngSource(graphics, character.portraitPath(), x, y, size)) {
            graphics.fill(x, y, x + size, y + size, 0xFF283844);
            graphics.drawCenteredString(this.font, Component.translatable("screen.moonspire.character_selection.unknown_icon"), x + size / 2, y + size / 2 - this.font.lineHeight / 2, 0xFFEDE8FF);
        }
    }

    private boolean renderIconSource(GuiGraphics graphics, String source, int x, int y, int size) {
        if (source == null || source.isBlank()) {
            return false;
        }
        ResourceLocation itemId = null;
        try {
            // An unparseable string only means this is not an item id. A string such as hero.png
            // still parses but is then missing from the item registry, so it also reaches the png
            // lookup.
            itemId = ResourceLocation.parse(source.trim());
        } catch (RuntimeException ignored) {
            // Not an item id; fall back to the PNG lookup below.
        }
        if (itemId != null && BuiltInRegistries.ITEM.containsKey(itemId)) {
            renderScaledItemIcon(graphics, new ItemStack(BuiltInRegistries.ITEM.get(itemId)), x, y, size);
            return true;
        }
        return renderPngSource(graphics, source, x, y, size);
    }

    private void renderScaledItemIcon(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        int drawSize = Math.max(1, size);
        // Items draw at a base size of 16, so the scale is size / 16; an icon size of 34 gives
        // 2.125. drawSize equals size except when size is below 1, so the centring offset is
        // normally zero.
        float scale = drawSize / 16.0f;
        float drawX = x + (size - drawSize) / 2.0f;
        float drawY = y + (size - drawSize) / 2.0f;
        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
        // Called after the pose is popped, so it runs once each scaled item has been drawn.
        CardRenderHelper.clearBatchedItemArtDepth(graphics);
    }

    private boolean renderPngSource(GuiGraphics graphics, String source, int x, int y, int size) {
        return source != null
                && source.toLowerCase(java.util.Locale.ROOT).endsWith(".png")
                && CardRenderHelper.renderCustomTextureCover(graphics, source, DeveloperPaths.characterImagesDirectory(), x, y, size, size);
    }

    private void preloadAllCharacterImages() {
        for (OpenCharacterSelectionPayload.CharacterEntry character : this.characters) {
            preloadCharacterImages(character);
        }
    }

    /**
     * Accepts image bytes by file name but preloads them only if the name matches the selected
     * character's portrait or icon file. Assets for other characters are dropped here, as are
     * empty names and empty byte arrays.
     */
    void preloadCharacterAssetNow(String fileName, byte[] bytes) {
        if (fileName == null || fileName.isBlank() || bytes == null || bytes.length == 0) {
            return;
        }
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        if (character != null
                && (matchesPngFile(character.portraitPath(), fileName)
                || matchesPngFile(character.iconPath(), fileName))) {
            CardRenderHelper.preloadCustomTextureNow(fileName, DeveloperPaths.characterImagesDirectory(), bytes);
        }
    }

    private void preloadSelectedCharacterImagesNow() {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        if (character == null) {
            return;
        }
        // Uses the Now variant of the preload, while the nearby and all-character passes use the
        // plain variant.
        preloadPngSourceNow(character.portraitPath());
        preloadPngSourceNow(character.iconPath());
    }

    private void preloadNearbyCharacterImages() {
        if (this.characters.isEmpty()) {
            return;
        }
        // Preloads the selected character and one neighbour on each side, wrapping at the ends.
        // With one character the same entry is requested three times, and with two the neighbour
        // is requested twice.
        for (int delta = -1; delta <= 1; delta++) {
            int index = Math.floorMod(this.selectedIndex + delta, this.characters.size());
            preloadCharacterImages(this.characters.get(index));
        }
    }

    private void preloadCharacterImages(OpenCharacterSelectionPayload.CharacterEntry character) {
        if (character == null) {
            return;
        }
        preloadPngSource(character.portraitPath());
        preloadPngSource(character.iconPath());
    }

    private void preloadPngSource(String source) {
        if (source == null || !source.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) {
            return;
        }
        CardRenderHelper.preloadCustomTexture(source, DeveloperPaths.characterImagesDirectory());
    }

    private void preloadPngSourceNow(String source) {
        if (source == null || !source.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) {
            return;
        }
        CardRenderHelper.preloadCustomTextureNow(source, DeveloperPaths.characterImagesDirectory());
    }

    /**
     * Compares only the last path segment, exactly and case-sensitively, after turning backslashes
     * into slashes; "art\\hero.png" matches "hero.png". Despite the name, the extension is not
     * checked.
     */
    private static boolean matchesPngFile(String source, String fileName) {
        if (source == null || fileName == null || fileName.isBlank()) {
            return false;
        }
        String normalized = source.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String sourceFileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return sourceFileName.equals(fileName);
    }

    /**
     * Relics are laid out left to right in steps of 24 + 7 px and stop before one would overflow.
     * A width of 176 fits five, since the sixth would end at 155 + 24 = 179.
     */
    private void renderRelics(GuiGraphics graphics, OpenCharacterSelectionPayload.CharacterEntry character, int x, int y, int maxW) {
        if (character.starterRelicIds().isEmpty()) {
            graphics.drawString(this.font, Component.translatable("screen.moonspire.character_selection.empty_relics"), x, y + 6, 0xFFB5BEC0, false);
            return;
        }
        int offset = 0;
        for (String relicId : character.starterRelicIds()) {
            if (offset + RELIC_SIZE > maxW) {
                break;
            }
            RelicDefinition relic = MoonSpireRelics.definitionOrFallback(relicId);
            RelicRenderHelper.renderIcon(graphics, relic, x + offset, y, RELIC_SIZE);
            offset += RELIC_SIZE + 7;
        }
    }

    private void renderRelicTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        if (character == null || character.starterRelicIds().isEmpty()) {
            return;
        }
        int infoW = infoWidth();
        int x = infoX();
        // Rebuilds the y position of the relic row from the same offsets and line limit that
        // renderInfo used.
        int y = infoY() + 25 + 18;
        int infoBottom = infoBottomLimit();
        Component description = character.description().isBlank()
                ? Component.translatable("screen.moonspire.character_selection.no_description")
                : Component.translatableWithFallback(character.description(), character.description());
        y += wrappedHeight(description, infoW, descriptionLineLimit(y, infoBottom)) + 10 + 15;
        int offset = 0;
        for (String relicId : character.starterRelicIds()) {
            if (offset + RELIC_SIZE > infoW) {
                break;
            }
            // Only the first relic under the cursor gets a tooltip. The loop uses the same break
            // rule as renderRelics, so hidden relics cannot be hovered.
            if (inside(mouseX, mouseY, x + offset, y, RELIC_SIZE, RELIC_SIZE)) {
                RelicRenderHelper.renderTooltip(graphics, this.font, MoonSpireRelics.definitionOrFallback(relicId), this.width, this.height, mouseX, mouseY, 6);
                return;
            }
            offset += RELIC_SIZE + 7;
        }
    }

    private void renderModalCloseHint(GuiGraphics graphics) {
        graphics.pose().pushPose();
        // Pushed further forward than the frame's own translation, so the hint draws over the card
        // panel.
        graphics.pose().translate(0, 0, 1500);
        graphics.drawCenteredString(
                this.font,
                Component.translatable("screen.moonspire.character_selection.deck_close_hint"),
                this.width / 2,
                this.height - 18,
                0xFFEDE8FF
        );
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.deckModal != null) {
            // The panel gets the click first. A right click, or a left click within 28 px of the
            // bottom where the hint sits, closes it.
            if (this.deckModal.mouseClicked(this.width, this.height, DECK_MODAL_BOTTOM_RESERVE, mouseX, mouseY, button)) {
                return true;
            }
            if (button == 1 || (button == 0 && mouseY > this.height - 28)) {
                closeDeckModal();
                return true;
            }
            // Every other click is consumed so the hidden widgets underneath cannot be pressed
            // through the panel.
            return true;
        }
        // Clicking an icon changes the selection only before the local player confirms; after that
        // the click falls through to the widgets.
        if (button == 0 && !isLocalConfirmed()) {
            int index = characterIndexAt(mouseX, mouseY);
            if (index >= 0) {
                selectIndex(index);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.deckModal != null && this.deckModal.mouseDragged(this.width, this.height, DECK_MODAL_BOTTOM_RESERVE, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.deckModal != null && this.deckModal.mouseReleased(button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.deckModal != null) {
            // The panel scrolls first; the screen's default handling runs only when the panel does
            // not use the scroll.
            return this.deckModal.scroll(this.width, this.height, DECK_MODAL_BOTTOM_RESERVE, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // The scroll area covers the icons plus both arrow buttons, 8 px above the row and 10 px
        // below it. Scrolling up moves to the previous character.
        if (scrollY != 0 && !isLocalConfirmed() && inside(mouseX, mouseY, iconGroupX(), iconY() - 8, iconGroupWidth(), iconSize() + 18)) {
            moveSelection(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.deckModal != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            closeDeckModal();
            return true;
        }
        // Escape is always consumed, even with no panel open, and together with shouldCloseOnEsc
        // this keeps the screen open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT && !isLocalConfirmed()) {
            moveSelection(-1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT && !isLocalConfirmed()) {
            moveSelection(1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void confirmSelection() {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        // Ignores repeat confirms, so at most one SelectTowerCharacterPayload is sent per round.
        if (character == null || isLocalConfirmed()) {
            return;
        }
        PacketDistributor.sendToServer(new SelectTowerCharacterPayload(this.sessionId, character.id()));
        // Records the pick and the confirmation locally right after sending, so the confirm button
        // shows progress before the server's update arrives.
        this.selectedByPlayer.put(localPlayerId(), character.id());
        this.confirmedPlayers.add(localPlayerId());
        updateButtons();
    }

    /**
     * Only notifies the server. This method neither closes the screen nor changes any local state.
     */
    private void cancelSelection() {
        PacketDistributor.sendToServer(new CancelTowerCharacterSelectionPayload(this.sessionId));
    }

    private void openDeckModal() {
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        if (character == null) {
            return;
        }
        this.deckModalKey = character.id() + ":" + character.starterCards().size();
        List<CardInstance> cards = character.starterCards();
        // Opening the panel is all it takes to switch render and input over to the deck view,
        // because every handler checks deckModal for null.
        this.deckModal = new CardGridPanel(cards, Component.translatable("screen.moonspire.character_selection.deck_title", characterName(character)), this.deckModalKey);
    }

    private void closeDeckModal() {
        this.deckModal = null;
        this.deckModalKey = null;
    }

    private void moveSelection(int delta) {
        if (this.characters.isEmpty() || isLocalConfirmed()) {
            return;
        }
        // floorMod wraps in both directions; with four characters, moving -1 from index 0 gives 3.
        selectIndex(Math.floorMod(this.selectedIndex + delta, this.characters.size()));
    }

    /**
     * Clamps the index, warms images around the new position and records the pick in the local map
     * only. No packet is sent here; the server hears of a choice only through confirmSelection.
     */
    private void selectIndex(int index) {
        this.selectedIndex = Math.max(0, Math.min(this.characters.size() - 1, index));
        preloadSelectedCharacterImagesNow();
        preloadNearbyCharacterImages();
        OpenCharacterSelectionPayload.CharacterEntry character = selectedCharacter();
        if (character != null) {
            this.selectedByPlayer.put(localPlayerId(), character.id());
        }
        updateButtons();
    }

    /**
     * Mirrors the icon geometry of renderCharacterIcons and returns the global character index
     * under the cursor, or -1 when there is none.
     */
    private int characterIndexAt(double mouseX, double mouseY) {
        int visibleCount = visibleIconCount();
        int start = visibleIconStart(visibleCount);
        int x = iconStartX(visibleCount);
        int y = iconY();
        int size = iconSize();
        for (int i = 0; i < visibleCount; i++) {
            if (inside(mouseX, mouseY, x + i * (size + iconGap()), y, size, size)) {
                return start + i;
            }
        }
        return -1;
    }

    /**
     * Every widget is null-checked because update payloads can arrive before init has built the
     * buttons.
     */
    private void updateButtons() {
        boolean confirmed = isLocalConfirmed();
        if (this.confirmButton != null) {
            this.confirmButton.active = !confirmed && selectedCharacter() != null;
            // After confirmation the confirm button is disabled and its label turns into the count
            // of confirmed players.
            this.confirmButton.setMessage(confirmed ? confirmationProgressText() : Component.translatable("screen.moonspire.character_selection.confirm"));
        }
        if (this.deckPreviewButton != null) {
            this.deckPreviewButton.active = selectedCharacter() != null && !selectedCharacter().starterCards().isEmpty();
        }
        if (this.cancelButton != null) {
            this.cancelButton.active = true;
        }
        if (this.leftButton != null) {
            // The arrows are disabled when there is nothing to cycle to, or when the choice is
            // locked.
            this.leftButton.active = !confirmed && this.characters.size() > 1;
        }
        if (this.rightButton != null) {
            this.rightButton.active = !confirmed && this.characters.size() > 1;
        }
    }

    private OpenCharacterSelectionPayload.CharacterEntry selectedCharacter() {
        if (this.characters.isEmpty()) {
            return null;
        }
        // Reading the selection also clamps selectedIndex in place, so later direct uses of the
        // field stay in range.
        this.selectedIndex = Math.max(0, Math.min(this.characters.size() - 1, this.selectedIndex));
        return this.characters.get(this.selectedIndex);
    }

    private int indexOfCharacter(String id) {
        for (int i = 0; i < this.characters.size(); i++) {
            if (this.characters.get(i).id().equals(id)) {
                return i;
            }
        }
        return 0;
    }

    private String localSelectedCharacterId() {
        // Falls back to the first character's id when the local player has no recorded pick.
        return this.selectedByPlayer.getOrDefault(localPlayerId(), this.characters.isEmpty() ? "" : this.characters.getFirst().id());
    }

    private UUID localPlayerId() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? new UUID(0L, 0L) : minecraft.player.getUUID();
    }

    private boolean isLocalConfirmed() {
        return this.confirmedPlayers.contains(localPlayerId());
    }

    /**
     * Counts only confirmations from players listed in this round, so stray ids in
     * confirmedPlayers do not raise the count.
     */
    private Component confirmationProgressText() {
        int confirmed = 0;
        for (OpenCharacterSelectionPayload.PlayerEntry player : this.players) {
            if (this.confirmedPlayers.contains(player.playerId())) {
                confirmed++;
            }
        }
        return Component.translatable("screen.moonspire.character_selection.confirmation_progress", confirmed, this.players.size());
    }

    private Component characterName(OpenCharacterSelectionPayload.CharacterEntry character) {
        if (character == null) {
            return Component.empty();
        }
        // A non-blank display name is used as a translation key with itself as the fallback;
        // otherwise the name key is translated.
        if (!character.displayName().isBlank()) {
            return Component.translatableWithFallback(character.displayName(), character.displayName());
        }
        return Component.translatable(character.nameKey());
    }

    private int buttonY() {
        // The bottom buttons sit 14 px above the bottom edge but never above y 42 on very short
        // screens.
        return Math.max(42, this.height - BUTTON_H - 14);
    }

    private int iconY() {
        // The icon row sits 18 px above the buttons, leaving room for the selection bar under the
        // icons.
        return Math.max(8, buttonY() - iconSize() - 18);
    }

    private int visibleIconCount() {
        if (this.characters.isEmpty()) {
            return 0;
        }
        int gap = iconGap();
        int size = iconSize();
        // Limits how many icons fit between the two arrow buttons. At width 320 the size is 34,
        // the gap 10 and the arrow width 38, so (304 - 96 + 10) / 44 = 4 icons.
        int maxByWidth = Math.max(1, (this.width - 16 - (navButtonW() + gap) * 2 + gap) / (size + gap));
        return Math.min(this.characters.size(), Math.min(5, maxByWidth));
    }

    private int visibleIconStart(int visibleCount) {
        if (visibleCount >= this.characters.size()) {
            return 0;
        }
        int half = visibleCount / 2;
        // Centres the window on the selection but keeps it inside the list. With 8 characters, 5
        // visible and index 6 selected, 6 - 2 = 4 is capped at 3, showing indexes 3 to 7.
        return Math.max(0, Math.min(this.characters.size() - visibleCount, this.selectedIndex - half));
    }

    private int iconStartX(int visibleCount) {
        int gap = iconGap();
        int size = iconSize();
        int stripW = visibleCount * size + Math.max(0, visibleCount - 1) * gap;
        int totalW = stripW + (navButtonW() + gap) * 2;
        // Centres the whole group of both arrows and the strip, then returns the x where the first
        // icon starts.
        int groupX = Math.max(0, (this.width - totalW) / 2);
        return groupX + navButtonW() + gap;
    }

    private int iconGroupWidth() {
        int visibleCount = visibleIconCount();
        int gap = iconGap();
        int size = iconSize();
        int stripW = visibleCount * size + Math.max(0, visibleCount - 1) * gap;
        return stripW + (navButtonW() + gap) * 2;
    }

    private int iconGroupX() {
        return iconStartX(visibleIconCount()) - navButtonW() - iconGap();
    }

    private int iconGap() {
        int available = Math.max(1, this.width - 16);
        // The gap shrinks on narrow screens but stays between 2 and 10 px.
        return Math.min(ICON_GAP, Math.max(2, (available - iconSize() - 16) / 6));
    }

    private int navButtonW() {
        int available = Math.max(1, this.width - 16);
        int gap = iconGap();
        // The arrow width shrinks on narrow screens, never below 6 or above 38 px.
        return Math.min(NAV_W, Math.max(6, (available - iconSize() - gap * 2) / 2));
    }

    private int iconSize() {
        int available = Math.max(1, this.width - 16);
        // The icon size is one fifth of the usable width, kept between 16 and 34 px.
        return Math.min(ICON_SIZE, Math.max(16, available / 5));
    }

    private int bottomButtonW() {
        int available = Math.max(1, this.width - 16);
        // This gap is used only to size the buttons. bottomButtonGap recomputes the spacing from
        // what is left; at width 320 the buttons get (304 - 14) / 3 = 96 and the gap becomes (304
        // - 288) / 2 = 8.
        int gap = Math.min(BUTTON_GAP, Math.max(4, available / 40));
        return Math.max(1, Math.min(BUTTON_W, (available - gap * 2) / 3));
    }

    private int bottomButtonGap(int buttonWidth) {
        int available = Math.max(1, this.width - 16);
        int remaining = Math.max(0, available - buttonWidth * 3);
        return Math.min(BUTTON_GAP, remaining / 2);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Both edges are inclusive, so a point on the far edge still counts as inside.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private int infoWidth() {
        // The column is never narrower than 176 px, even when the screen is narrower than that.
        return Math.max(INFO_MIN_W, Math.min(INFO_MAX_W, this.width - 32));
    }

    private int infoX() {
        return Math.max(18, Math.min(68, this.width / 18));
    }

    private int infoY() {
        // Starts near one sixth of the height but moves up so 116 px remain above infoBottomLimit,
        // and never goes above y 20.
        return Math.max(20, Math.min(Math.max(32, this.height / 6), infoBottomLimit() - 116));
    }

    /**
     * Lowest y the info panel may reach, kept above the character icon row.
     */
    private int infoBottomLimit() {
        return Math.max(58, iconY() - 10);
    }

    private int descriptionLineLimit(int descriptionY, int infoBottom) {
        int lineH = this.font.lineHeight + 2;
        // Reserves room below the description for the relic header and icon row, then allows
        // between 1 and 4 lines. With a line height of 9, a bottom of 200 and a start of 80, (200
        // - 80 - 70) / 11 = 4 lines.
        int relicReserve = 59 + lineH;
        int available = Math.max(lineH, infoBottom - descriptionY - relicReserve);
        return Math.max(1, Math.min(4, available / lineH));
    }

    private void drawLeftFitted(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color, float maxScale) {
        String value = text.getString();
        int rawWidth = this.font.width(value);
        // Text that fits at maxScale is drawn at maxScale. Wider text shrinks to fit, but not below
        // 0.65: 250 px into 200 gives 0.8.
        float scale = Math.min(maxScale, Math.max(0.65f, (float) maxWidth / Math.max(1, rawWidth)));
        graphics.pose().pushPose();
        // Translating before scaling keeps the text anchored at (x, y) whatever the scale.
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(this.font, value, 0, 0, color, false);
        graphics.pose().popPose();
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color, int maxLines) {
        List<net.minecraft.util.FormattedCharSequence> lines = this.font.split(text, maxWidth);
        int shown = Math.min(maxLines, lines.size());
        for (int i = 0; i < shown; i++) {
            graphics.drawString(this.font, lines.get(i), x, y + i * (this.font.lineHeight + 2), color, false);
        }
        // Returns the y below the text, advancing at least one line even when the text wraps to
        // nothing. wrappedHeight matches this for any line limit of 1 or more.
        return y + Math.max(1, shown) * (this.font.lineHeight + 2);
    }

    private int wrappedHeight(Component text, int maxWidth, int maxLines) {
        // Must give the same height as drawWrapped for the same text, width and limit, or relic
        // tooltips will be offset from the icons.
        int lines = Math.max(1, Math.min(maxLines, this.font.split(text, maxWidth).size()));
        return lines * (this.font.lineHeight + 2);
    }
}
