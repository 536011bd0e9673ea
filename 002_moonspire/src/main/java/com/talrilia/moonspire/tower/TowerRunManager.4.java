package com.talrilia.moonspire.tower;

import com.talrilia.moonspire.MoonSpire;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardSourceType;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.developer.DeveloperCharacterDefinition;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.developer.DeveloperShopDefinition;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.network.OpenCardRemovalScreenPayload;
import com.talrilia.moonspire.network.OpenShopScreenPayload;
import com.talrilia.moonspire.network.ShopActionPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TowerRunManager {
    private static final Map<UUID, TowerRun> RUNS = new HashMap<>();

    private enum TowerPhase {
        MAP,
        ROOM_READY,
        BATTLE,
        REWARD
    }

    private static final class PlayerShopState {
        private final List<ShopCardOffer> cards = new ArrayList<>();
        private final List<ShopItemOffer> relics = new ArrayList<>();
        private final List<ShopItemOffer> consumables = new ArrayList<>();
        private final List<ShopItemOffer> materials = new ArrayList<>();
        private final int removalPrice;
        private boolean removalUsed;

        private PlayerShopState(int removalPrice) {
            // Clamped so a negative config price can never grant gold on removal.
            this.removalPrice = Math.max(0, removalPrice);
        }

        private ShopCardOffer card(int slot) {
            return cards.stream().filter(offer -> offer.slot == slot).findFirst().orElse(null);
        }
    }

    private static final class ShopCardOffer {
        private final int slot;
        private final CardInstance card;
        private final int price;
        private boolean sold;

        private ShopCardOffer(int slot, CardInstance card, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // A null card is replaced by a placeholder so offer.card is never null when building
            // the payload.
            this.card = card == null ? CardInstance.simpleMonsterCard("", 0, 0, 0) : card;
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    private static final class ShopItemOffer {
        private final int slot;
        private final String id;
        private final int amount;
        private final int price;
        private boolean sold;

        private ShopItemOffer(int slot, String id, int amount, int price, boolean sold) {
            this.slot = Math.max(0, slot);
            // Null becomes empty and surrounding whitespace is trimmed, so slot lookups and grants
            // see a normalized id.
            this.id = id == null ? "" : id.trim();
            // At least one unit is always granted per purchase.
            this.amount = Math.max(1, amount);
            this.price = Math.max(0, price);
            this.sold = sold;
        }
    }

    /**
     * Returns null when the merchant may serve this player, otherwise a short reason key. Checks
     * run from cheapest to the room-area lookup, and the first failing one wins.
     */
    private static String merchantShopFailure(ServerPlayer player, MerchantEntity merchant, TowerRun run) {
        if (player == null) {
            return "no_player";
        }
        if (merchant == null) {
            return "no_merchant";
        }
        if (run == null) {
            return "no_run";
        }
        if (run.phase != TowerPhase.ROOM_READY) {
            // For example, a run in BATTLE yields "phase_battle".
            return "phase_" + run.phase.name().toLowerCase(Locale.ROOT);
        }
        if (run.selectedEncounter == null || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP) {
            return "not_shop";
        }
        if (merchant.editorPreview()) {
            return "editor_preview";
        }
        if (!belongsToCurrentShop(run, merchant)) {
            return "merchant_not_registered";
        }
        return null;
    }

    private static boolean belongsToCurrentShop(TowerRun run, MerchantEntity merchant) {
        if (run == null || merchant == null || merchant.isRemoved()) {
            return false;
        }
        if (run.currentMerchantIds.contains(merchant.getUUID()) && !merchant.editorPreview()) {
            return true;
        }
        // Fallback adoption only runs while no merchant is registered yet for this room. It
        // accepts a tower-level merchant inside the room box that stands near a recorded spawn
        // position.
        if (!run.currentMerchantIds.isEmpty() || merchant.editorPreview() || !isTowerLevel(merchant.level())
                || run.merchantSpawnPositions.isEmpty() || run.roomOrigin == null) {
            return false;
        }
        AABB roomArea = generationBox(run.roomOrigin);
        if (!roomArea.contains(merchant.position())) {
            return false;
        }
        Vec3 merchantPos = merchant.position();
        for (Vec3 spawnPos : run.merchantSpawnPositions) {
            // Accept a merchant standing within 1.5 blocks of a recorded spawn position.
            if (spawnPos != null && merchantPos.distanceToSqr(spawnPos) <= 2.25D) {
                // Registering the merchant means later checks take the UUID fast path above
                // instead of repeating the distance scan.
                registerCurrentMerchant(run, merchant);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for anything this manager does not govern: client-side, non-tower levels, or
     * merchants outside every active shop room. Only a merchant inside such a room's generation
     * box is judged. The first matching run decides.
     */
    public static boolean validateRuntimeMerchant(MerchantEntity merchant) {
        if (merchant == null || merchant.level().isClientSide() || !(merchant.level() instanceof ServerLevel level)) {
            return true;
        }
        if (!isTowerLevel(level)) {
            return true;
        }
        for (TowerRun run : RUNS.values()) {
            if (run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null
                    || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP || run.roomOrigin == null) {
                continue;
            }
            AABB roomArea = generationBox(run.roomOrigin);
            if (!roomArea.contains(merchant.position())) {
                continue;
            }
            // Normalizing may register or drop merchant ids, so the membership test below must run
            // after it.
            normalizeCurrentShopMerchants(run, level, merchant);
            return run.currentMerchantIds.contains(merchant.getUUID()) && !merchant.editorPreview()
                    && !merchant.isRemoved();
        }
        return true;
    }

    public static void handleShopAction(ServerPlayer player, ShopActionPayload.Action action, int slot) {
        TowerRun run = activeRun(player);
        if (!isActiveShopRoom(run, player)) {
            return;
        }

        UUID playerId = player.getUUID();
        // A player who has left cannot buy or remove until everyone online has left and the room
        // completes.
        if (run.shopLeftPlayers.contains(playerId)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_waiting"), true);
            return;
        }

        PlayerShopState shop = shopState(player, run);
        // A null action is treated as LEAVE.
        boolean changed = switch (action == null ? ShopActionPayload.Action.LEAVE : action) {
            case BUY_CARD -> buyShopCard(player, run, shop, slot);
            case BUY_RELIC -> buyShopItem(player, run, shop.relics, slot, ShopItemKind.RELIC);
            case BUY_CONSUMABLE -> buyShopItem(player, run, shop.consumables, slot, ShopItemKind.CONSUMABLE);
            case BUY_MATERIAL -> buyShopItem(player, run, shop.materials, slot, ShopItemKind.MATERIAL);
            // This only checks that removal is possible and opens the picker. Gold is charged
            // later in confirmCardRemoval, which checks everything again because gold or cards may
            // change in between.
            case OPEN_CARD_REMOVAL -> {
                if (shop.removalUsed) {
                    player.displayClientMessage(Component.translatable("message.moonspire.shop_removal_used"), true);
                } else if (gold(run, playerId) < shop.removalPrice) {
                    player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
                    sendShop(player, run);
                    syncPlayer(run, player, false);
                } else {
                    PacketDistributor.sendToPlayer(player,
                            new OpenCardRemovalScreenPayload(gold(run, playerId), shop.removalPrice));
                }
                // Opening the picker changes no shop state, so no resync follows.
                yield false;
            }
            case LEAVE -> {
                run.shopLeftPlayers.add(playerId);
                player.displayClientMessage(Component.translatable("message.moonspire.shop_left"), true);
                maybeCompleteShopRoom(run);
                // Leaving may complete the room and move the run out of ROOM_READY. The phase
                // check below then skips resending a shop that no longer applies.
                yield true;
            }
        };

        // Only a successful purchase or a leave resends the shop and gold. Card purchases also
        // push the updated card attachment.
        if (changed && run.phase == TowerPhase.ROOM_READY) {
            sendShop(player, run);
            syncPlayer(run, player, false);
            if (action == ShopActionPayload.Action.BUY_CARD) {
                player.syncData(ModAttachments.PLAYER_CARDS.get());
                BattleManager.syncCardData(player);
            }
        }
    }

    public static void confirmCardRemoval(ServerPlayer player, UUID cardInstanceId) {
        TowerRun run = activeRun(player);
        if (!isActiveShopRoom(run, player) || cardInstanceId == null) {
            return;
        }
        UUID playerId = player.getUUID();
        if (run.shopLeftPlayers.contains(playerId)) {
            return;
        }
        PlayerShopState shop = shopState(player, run);
        if (shop.removalUsed) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_removal_used"), true);
            sendShop(player, run);
            return;
        }
        // Work on a copy so every failure path leaves the attached card data untouched. The copy
        // is stored only after the removal succeeds.
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS.get()).copy();
        if (data.findCard(cardInstanceId).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_card_missing"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        if (!spendGold(run, playerId, shop.removalPrice)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        // Gold was already spent, so a failed removal refunds the same price before reporting the
        // card as missing.
        if (!data.removeCard(cardInstanceId)) {
            addGold(run, playerId, shop.removalPrice);
            player.displayClientMessage(Component.translatable("message.moonspire.shop_card_missing"), true);
            sendShop(player, run);
            syncPlayer(run, player, false);
            return;
        }
        shop.removalUsed = true;
        // Each removal raises the price of later shops through removalPrice. The price in this
        // shop's state stays fixed, and removalUsed allows only one removal per shop.
        run.cardRemovalCounts.put(playerId, run.cardRemovalCounts.getOrDefault(playerId, 0) + 1);
        player.setData(ModAttachments.PLAYER_CARDS.get(), data);
        player.syncData(ModAttachments.PLAYER_CARDS.get());
        BattleManager.syncCardData(player);
        sendShop(player, run);
        syncPlayer(run, player, false);
    }

    private static boolean isActiveShopRoom(TowerRun run, ServerPlayer player) {
        return player != null && run != null && run.phase == TowerPhase.ROOM_READY
                && run.selectedEncounter != null && run.selectedEncounter.roomType() == DeveloperRoomType.SHOP;
    }

    private static void sendShop(ServerPlayer player, TowerRun run) {
        if (player == null || run == null) {
            return;
        }
        // Generation or payload building can throw. Catching it here logs the failure and shows
        // the player a message instead of breaking the action handler.
        try {
            PlayerShopState shop = shopState(player, run);
            PacketDistributor.sendToPlayer(player, shopPayload(player, run, shop));
        } catch (RuntimeException exception) {
            MoonSpire.LOGGER.warn("Failed to open Moon Spire shop for player {} in run {} room {}",
                    player.getGameProfile().getName(), run.id,
                    run.selectedRoom == null ? "<none>" : run.selectedRoom.id(), exception);
            player.displayClientMessage(Component.translatable("message.moonspire.shop_inventory_failed"), true);
        }
    }

    private static OpenShopScreenPayload shopPayload(ServerPlayer player, TowerRun run, PlayerShopState shop) {
        List<OpenShopScreenPayload.CardOffer> cards = shop.cards.stream()
                .map(offer -> new OpenShopScreenPayload.CardOffer(
                        offer.slot,
                        offer.card,
                        offer.price,
                        offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> relics = shop.relics.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> consumables = shop.consumables.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        List<OpenShopScreenPayload.ItemOffer> materials = shop.materials.stream()
                .map(offer -> new OpenShopScreenPayload.ItemOffer(offer.slot, offer.id, offer.amount, offer.price, offer.sold))
                .toList();
        UUID playerId = player.getUUID();
        return new OpenShopScreenPayload(gold(run, playerId), cards, relics, consumables, materials,
                shop.removalPrice, shop.removalUsed, run.shopLeftPlayers.contains(playerId));
    }

    private static PlayerShopState shopState(ServerPlayer player, TowerRun run) {
        // The shop is generated on the first access for a player. Later calls reuse the same
        // offers, so prices and sold flags persist across reopenings.
        return run.shopStates.computeIfAbsent(player.getUUID(), id -> generateShopState(player, run));
    }

    private static PlayerShopState generateShopState(ServerPlayer player, TowerRun run) {
        DeveloperShopDefinition config = run.selectedRoom == null ? DeveloperShopDefinition.defaults()
                : run.selectedRoom.shop();
        PlayerShopState state = new PlayerShopState(removalPrice(run, player.getUUID()));
        List<CardInstance> cardPool = shopCardPool(player, run, config);
        // At most 7 card offers, with slots 0 to 6 matching their index in the pool.
        for (int i = 0; i < Math.min(7, cardPool.size()); i++) {
            CardInstance card = cardPool.get(i);
            state.cards.add(new ShopCardOffer(i, card, config.cardPrice().random(run.random), false));
        }
        for (String relicId : shopRelicPool(player, config)) {
            if (state.relics.size() >= 3) {
                break;
            }
            state.relics.add(new ShopItemOffer(state.relics.size(), relicId, 1,
                    config.relicPrice().random(run.random), false));
        }
        // shopRelicPool never returns accumulated_power, so it appears only here, as three copies,
        // when no other relic is available.
        if (state.relics.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                state.relics.add(new ShopItemOffer(i, "accumulated_power", 1,
                        config.relicPrice().random(run.random), false));
            }
        }
        for (String consumableId : shopConsumablePool(config, run.random)) {
            if (state.consumables.size() >= 3) {
                break;
            }
            state.consumables.add(new ShopItemOffer(state.consumables.size(), consumableId, 1,
                    config.consumablePrice().random(run.random), false));
        }
        for (String materialId : shopMaterialPool(config, run.random)) {
            if (state.materials.size() >= 5) {
                break;
            }
            state.materials.add(new ShopItemOffer(state.materials.size(), materialId, 1,
                    config.materialPrice().random(run.random), false));
        }
        return state;
    }

    /**
     * Price grows by 25 per earlier removal in this run. For example, two removals give 75 + 2 *
     * 25 = 125.
     */
    private static int removalPrice(TowerRun run, UUID playerId) {
        int removals = run == null || playerId == null ? 0 : run.cardRemovalCounts.getOrDefault(playerId, 0);
        return 75 + removals * 25;
    }

    private static List<CardInstance> shopCardPool(ServerPlayer player, TowerRun run, DeveloperShopDefinition config) {
        List<String> monsterIds = config.overrideCards()
                ? new ArrayList<>(config.cardIds())
                : MoonSpireCardRegistry.allCards().stream()
                .filter(card -> card.sourceType() == CardSourceType.MONSTER)
                .map(card -> card.id())
                .toList();
        List<String> shuffled = new ArrayList<>(monsterIds);
        shuffle(shuffled, run.random);
        List<CardInstance> cards = new ArrayList<>();
        Set<String> used = new LinkedHashSet<>();
        DeveloperCharacterDefinition character = run.character(player.getUUID());
        List<String> exclusiveIds = new ArrayList<>(character.exclusiveCardIds());
        shuffle(exclusiveIds, run.random);
        for (String id : shuffled) {
            if (cards.size() >= 7) {
                break;
            }
            // Duplicate ids in the pool are skipped. Ids missing from the registry are dropped, so
            // the result can hold fewer than 7 cards.
            if (used.add(id)) {
                MoonSpireCardRegistry.cardInstance(id).ifPresent(cards::add);
            }
        }
        // Each slot rolls separately against the character's chance. A successful roll uses up the
        // next exclusive id even when that id is already offered or not registered, and then the
        // slot keeps its card.
        for (int i = 0; i < cards.size(); i++) {
            if (exclusiveIds.isEmpty() || run.random.nextFloat() >= character.exclusiveRewardChance()) {
                continue;
            }
            String exclusiveId = exclusiveIds.removeFirst();
            if (!used.contains(exclusiveId)) {
                Optional<CardInstance> replacement = MoonSpireCardRegistry.cardInstance(exclusiveId);
                if (replacement.isPresent()) {
                    // Keep used in step with the list so a later exclusive id cannot duplicate a
                    // card already shown.
                    used.remove(cards.get(i).cardId());
                    used.add(exclusiveId);
                    cards.set(i, replacement.get());
                }
            }
        }
        return cards;
    }

    private static List<String> shopRelicPool(ServerPlayer player, DeveloperShopDefinition config) {
        TowerBackpackData backpack = player == null ? new TowerBackpackData()
                : player.getData(ModAttachments.TOWER_BACKPACK.get());
        List<String> source = config.overrideRelics() ? config.relicIds() : MoonSpireRelics.chestUniquePool();
        List<String> relics = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (String id : source) {
            // Ids are mapped through the backpack-aware replacement first, so duplicates are
            // removed after that mapping.
            String actual = MoonSpireRelics.replacementFor(backpack, id);
            if (!actual.isBlank() && !"accumulated_power".equals(actual) && seen.add(actual)) {
                relics.add(actual);
            }
        }
        // Relic order comes from the player's random rather than run.random, so it does not
        // advance the run's sequence.
        shuffle(relics, new Random(player == null ? System.nanoTime() : player.getRandom().nextLong()));
        return relics;
    }

    private static List<String> shopConsumablePool(DeveloperShopDefinition config, Random random) {
        List<String> ids = new ArrayList<>(config.overrideConsumables()
                ? config.consumableIds()
                : MoonSpireConsumables.definitions().stream().map(definition -> definition.id()).toList());
        shuffle(ids, random);
        return ids;
    }

    private static List<String> shopMaterialPool(DeveloperShopDefinition config, Random random) {
        List<String> ids = new ArrayList<>(config.overrideMaterials()
                ? config.materialIds()
                : DeveloperDataManager.load().materials.stream().map(material -> material.id()).toList());
        shuffle(ids, random);
        return ids;
    }

    /**
     * Fisher-Yates shuffle in place. Without a given random, a fresh unseeded one is used.
     */
    private static <T> void shuffle(List<T> values, Random random) {
        Random source = random == null ? new Random() : random;
        for (int i = values.size() - 1; i > 0; i--) {
            Collections.swap(values, i, source.nextInt(i + 1));
        }
    }

    private static boolean buyShopCard(ServerPlayer player, TowerRun run, PlayerShopState shop, int slot) {
        // An unknown slot or an already sold offer is a silent no-op.
        ShopCardOffer offer = shop.card(slot);
        if (offer == null || offer.sold) {
            return false;
        }
        // Gold is taken before the card is granted. If the player cannot pay, nothing is added and
        // the offer stays unsold.
        if (!spendGold(run, player.getUUID(), offer.price)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            return false;
        }
        // Copy, add, then store, so the attachment is replaced as a whole.
        PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS.get()).copy();
        data.addCard(offer.card.copyForBattle());
        player.setData(ModAttachments.PLAYER_CARDS.get(), data);
        offer.sold = true;
        return true;
    }

    private static boolean buyShopItem(ServerPlayer player, TowerRun run, List<ShopItemOffer> offers, int slot,
                                       ShopItemKind kind) {
        ShopItemOffer offer = offers.stream().filter(item -> item.slot == slot).findFirst().orElse(null);
        if (offer == null || offer.sold) {
            return false;
        }
        // Same order as card purchases: pay first, then grant, then mark sold.
        if (!spendGold(run, player.getUUID(), offer.price)) {
            player.displayClientMessage(Component.translatable("message.moonspire.shop_not_enough_gold"), true);
            return false;
        }
        switch (kind) {
            case RELIC -> BattleManager.grantRelicReward(player, offer.id);
            case CONSUMABLE -> BattleManager.grantConsumableReward(player, offer.id, offer.amount);
            case MATERIAL -> BattleManager.grantMaterialReward(player, offer.id, offer.amount);
        }
        offer.sold = true;
        return true;
    }

    private static void maybeCompleteShopRoom(TowerRun run) {
        if (run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null
                || run.selectedEncounter.roomType() != DeveloperRoomType.SHOP) {
            return;
        }
        Set<UUID> onlineIds = onlineMemberIds(onlineMembers(run));
        // With nobody online the room is not completed, even though containsAll would be true for
        // an empty set.
        if (!onlineIds.isEmpty() && run.shopLeftPlayers.containsAll(onlineIds)) {
            completeNonBattleRoom(run);
        }
    }

    private enum ShopItemKind {
        RELIC,
        CONSUMABLE,
        MATERIAL
    }

}
