package com.talrilia.moonspire.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.talrilia.moonspire.card.CardEffectKind;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardTarget;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.developer.DeveloperPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws cards (frame, cost, name, art and text) at 128x158 in the caller's pose, with keyword tips,
 * and keeps the PNG files the developer data names (card art, material icons, character images) as
 * textures: read from disk off the render thread and registered on the next client tick.
 */
public final class CardRenderHelper {
    public static final int CARD_WIDTH = 128;
    public static final int CARD_HEIGHT = 158;

    private static final ResourceLocation CARD_FACE = ResourceLocation.fromNamespaceAndPath("moonspire", "textures/gui/card/card_face.png");
    private static final int ART_X = 10;
    private static final int ART_Y = 26;
    private static final int ART_W = 108;
    private static final int ART_H = 62;
    private static final int TEXT_X = 10;
    private static final int TEXT_Y = 94;
    private static final int TEXT_W = 108;
    private static final int TEXT_BOTTOM = 152;
    /** An item icon is 16 px; item art fills the art box at three times that. */
    private static final float ITEM_ART_SCALE = 3.0F;
    /** Item models draw at depth; each card of a frame is lifted this much so it covers the earlier cards' art. */
    private static final float CARD_DEPTH_STEP = 24.0F;
    private static final int DEPTH_BUFFER_BIT = 0x100;
    private static final int TIP_WIDTH = 124;
    private static final int TIP_GAP = 6;
    /** Layouts are kept for this many content keys, the most recently used ones. */
    private static final int LAYOUT_CACHE_KEYS = 32;
    private static final Set<CardEffectKind> KEYWORDS = EnumSet.of(CardEffectKind.EXHAUST,
            CardEffectKind.RETAIN, CardEffectKind.RETAIN_REDUCE_COST, CardEffectKind.REMOTE, CardEffectKind.ARROW,
            CardEffectKind.CONSUME_ARROW, CardEffectKind.GLOWING);

    private static final Map<Object, Map<UUID, CardLayout>> LAYOUTS = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Map<UUID, CardLayout>> eldest) {
            return size() > LAYOUT_CACHE_KEYS;
        }
    };
    private static final Map<Path, FileTexture> FILE_TEXTURES = new HashMap<>();
    private static final Map<Path, CompletableFuture<byte[]>> PENDING_FILES = new LinkedHashMap<>();
    /** Files that were missing or no PNG; asked again only when their bytes arrive. */
    private static final Set<Path> FAILED_FILES = new HashSet<>();

    private static int openFrames;
    private static int cardsInFrame;
    private static GuiGraphics frameGraphics;

    private CardRenderHelper() {
    }

    /**
     * Opens the frame scope that screens wrap their card drawing in: inside it, each card is lifted
     * above the previous one and the item-art depth is cleared once, when the outermost scope closes,
     * instead of after every card.
     */
    public static CardRenderContext openFrameContext() {
        openFrames++;
        return new CardRenderContext();
    }

    public static void renderCard(GuiGraphics graphics, Font font, CardInstance card, int x, int y, boolean selected, boolean detailed, Object contentKey) {
        if (card == null) {
            return;
        }
        CardLayout layout = layout(font, card, contentKey);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, openFrames > 0 ? cardsInFrame++ * CARD_DEPTH_STEP : 0.0F);
        graphics.blit(CARD_FACE, x, y, CARD_WIDTH, CARD_HEIGHT, 0.0F, 0.0F, CARD_WIDTH, CARD_HEIGHT, CARD_WIDTH, CARD_HEIGHT);
        if (selected) {
            drawBorder(graphics, x, y, CARD_WIDTH, CARD_HEIGHT, 0xFFFFD166);
        }
        graphics.fill(x + 4, y + 4, x + 22, y + 22, 0xFF2B3A67);
        graphics.drawCenteredString(font, Integer.toString(card.cost()), x + 13, y + 9, 0xFFFFFFFF);
        String name = font.plainSubstrByWidth(layout.name().getString(), CARD_WIDTH - 52);
        graphics.drawCenteredString(font, name, x + CARD_WIDTH / 2, y + 9, 0xFFFFF2D8);
        renderArt(graphics, card, x + ART_X, y + ART_Y);
        if (detailed) {
            int lineY = y + TEXT_Y;
            for (FormattedCharSequence line : layout.lines()) {
                // Lines that would run past the frame's bottom are left out rather than overlap it.
                if (lineY + font.lineHeight > y + TEXT_BOTTOM) {
                    break;
                }
                graphics.drawString(font, line, x + TEXT_X, lineY, 0xFF2A1D14, false);
                lineY += font.lineHeight + 1;
            }
        }
        graphics.pose().popPose();
        if (openFrames == 0) {
            clearBatchedItemArtDepth(graphics);
        } else {
            frameGraphics = graphics;
        }
    }

    /** Draws the detailed card under the transform the caller has set up (a slot's scale, a preview's growth). */
    public static void renderTransformedCard(GuiGraphics graphics, Font font, CardInstance card, int x, int y, boolean selected, String contentKey) {
        renderCard(graphics, font, card, x, y, selected, true, contentKey);
    }

    private static void renderArt(GuiGraphics graphics, CardInstance card, int x, int y) {
        if (card.artPath().toLowerCase(Locale.ROOT).endsWith(".png")
                && renderCustomTexture(graphics, card.artPath(), DeveloperPaths.cardArtDirectory(), x, y, ART_W, ART_H)) {
            return;
        }
        ItemStack stack = itemStack(card.artItemId());
        if (stack.isEmpty()) {
            return;
        }
        float scale = ITEM_ART_SCALE * card.artScale();
        float size = 16.0F * scale;
        graphics.pose().pushPose();
        graphics.pose().translate(x + (ART_W - size) / 2.0F + card.artOffsetX(), y + (ART_H - size) / 2.0F + card.artOffsetY(), 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.renderFakeItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    private static ItemStack itemStack(String itemId) {
        ResourceLocation id = itemId == null || itemId.isBlank() ? null : ResourceLocation.tryParse(itemId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? new ItemStack(BuiltInRegistries.ITEM.get(id)) : ItemStack.EMPTY;
    }

    /**
     * Submits the item art drawn so far and clears the depth it left, so flat UI drawn afterwards is
     * not hidden behind it.
     */
    public static void clearBatchedItemArtDepth(GuiGraphics graphics) {
        graphics.flush();
        RenderSystem.clear(DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

    /**
     * Tips for the card's keywords and enchantments, stacked to the right of the given box, or to its
     * left when the right side has no room.
     */
    public static void renderKeywordTipsBeside(GuiGraphics graphics, Font font, CardInstance card, int x, int y, int width, int height,
            int screenWidth, int screenHeight) {
        if (card == null) {
            return;
        }
        List<Tip> tips = tips(card);
        if (tips.isEmpty()) {
            return;
        }
        int tipX = x + width + TIP_GAP + TIP_WIDTH <= screenWidth ? x + width + TIP_GAP : Math.max(0, x - TIP_GAP - TIP_WIDTH);
        int tipY = y;
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        for (Tip tip : tips) {
            List<FormattedCharSequence> lines = font.split(tip.description(), TIP_WIDTH - 12);
            int tipHeight = 10 + (lines.size() + 1) * (font.lineHeight + 1);
            // Tips that would leave the screen's bottom are dropped, the first ones kept.
            if (tipY + tipHeight > screenHeight) {
                break;
            }
            MoonSpireUiTextures.drawTooltip(graphics, tipX, tipY, TIP_WIDTH, tipHeight);
            graphics.drawString(font, tip.name(), tipX + 6, tipY + 5, 0xFFFFD166, false);
            int lineY = tipY + 5 + font.lineHeight + 1;
            for (FormattedCharSequence line : lines) {
                graphics.drawString(font, line, tipX + 6, lineY, 0xFFF2E6D2, false);
                lineY += font.lineHeight + 1;
            }
            tipY += tipHeight + 4;
        }
        graphics.pose().popPose();
    }

    private static List<Tip> tips(CardInstance card) {
        List<Tip> tips = new ArrayList<>();
        Set<CardEffectKind> shown = EnumSet.noneOf(CardEffectKind.class);
        for (CardInstance.Effect effect : card.effects()) {
            if (KEYWORDS.contains(effect.kind()) && shown.add(effect.kind())) {
                String key = "card.moonspire.keyword." + effect.kind().name().toLowerCase(Locale.ROOT);
                tips.add(new Tip(Component.translatable(key), Component.translatable(key + ".description")));
            }
        }
        for (CardEnchantment enchantment : CardEnchantment.sortedKeys(card.enchantments())) {
            tips.add(new Tip(enchantment.nameComponent(), enchantment.descriptionComponent(card.enchantmentLevel(enchantment))));
        }
        return tips;
    }

    /**
     * Outlined text whose bottom-right corner sits at (x, y), such as a key name on the corner of an
     * icon.
     */
    public static void drawOutlinedScreenText(GuiGraphics graphics, Font font, Component text, int x, int y, float scale, int color, int outline) {
        drawOutlined(graphics, font, text, x - font.width(text) * scale, y - font.lineHeight * scale, scale, color, outline);
    }

    /** Outlined text centred on (x, y) in the caller's pose, such as a label on a slot. */
    public static void drawOutlinedLocalText(GuiGraphics graphics, Font font, Component text, int x, int y, float scale, int color, int outline) {
        drawOutlined(graphics, font, text, x - font.width(text) * scale / 2.0F, y - font.lineHeight * scale / 2.0F, scale, color, outline);
    }

    private static void drawOutlined(GuiGraphics graphics, Font font, Component text, float left, float top, float scale, int color, int outline) {
        graphics.pose().pushPose();
        graphics.pose().translate(left, top, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -1, 0, outline, false);
        graphics.drawString(font, text, 1, 0, outline, false);
        graphics.drawString(font, text, 0, -1, outline, false);
        graphics.drawString(font, text, 0, 1, outline, false);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * A key that changes whenever anything drawn on the card changes, for caches of one card's
     * render.
     */
    public static String warmupContentKey(CardInstance card) {
        if (card == null) {
            return "card:none";
        }
        int content = Objects.hash(card.cardId(), card.displayName(), card.nameKey(), card.description(), card.cost(), card.effects(),
                card.artPath(), card.artItemId(), card.artOffsetX(), card.artOffsetY(), card.artScale(), card.faceId(), card.enchantments());
        return "card:" + card.id() + ":" + Integer.toHexString(content);
    }

    /** Starts loading the card's art file, if it has one. */
    public static void preloadCard(CardInstance card) {
        if (card != null && card.artPath().toLowerCase(Locale.ROOT).endsWith(".png")) {
            preloadCustomTexture(card.artPath(), DeveloperPaths.cardArtDirectory());
        }
    }

    public static void preloadCards(List<CardInstance> cards) {
        if (cards != null) {
            cards.forEach(CardRenderHelper::preloadCard);
        }
    }

    /** Loads the art and lays out the card's text under the content key, so its first frame has nothing left to do. */
    public static void preloadDetailedCard(Font font, CardInstance card, String contentKey) {
        if (card == null) {
            return;
        }
        preloadCard(card);
        layout(font, card, contentKey);
    }

    private static CardLayout layout(Font font, CardInstance card, Object contentKey) {
        Object key = contentKey == null ? warmupContentKey(card) : contentKey;
        return LAYOUTS.computeIfAbsent(key, ignored -> new HashMap<>())
                .computeIfAbsent(card.id(), ignored -> new CardLayout(name(card), textLines(font, card)));
    }

    /** The card's shown name; the battle, reward and forge screens name cards with it too. */
    static Component name(CardInstance card) {
        if (!card.nameKey().isBlank()) {
            return Component.translatableWithFallback(card.nameKey(), card.displayName().isBlank() ? card.nameKey() : card.displayName());
        }
        return Component.literal(card.displayName().isBlank() ? card.cardId() : card.displayName());
    }

    /** The card's own description when it has one, else a line per effect; then a line per enchantment. */
    private static List<FormattedCharSequence> textLines(Font font, CardInstance card) {
        List<Component> parts = new ArrayList<>();
        if (!card.description().isBlank()) {
            parts.add(Component.translatableWithFallback(card.description(), card.description()));
        } else {
            parts.addAll(effectLines(card));
        }
        for (CardEnchantment enchantment : CardEnchantment.sortedKeys(card.enchantments())) {
            parts.add(enchantment.cardLineComponent(card.enchantmentLevel(enchantment)));
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component part : parts) {
            lines.addAll(font.split(part, TEXT_W));
        }
        return List.copyOf(lines);
    }

    /** Damage and block show their totals; every other effect shows its own amount. */
    private static List<Component> effectLines(CardInstance card) {
        CardValues values = CardValues.original(card);
        List<Component> lines = new ArrayList<>();
        boolean damageShown = false;
        boolean blockShown = false;
        for (CardInstance.Effect effect : card.effects()) {
            String kind = effect.kind().name().toLowerCase(Locale.ROOT);
            switch (effect.kind()) {
                case DAMAGE -> {
                    if (!damageShown) {
                        damageShown = true;
                        String key = effect.target() == CardTarget.ALL_ENEMIES ? "card.moonspire.effect.damage_all" : "card.moonspire.effect.damage";
                        lines.add(Component.translatable(key, values.damage()));
                    }
                }
                case BLOCK -> {
                    if (!blockShown) {
                        blockShown = true;
                        lines.add(Component.translatable("card.moonspire.effect.block", values.block()));
                    }
                }
                case EXHAUST, RETAIN, REMOTE -> lines.add(Component.translatable("card.moonspire.keyword." + kind));
                default -> lines.add(Component.translatable("card.moonspire.effect." + kind, effect.amount()));
            }
        }
        return lines;
    }

    private static void drawBorder(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x - 2, y - 2, x + width + 2, y, color);
        graphics.fill(x - 2, y + height, x + width + 2, y + height + 2, color);
        graphics.fill(x - 2, y, x, y + height, color);
        graphics.fill(x + width, y, x + width + 2, y + height, color);
    }

    /**
     * Draws the file (its last path segment, under the directory) stretched over the box. False when
     * it is not loaded yet; its loading then starts.
     */
    public static boolean renderCustomTexture(GuiGraphics graphics, String file, Path directory, int x, int y, int width, int height) {
        FileTexture texture = loadedTexture(file, directory);
        if (texture == null) {
            preloadCustomTexture(file, directory);
            return false;
        }
        graphics.blit(texture.location(), x, y, width, height, 0.0F, 0.0F, texture.width(), texture.height(), texture.width(), texture.height());
        return true;
    }

    /**
     * Like renderCustomTexture, but keeps the image's proportions and fills the box, cutting off the
     * sides (or top and bottom) that do not fit. A 200x100 image in a 50x50 box shows its middle
     * 100x100.
     */
    public static boolean renderCustomTextureCover(GuiGraphics graphics, String file, Path directory, int x, int y, int width, int height) {
        FileTexture texture = loadedTexture(file, directory);
        if (texture == null) {
            preloadCustomTexture(file, directory);
            return false;
        }
        float scale = Math.max((float) width / texture.width(), (float) height / texture.height());
        int regionWidth = Math.max(1, Math.round(width / scale));
        int regionHeight = Math.max(1, Math.round(height / scale));
        float u = (texture.width() - regionWidth) / 2.0F;
        float v = (texture.height() - regionHeight) / 2.0F;
        graphics.blit(texture.location(), x, y, width, height, u, v, regionWidth, regionHeight, texture.width(), texture.height());
        return true;
    }

    /** Starts reading the file off the render thread; the next pumpPendingFileTextures registers it. */
    public static void preloadCustomTexture(String file, Path directory) {
        Path path = filePath(file, directory);
        if (path == null || FILE_TEXTURES.containsKey(path) || PENDING_FILES.containsKey(path) || FAILED_FILES.contains(path)) {
            return;
        }
        PENDING_FILES.put(path, CompletableFuture.supplyAsync(() -> {
            try {
                return Files.readAllBytes(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }

    /** Reads and registers the file at once, for an image the very next frame must show. */
    public static void preloadCustomTextureNow(String file, Path directory) {
        Path path = filePath(file, directory);
        if (path == null || FILE_TEXTURES.containsKey(path)) {
            return;
        }
        PENDING_FILES.remove(path);
        try {
            register(path, Files.readAllBytes(path));
        } catch (IOException e) {
            FAILED_FILES.add(path);
        }
    }

    /** Registers bytes that just arrived for the file, replacing what was loaded for it before. */
    public static void preloadCustomTextureNow(String file, Path directory, byte[] bytes) {
        Path path = filePath(file, directory);
        if (path == null || bytes == null) {
            return;
        }
        PENDING_FILES.remove(path);
        FAILED_FILES.remove(path);
        register(path, bytes);
    }

    /** Registers the files whose reading has finished; run each client tick. */
    public static void pumpPendingFileTextures() {
        Iterator<Map.Entry<Path, CompletableFuture<byte[]>>> pending = PENDING_FILES.entrySet().iterator();
        while (pending.hasNext()) {
            Map.Entry<Path, CompletableFuture<byte[]>> entry = pending.next();
            if (!entry.getValue().isDone()) {
                continue;
            }
            pending.remove();
            try {
                register(entry.getKey(), entry.getValue().join());
            } catch (RuntimeException e) {
                FAILED_FILES.add(entry.getKey());
            }
        }
    }

    private static void register(Path path, byte[] bytes) {
        NativeImage image;
        try {
            image = NativeImage.read(bytes);
        } catch (IOException e) {
            FAILED_FILES.add(path);
            return;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("moonspire", "dynamic/"
                + path.getParent().getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_") + "/"
                + path.getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_")
                // The hash keeps "Art.png" and "art.png" apart after lower-casing.
                + "_" + Integer.toHexString(path.hashCode()));
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        FILE_TEXTURES.put(path, new FileTexture(location, image.getWidth(), image.getHeight()));
    }

    private static FileTexture loadedTexture(String file, Path directory) {
        Path path = filePath(file, directory);
        return path == null ? null : FILE_TEXTURES.get(path);
    }

    /** The file's last path segment (either slash) under the directory, so a name cannot climb out of it. */
    private static Path filePath(String file, Path directory) {
        if (file == null || directory == null) {
            return null;
        }
        String normalized = file.trim().replace('\\', '/');
        String name = normalized.substring(normalized.lastIndexOf('/') + 1);
        if (name.isBlank() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return directory.resolve(name);
    }

    /** The frame scope of openFrameContext. */
    public static final class CardRenderContext implements AutoCloseable {
        private CardRenderContext() {
        }

        @Override
        public void close() {
            openFrames--;
            if (openFrames == 0) {
                if (frameGraphics != null) {
                    clearBatchedItemArtDepth(frameGraphics);
                }
                frameGraphics = null;
                cardsInFrame = 0;
            }
        }
    }

    /**
     * The numbers a card shows: its cost, and the totals of its damage and block effects.
     */
    public record CardValues(int cost, int damage, int block) {
        public static CardValues original(CardInstance card) {
            int damage = 0;
            int block = 0;
            for (CardInstance.Effect effect : card.effects()) {
                if (effect.kind() == CardEffectKind.DAMAGE) {
                    damage += effect.amount();
                } else if (effect.kind() == CardEffectKind.BLOCK) {
                    block += effect.amount();
                }
            }
            return new CardValues(card.cost(), damage, block);
        }
    }

    private record CardLayout(Component name, List<FormattedCharSequence> lines) {
    }

    private record FileTexture(ResourceLocation location, int width, int height) {
    }

    private record Tip(Component name, Component description) {
    }
}
