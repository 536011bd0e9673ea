/*
 * Each warmup entry point walks one payload or data set, hands its cards and PNG paths to
 * CardRenderHelper's preload methods, counts what it handed over, and reports the elapsed time
 * with those counts to perf diagnostics when diagnostics are enabled. Null input, or an inactive
 * battle snapshot, returns before anything is preloaded or logged. clientTick pumps pending file
 * textures and warms the room editor overlay geometry each time it is called.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.MoonSpirePerfDiagnostics;
import com.talrilia.moonspire.battle.BattleEnemyIntentSnapshot;
import com.talrilia.moonspire.battle.BattleEntityCardsSnapshot;
import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.developer.DeveloperCardDefinition;
import com.talrilia.moonspire.developer.DeveloperCardFace;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperMaterialDefinition;
import com.talrilia.moonspire.developer.DeveloperPaths;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.network.OpenShopScreenPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;

/**
 * Preloads card renders and file-backed textures ahead of the screens that use them.
 */
public final class MoonSpireClientWarmup {
    private MoonSpireClientWarmup() {
    }

    public static void warmupCharacterSelection(OpenCharacterSelectionPayload payload) {
        if (payload == null) {
            return;
        }
        // With diagnostics disabled the clock is not read and started stays 0, which makes mark
        // skip logging.
        long started = MoonSpirePerfDiagnostics.enabled() ? MoonSpirePerfDiagnostics.now() : 0L;
        int textures = 0;
        int cards = 0;
        for (OpenCharacterSelectionPayload.CharacterEntry character : payload.characters()) {
            // Only paths ending in .png are preloaded and counted, so a character with a PNG icon
            // and a non-PNG portrait adds 1.
            textures += preloadCharacterPng(character.iconPath());
            textures += preloadCharacterPng(character.portraitPath());
            cards += preloadCards(character.starterCards());
            cards += preloadCards(character.exclusiveCards());
        }
        mark(
                "client.warmup.characterSelection",
                started,
                "characters=" + payload.characters().size() + " textures=" + textures + " cards=" + cards
        );
    }

    public static void warmupBattleSnapshot(BattleSnapshot snapshot) {
        if (snapshot == null || !snapshot.active()) {
            return;
        }
        long started = MoonSpirePerfDiagnostics.enabled() ? MoonSpirePerfDiagnostics.now() : 0L;
        int cards = 0;
        cards += preloadCards(snapshot.hand());
        cards += preloadCards(snapshot.monsterHand());
        // The single intent card counts as 1 when present and 0 when null.
        cards += preloadCard(snapshot.monsterIntent());
        cards += preloadCards(snapshot.monsterIntentCards());
        for (BattleEnemyIntentSnapshot intent : snapshot.enemyIntents()) {
            cards += preloadCards(intent.cards());
        }
        for (BattleEntityCardsSnapshot entityCards : snapshot.entityHands()) {
            cards += preloadCards(entityCards.cards());
        }
        mark(
                "client.warmup.battleSnapshot",
                started,
                "battleId=" + snapshot.battleId() + " sequence=" + snapshot.sequence() + " cards=" + cards
        );
    }

    public static void warmupShop(OpenShopScreenPayload payload, Font font) {
        if (payload == null) {
            return;
        }
        long started = MoonSpirePerfDiagnostics.enabled() ? MoonSpirePerfDiagnostics.now() : 0L;
        int cards = 0;
        int materialIcons = 0;
        // The frame context wraps all detailed card preloads and is closed even if a preload
        // throws.
        try (CardRenderHelper.CardRenderContext ignored = CardRenderHelper.openFrameContext()) {
            for (OpenShopScreenPayload.CardOffer offer : payload.cards()) {
                // Null offers and offers without a card are skipped and left out of the count.
                if (offer == null || offer.card() == null) {
                    continue;
                }
                String contentKey = CardRenderHelper.warmupContentKey(offer.card());
                CardRenderHelper.preloadDetailedCard(font, offer.card(), contentKey);
                cards++;
            }
            for (OpenShopScreenPayload.ItemOffer offer : payload.materials()) {
                if (offer != null && MaterialRenderHelper.preloadIcon(offer.id())) {
                    materialIcons++;
                }
            }
        }
        mark(
                "client.warmup.shop",
                started,
                "cards=" + cards + " materialIcons=" + materialIcons
        );
    }

    public static void warmupDeveloperData(DeveloperData data) {
        if (data == null) {
            return;
        }
        long started = MoonSpirePerfDiagnostics.enabled() ? MoonSpirePerfDiagnostics.now() : 0L;
        int textures = 0;
        // Called before the loops, so they iterate the data after its defaults are applied.
        data.ensureDefaults();
        for (DeveloperCardFace face : data.cardFaces) {
            textures += preloadPng(face.imagePath(), DeveloperPaths.cardFacesDirectory());
        }
        for (DeveloperCardDefinition card : data.cards) {
            textures += preloadPng(card.artPath(), DeveloperPaths.cardArtDirectory());
        }
        for (DeveloperMaterialDefinition material : data.materials) {
            textures += preloadPng(material.iconPath(), DeveloperPaths.materialIconsDirectory());
        }
        for (DeveloperCharacterDefinition character : data.characters) {
            textures += preloadPng(character.iconPath(), DeveloperPaths.characterImagesDirectory());
            textures += preloadPng(character.portraitPath(), DeveloperPaths.characterImagesDirectory());
        }
        // The cards and faces figures are list sizes, not the number of textures actually queued.
        mark(
                "client.warmup.developerData",
                started,
                "textures=" + textures + " cards=" + data.cards.size() + " faces=" + data.cardFaces.size()
        );
    }

    public static void warmupRoomEditorOverlay() {
        TowerRoomEditorWorldOverlay.warmupGeometry();
    }

    public static void clientTick() {
        CardRenderHelper.pumpPendingFileTextures();
        warmupRoomEditorOverlay();
    }

    private static int preloadCharacterPng(String source) {
        return preloadPng(source, DeveloperPaths.characterImagesDirectory());
    }

    private static int preloadPng(String source, Path directory) {
        // The extension check ignores case. A null path or any other extension queues nothing and
        // counts 0.
        if (source == null || !source.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) {
            return 0;
        }
        CardRenderHelper.preloadCustomTexture(source, directory);
        return 1;
    }

    private static int preloadCards(java.util.List<CardInstance> cards) {
        if (cards == null || cards.isEmpty()) {
            return 0;
        }
        CardRenderHelper.preloadCards(cards);
        // Counts every card in the list passed to preloadCards.
        return cards.size();
    }

    private static int preloadCard(CardInstance card) {
        if (card == null) {
            return 0;
        }
        CardRenderHelper.preloadCard(card);
        return 1;
    }

    private static void mark(String label, long started, String details) {
        // started is 0 when diagnostics were off at the start, so turning them on mid-warmup
        // cannot log a duration measured from 0.
        if (!MoonSpirePerfDiagnostics.enabled() || started == 0L) {
            return;
        }
        MoonSpirePerfDiagnostics.mark(label, MoonSpirePerfDiagnostics.now() - started, 8_000_000L, details);
    }
}
