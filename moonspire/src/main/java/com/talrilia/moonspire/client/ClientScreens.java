package com.talrilia.moonspire.client;

import com.talrilia.moonspire.battle.BattleSnapshot;
import com.talrilia.moonspire.network.BattlePileContentsPayload;
import com.talrilia.moonspire.network.CraftCardResultPayload;
import com.talrilia.moonspire.network.OpenCardRemovalScreenPayload;
import com.talrilia.moonspire.network.OpenCharacterSelectionPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.OpenShopScreenPayload;
import com.talrilia.moonspire.network.OpenTowerEnchantingPayload;
import com.talrilia.moonspire.network.UpdateCharacterSelectionPayload;
import com.talrilia.moonspire.network.UseCardResultPayload;
import com.talrilia.moonspire.network.UseConsumableResultPayload;
import com.talrilia.moonspire.tower.TowerDimensionRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

/**
 * Where client-bound payloads and the screens' shortcuts open, update and close screens. The map,
 * backpack and deck open over the screen underneath (a shop, the enchanting table, a battle) and
 * return to it; opening one of them from another keeps that same screen underneath.
 */
public final class ClientScreens {
    private ClientScreens() {
    }

    public static void openTowerMap() {
        Screen current = Minecraft.getInstance().screen;
        if (current instanceof TowerMapScreen) {
            return;
        }
        Minecraft.getInstance().setScreen(new TowerMapScreen(underlying(current)));
    }

    /** An ended run closes the map, back to what it was opened over. */
    public static void closeTowerMapIfOpen() {
        if (Minecraft.getInstance().screen instanceof TowerMapScreen map) {
            map.onClose();
        }
    }

    public static void openBackpackScreen() {
        Screen current = Minecraft.getInstance().screen;
        if (current instanceof BackpackScreen) {
            return;
        }
        Minecraft.getInstance().setScreen(new BackpackScreen(underlying(current)));
    }

    /** Only where the deck may be seen: in the training ground, or during the run the client knows of. */
    public static void openDeckScreen() {
        Screen current = Minecraft.getInstance().screen;
        if (current instanceof DeckScreen
                || !TowerDimensionRules.allowsDeckScreen(Minecraft.getInstance().level, ClientTowerState.active())) {
            return;
        }
        Minecraft.getInstance().setScreen(new DeckScreen(underlying(current)));
    }

    /**
     * The top bar's keys inside a screen: backpack, deck or map. Only while the top bar shows, as its
     * icons do; true when a key was one of them.
     */
    public static boolean handleTopBarShortcut(int keyCode, int scanCode) {
        if (!TowerTopInfoBar.shouldShow()) {
            return false;
        }
        if (ClientEvents.OPEN_BACKPACK.matches(keyCode, scanCode)) {
            openBackpackScreen();
            return true;
        }
        if (ClientEvents.OPEN_DECK.matches(keyCode, scanCode)) {
            openDeckScreen();
            return true;
        }
        if (ClientEvents.OPEN_TOWER_MAP.matches(keyCode, scanCode)) {
            openTowerMap();
            return true;
        }
        return false;
    }

    /** The pause menu over a choice the run waits for; its "Back to Game" returns to that choice. */
    public static void openReturnPauseScreen(Screen returnScreen) {
        Minecraft.getInstance().setScreen(new MoonSpireReturnPauseScreen(returnScreen));
    }

    /**
     * A shop update refreshes the shop wherever it is (under a map, pause menu or the card removal
     * screen it stays there), so the removal screen stays open after the server answers a removal.
     */
    public static void openShop(OpenShopScreenPayload payload) {
        MoonSpireClientWarmup.warmupShop(payload, Minecraft.getInstance().font);
        Screen current = Minecraft.getInstance().screen;
        ShopScreen shop = find(current, ShopScreen.class);
        if (shop == null) {
            Minecraft.getInstance().setScreen(new ShopScreen(payload));
            return;
        }
        shop.update(payload);
    }

    public static void openCardRemoval(OpenCardRemovalScreenPayload payload) {
        Screen current = Minecraft.getInstance().screen;
        Screen returnScreen = current instanceof CardRemovalScreen removal ? removal.returnScreen() : underlying(current);
        Minecraft.getInstance().setScreen(new CardRemovalScreen(payload, returnScreen));
    }

    /** New options for an open enchanting screen update it in place, keeping what is over it. */
    public static void openTowerEnchanting(OpenTowerEnchantingPayload payload) {
        Screen current = Minecraft.getInstance().screen;
        TowerEnchantingScreen enchanting = find(current, TowerEnchantingScreen.class);
        if (enchanting != null) {
            enchanting.update(payload);
            return;
        }
        Minecraft.getInstance().setScreen(new TowerEnchantingScreen(payload, underlying(current)));
    }

    public static void openCharacterSelection(OpenCharacterSelectionPayload payload) {
        MoonSpireClientWarmup.warmupCharacterSelection(payload);
        Minecraft.getInstance().setScreen(new CharacterSelectionScreen(payload));
    }

    public static void updateCharacterSelection(UpdateCharacterSelectionPayload payload) {
        CharacterSelectionScreen selection = find(Minecraft.getInstance().screen, CharacterSelectionScreen.class);
        if (selection != null) {
            selection.update(payload);
        }
    }

    /** Closes the selection of that session only; a newer session's screen stays. */
    public static void closeCharacterSelection(UUID sessionId) {
        Screen current = Minecraft.getInstance().screen;
        CharacterSelectionScreen selection = find(current, CharacterSelectionScreen.class);
        if (selection != null && selection.sessionId().equals(sessionId)) {
            Minecraft.getInstance().setScreen(null);
        }
    }

    public static void handleUseConsumableResult(UseConsumableResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof BackpackScreen backpack) {
            backpack.handleUseConsumableResult(payload);
        }
    }

    /**
     * Keeps the snapshot, and opens the battle screen when a battle begins (or nothing is open during
     * one); a map or backpack opened over the battle stays open. An ended battle closes the screen.
     */
    public static void handleBattleSnapshot(BattleSnapshot snapshot) {
        BattleSnapshot previous = ClientBattleState.snapshot();
        ClientBattleState.setSnapshot(snapshot);
        BattleSnapshot current = ClientBattleState.snapshot();
        MoonSpireClientWarmup.warmupBattleSnapshot(current);
        Screen screen = Minecraft.getInstance().screen;
        if (!current.active()) {
            if (screen instanceof BattleScreen) {
                Minecraft.getInstance().setScreen(null);
            }
            return;
        }
        boolean started = !previous.active() || !previous.battleId().equals(current.battleId());
        if (screen == null || (started && !(screen instanceof BattleScreen))) {
            Minecraft.getInstance().setScreen(new BattleScreen());
        }
    }

    public static void handleUseCardResult(UseCardResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof BattleScreen battle) {
            battle.handleUseCardResult(payload);
        }
    }

    public static void handleBattlePileContents(BattlePileContentsPayload payload) {
        if (Minecraft.getInstance().screen instanceof BattleScreen battle) {
            battle.handleBattlePileContents(payload);
        }
    }

    public static void openCardReward(UUID rewardId, List<OpenRewardScreenPayload.RewardPage> pages) {
        Minecraft.getInstance().setScreen(new CardRewardScreen(rewardId, pages));
    }

    public static void openCardForge(BlockPos forgePos, boolean campfireChoice) {
        Minecraft.getInstance().setScreen(new CardForgeScreen(forgePos, campfireChoice));
    }

    public static void handleCraftCardResult(CraftCardResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof CardForgeScreen forge) {
            forge.handleCraftCardResult(payload);
        }
    }

    /** The screen under a map, backpack, deck or pause menu; any other screen is itself the one underneath. */
    private static Screen underlying(Screen screen) {
        if (screen instanceof TowerMapScreen map) {
            return map.returnScreen();
        }
        if (screen instanceof BackpackScreen backpack) {
            return backpack.returnScreen();
        }
        if (screen instanceof DeckScreen deck) {
            return deck.returnScreen();
        }
        if (screen instanceof MoonSpireReturnPauseScreen pause) {
            return pause.returnScreen();
        }
        return screen;
    }

    /** The screen of that type that is open, or (one step at a time) under what is open. */
    private static <T extends Screen> T find(Screen screen, Class<T> type) {
        Screen candidate = screen;
        // Card removal opens over the shop and the others over anything, so a few steps down reach
        // the bottom; a screen that is its own underlying one is the bottom.
        while (candidate != null) {
            if (type.isInstance(candidate)) {
                return type.cast(candidate);
            }
            Screen next = candidate instanceof CardRemovalScreen removal ? removal.returnScreen() : underlying(candidate);
            candidate = next == candidate ? null : next;
        }
        return null;
    }
}
