package com.talrilia.moonspire.battle;

import com.talrilia.moonspire.card.CardEffectKind;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardForgeRecipe;
import com.talrilia.moonspire.card.CardForgeRecipes;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.CardTarget;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.consumable.MoonSpireConsumables;
import com.talrilia.moonspire.developer.DeveloperDataManager;
import com.talrilia.moonspire.developer.DeveloperMonsterDefinition;
import com.talrilia.moonspire.developer.DeveloperMonsterInitialEffect;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.network.BattlePileContentsPayload;
import com.talrilia.moonspire.network.BattleSnapshotPayload;
import com.talrilia.moonspire.network.CraftCardResultPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.PlayerBackpackDataPayload;
import com.talrilia.moonspire.network.PlayerCardDataPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.network.UseCardResultPayload;
import com.talrilia.moonspire.network.UseConsumableResultPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;
import com.talrilia.moonspire.tower.TowerDimensionRules;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The card battles, their rewards, the card forge and the backpack's consumables, on the server.
 *
 * <p>A battle is a party of players against monsters, in rounds. Each round every living player
 * gets its energy back, loses its block and draws cards; each monster fills its hand and queues the
 * cards it will play (its intents, with their targets) within its energy. The players then act in
 * any order until each has ended its turn: a card costs energy and goes to the discard pile (the
 * exhaust pile for EXHAUST cards); unplayed cards are discarded at the end of the turn unless they
 * RETAIN. Then the monsters, fastest first, lose their block and play their intents, and every
 * stacked effect ticks down. A side with no living combatant left loses; a tower battle reports to
 * TowerRunManager, a training battle offers its rewards itself.
 *
 * <p>The card effects: DAMAGE (and CONSUME_ARROW, a bow shot that spends an ARROW card from the hand
 * unless the shooter has ABUNDANT_ARROWS) hit, first against block; BLOCK adds block; DRAW draws;
 * RETAIN_REDUCE_COST makes a retained card cheaper for the rest of the battle. A player's card aimed at one enemy reaches only
 * the front one (the first still standing) unless it is REMOTE or the target is GLOWING. While a
 * monster spreads DARKNESS the players draw one card fewer; a monster with SPLIT falls apart into two
 * halves. The relics: accumulated power adds 1 attack damage a stack, the quiver gives
 * ABUNDANT_ARROWS, the running shoes 1 more energy in the first round, the lucky pocket a second roll
 * for each failed battle drop.
 */
public final class BattleManager {
    static final int TURN_DRAW = 5;
    static final int MAX_HAND = 10;
    static final int PLAYER_ENERGY = 3;
    static final int MONSTER_HAND = 3;
    static final int MONSTER_ENERGY = 1;
    static final int MONSTER_DECK_COPIES = 5;
    static final int FALLBACK_MONSTER_DAMAGE = 6;
    static final float FALLBACK_MONSTER_HEALTH = 20.0F;
    static final int CARD_REWARD_CHOICES = 3;
    static final float ROTTEN_FLESH_HEAL = 4.0F;
    private static final double CHALLENGE_RANGE = 16.0D;
    private static final double FORGE_RANGE = 8.0D;

    private static final Map<UUID, Battle> BATTLES = new LinkedHashMap<>();
    // Rewards of training battles; tower rewards are kept by TowerRunManager.
    private static final Map<UUID, PendingReward> REWARDS = new HashMap<>();

    private BattleManager() {
    }

    public static boolean isInBattle(ServerPlayer player) {
        return battleOf(player) != null;
    }

    /**
     * Also resends the battle a player is in, so one who logged in again (with a new entity id)
     * gets back into it.
     */
    public static void syncCardData(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new PlayerCardDataPayload(player.getData(ModAttachments.PLAYER_CARDS)));
        Battle battle = battleOf(player);
        if (battle != null) {
            Combatant combatant = battle.player(player.getUUID());
            combatant.entityId = player.getId();
            PacketDistributor.sendToPlayer(player, new BattleSnapshotPayload(snapshotFor(battle, combatant)));
        }
    }

    public static void syncBackpackData(ServerPlayer player) {
        if (player != null) {
            PacketDistributor.sendToPlayer(player, new PlayerBackpackDataPayload(player.getData(ModAttachments.TOWER_BACKPACK)));
        }
    }

    public static void startTowerBattle(UUID runId, List<ServerPlayer> members, List<Mob> monsters,
                                        Map<UUID, List<CardInstance>> decks, Map<UUID, Float> healths,
                                        Map<UUID, Float> maxHealths) {
        if (runId == null || members == null || members.isEmpty() || monsters == null || monsters.isEmpty()) {
            return;
        }
        Battle battle = new Battle(runId, members.getFirst().server, new Random());
        for (ServerPlayer member : members) {
            UUID id = member.getUUID();
            float maxHealth = maxHealths.getOrDefault(id, member.getMaxHealth());
            battle.players.add(playerCombatant(battle, member, decks.getOrDefault(id, List.of()),
                    healths.getOrDefault(id, maxHealth), maxHealth));
        }
        for (Mob monster : monsters) {
            battle.enemies.add(monsterCombatant(battle, monster, 0.0F, false));
        }
        begin(battle);
    }

    /**
     * Ends the battles of these runs without reporting them; the run is ending anyway.
     */
    public static void abortTowerBattlesForRuns(Set<UUID> runIds) {
        if (runIds == null) {
            return;
        }
        for (Battle battle : List.copyOf(BATTLES.values())) {
            if (battle.runId != null && runIds.contains(battle.runId)) {
                close(battle);
            }
        }
    }

    /**
     * One card page per defeated monster (up to three of its reward cards), followed by the
     * monster's own relic, material and consumable drops.
     */
    public static Collection<OpenRewardScreenPayload.RewardPage> rewardPages(ServerPlayer player, List<MonsterRewardPool> pools) {
        List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>();
        TowerBackpackData generatedBackpack = player.getData(ModAttachments.TOWER_BACKPACK).copy();
        Random random = new Random(player.getRandom().nextLong());
        boolean luckyPocket = hasLuckyPocket(player);
        for (MonsterRewardPool pool : pools) {
            List<String> cardIds = new ArrayList<>(pool.rewardCardIds());
            Collections.shuffle(cardIds, random);
            List<CardInstance> cards = DeveloperDataManager.uniqueCardsByIds(cardIds, CARD_REWARD_CHOICES);
            if (!cards.isEmpty()) {
                pages.add(new OpenRewardScreenPayload.RewardPage(pool.entityTypeId(), cards));
            }
            DeveloperDataManager.monsterDefinition(pool.entityTypeId()).ifPresent(definition -> addProbabilityRewards(
                    player, pages, generatedBackpack, pool.entityTypeId(), definition.relicDrops(),
                    definition.materialDrops(), definition.consumableDrops(), luckyPocket));
        }
        return pages;
    }

    /**
     * A unique relic the player already holds is offered as accumulated power instead.
     */
    public static OpenRewardScreenPayload.RewardPage relicRewardPage(ServerPlayer player, String roomKey, String relicId) {
        return OpenRewardScreenPayload.RewardPage.relic(roomKey,
                MoonSpireRelics.replacementFor(player.getData(ModAttachments.TOWER_BACKPACK), relicId));
    }

    /**
     * Rolls each drop on its own chance and adds a page for each that drops. Relics go through
     * generatedBackpack, which the caller seeds with the player's backpack: a unique relic it already
     * holds (or that an earlier page here gave) turns into accumulated power.
     */
    public static void addProbabilityRewards(ServerPlayer player, List<OpenRewardScreenPayload.RewardPage> pages,
                                             TowerBackpackData generatedBackpack, String roomKey,
                                             List<DeveloperRewardDrop> relicDrops, List<DeveloperRewardDrop> materialDrops,
                                             List<DeveloperRewardDrop> consumableDrops, boolean luckyPocket) {
        RandomSource random = player.getRandom();
        for (DeveloperRewardDrop drop : relicDrops) {
            if (drops(drop, random, luckyPocket)) {
                pages.add(OpenRewardScreenPayload.RewardPage.relic(roomKey, generatedBackpack.addRelicOrReplacement(drop.id())));
            }
        }
        for (DeveloperRewardDrop drop : materialDrops) {
            if (drops(drop, random, luckyPocket)) {
                pages.add(OpenRewardScreenPayload.RewardPage.material(roomKey, drop.id(), 1));
            }
        }
        for (DeveloperRewardDrop drop : consumableDrops) {
            if (drops(drop, random, luckyPocket)) {
                pages.add(new OpenRewardScreenPayload.RewardPage(roomKey, OpenRewardScreenPayload.RewardKind.CONSUMABLE,
                        List.of(), "", "", 0, drop.id(), 1));
            }
        }
    }

    public static boolean hasLuckyPocket(ServerPlayer player) {
        return player.getData(ModAttachments.TOWER_BACKPACK).count(MoonSpireRelics.LUCKY_POCKET) > 0;
    }

    public static void grantRelicReward(ServerPlayer player, String relicId) {
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        String granted = backpack.addRelicOrReplacement(relicId);
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        syncBackpackData(player);
        TowerRunManager.onRelicGranted(player, granted);
    }

    public static void grantMaterialReward(ServerPlayer player, String materialId, int amount) {
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        backpack.addMaterial(materialId, amount);
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        syncBackpackData(player);
    }

    public static void grantConsumableReward(ServerPlayer player, String consumableId, int amount) {
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        backpack.addConsumable(consumableId, amount);
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        syncBackpackData(player);
    }

    /**
     * A one-on-one battle against a mob near the player, only where the dimension allows it. A
     * player without any card first gets the default character's starter cards.
     */
    public static void challenge(ServerPlayer player, int targetId) {
        if (player == null || isInBattle(player)) {
            return;
        }
        if (!TowerDimensionRules.allowsManualChallenge(player.level())) {
            player.displayClientMessage(Component.translatable("message.moonspire.challenge.unavailable"), true);
            return;
        }
        if (!(player.level().getEntity(targetId) instanceof Mob monster) || !monster.isAlive() || fighting(monster)
                || monster.distanceToSqr(player.position()) > CHALLENGE_RANGE * CHALLENGE_RANGE) {
            return;
        }
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS);
        if (cards.collection().isEmpty()) {
            cards = cards.copy();
            DeveloperDataManager.cardsByIds(DeveloperDataManager.defaultCharacterDefinition().starterCardIds()).forEach(cards::addCard);
            player.setData(ModAttachments.PLAYER_CARDS, cards);
            syncCardData(player);
        }
        List<CardInstance> deck = cards.deckCards().stream().map(CardInstance::copyForBattle).toList();
        if (deck.isEmpty()) {
            return;
        }
        float maxHealth = DeveloperDataManager.defaultCharacterDefinition().maxHealth();
        Battle battle = new Battle(null, player.server, new Random());
        battle.players.add(playerCombatant(battle, player, deck, maxHealth, maxHealth));
        battle.enemies.add(monsterCombatant(battle, monster, 0.0F, false));
        begin(battle);
    }

    /**
     * Crafting takes every material of the recipe from the backpack at once, or nothing.
     */
    public static void craftCard(ServerPlayer player, String recipeId, BlockPos forgePos) {
        if (player == null) {
            return;
        }
        CardForgeRecipe recipe = CardForgeRecipes.byId(recipeId).orElse(null);
        if (recipe == null) {
            player.displayClientMessage(Component.translatable("message.moonspire.forge.unknown_recipe"), true);
            return;
        }
        if (forgePos == null || !player.blockPosition().closerThan(forgePos, FORGE_RANGE)
                || !player.level().getBlockState(forgePos).is(ModBlocks.CARD_FORGE.get())) {
            player.displayClientMessage(Component.translatable("message.moonspire.forge_too_far"), true);
            return;
        }
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (CardForgeRecipe.MaterialCost cost : recipe.materials()) {
            costs.merge(TowerBackpackData.cleanMaterialId(cost.materialId()), Math.max(0, cost.amount()), Integer::sum);
        }
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        if (costs.entrySet().stream().anyMatch(cost -> !backpack.hasMaterial(cost.getKey(), cost.getValue()))) {
            player.displayClientMessage(Component.translatable("message.moonspire.forge.not_enough_materials"), true);
            return;
        }
        CardInstance card = MoonSpireCardRegistry.cardInstance(recipe.outputCardId()).orElse(null);
        if (card == null) {
            return;
        }
        costs.forEach(backpack::removeMaterial);
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS).copy();
        cards.addCard(card);
        player.setData(ModAttachments.PLAYER_CARDS, cards);
        syncCardData(player);
        syncBackpackData(player);
        PacketDistributor.sendToPlayer(player, new CraftCardResultPayload(recipe.id(), card));
        TowerRunManager.onCardForgeCrafted(player, forgePos);
    }

    /**
     * Tower rewards belong to TowerRunManager; what it does not know is a training battle's reward.
     * Each page is granted once; finishing drops the pages left.
     */
    public static void selectCardReward(ServerPlayer player, UUID rewardId, int pageIndex, UUID cardInstanceId,
                                        SelectRewardPayload.Action action) {
        if (player == null || rewardId == null
                || TowerRunManager.selectCardReward(player, rewardId, pageIndex, cardInstanceId, action)) {
            return;
        }
        PendingReward reward = REWARDS.get(rewardId);
        if (reward == null || !reward.playerId().equals(player.getUUID())) {
            return;
        }
        if (action == SelectRewardPayload.Action.FINISH_REWARD) {
            REWARDS.remove(rewardId);
            return;
        }
        if (pageIndex < 0 || pageIndex >= reward.pages().size() || reward.claimed().contains(pageIndex)) {
            return;
        }
        OpenRewardScreenPayload.RewardPage page = reward.pages().get(pageIndex);
        boolean granted = switch (action) {
            case TAKE_CARD -> page.kind() == OpenRewardScreenPayload.RewardKind.CARD && grantRewardCard(player, page, cardInstanceId);
            case TAKE_RELIC -> page.kind() == OpenRewardScreenPayload.RewardKind.RELIC && grant(() -> grantRelicReward(player, page.relicId()));
            case TAKE_MATERIAL -> page.kind() == OpenRewardScreenPayload.RewardKind.MATERIAL
                    && grant(() -> grantMaterialReward(player, page.materialId(), page.materialAmount()));
            case TAKE_CONSUMABLE -> page.kind() == OpenRewardScreenPayload.RewardKind.CONSUMABLE
                    && grant(() -> grantConsumableReward(player, page.consumableId(), page.consumableAmount()));
            // Gold belongs to a tower run, so a training reward never has a gold page.
            case TAKE_GOLD, FINISH_REWARD -> false;
        };
        if (granted) {
            reward.claimed().add(pageIndex);
            if (reward.claimed().size() >= reward.pages().size()) {
                REWARDS.remove(rewardId);
            }
        }
    }

    /**
     * Shown to the allies; it changes nothing in the battle.
     */
    public static void setThinking(ServerPlayer player, boolean thinking) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        Combatant combatant = battle.player(player.getUUID());
        if (combatant.thinking != thinking) {
            combatant.thinking = thinking;
            broadcast(battle);
        }
    }

    /**
     * Plays the hand card at handIndex (which must be cardId when one is given) at targetId, or at
     * the selected target when targetId names no living enemy. The answer says whether it was
     * played; the snapshot that follows corrects a client that guessed wrong.
     */
    public static void useCard(ServerPlayer player, long requestId, int handIndex, int targetId, UUID cardId) {
        Battle battle = battleOf(player);
        Combatant combatant = battle == null ? null : battle.player(player.getUUID());
        boolean accepted = false;
        if (combatant != null && canAct(battle, combatant) && handIndex >= 0 && handIndex < combatant.hand.size()) {
            CardInstance card = combatant.hand.get(handIndex);
            accepted = (cardId == null || card.id().equals(cardId))
                    && playCard(battle, combatant, card, targetId, effectiveCost(combatant, card));
        }
        PacketDistributor.sendToPlayer(player, new UseCardResultPayload(requestId, handIndex, cardId, accepted));
        if (battle != null) {
            settle(battle);
        }
    }

    /**
     * Pays the listed hand cards now and moves them to the prepared row, all of them or none.
     */
    public static void prepareCards(ServerPlayer player, List<UUID> cardIds) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        Combatant combatant = battle.player(player.getUUID());
        Set<UUID> ids = new LinkedHashSet<>(cardIds);
        List<CardInstance> cards = new ArrayList<>();
        for (UUID cardId : ids) {
            combatant.hand.stream().filter(card -> card.id().equals(cardId)).findFirst().ifPresent(cards::add);
        }
        int cost = cards.stream().mapToInt(card -> effectiveCost(combatant, card)).sum();
        if (canAct(battle, combatant) && !cards.isEmpty() && cards.size() == ids.size() && cost <= combatant.energy) {
            combatant.energy -= cost;
            combatant.hand.removeAll(cards);
            combatant.prepared.addAll(cards);
        }
        broadcast(battle);
    }

    /**
     * A prepared card was paid when it was prepared, so it plays for free.
     */
    public static void usePreparedCard(ServerPlayer player, long requestId, UUID cardId, int targetId) {
        Battle battle = battleOf(player);
        Combatant combatant = battle == null ? null : battle.player(player.getUUID());
        CardInstance card = combatant == null ? null : combatant.prepared.stream()
                .filter(prepared -> prepared.id().equals(cardId))
                .findFirst()
                .orElse(null);
        boolean accepted = card != null && canAct(battle, combatant) && playCard(battle, combatant, card, targetId, 0);
        PacketDistributor.sendToPlayer(player, new UseCardResultPayload(requestId, -1, cardId, accepted));
        if (battle != null) {
            settle(battle);
        }
    }

    /**
     * Once every living player still online has ended its turn, the monsters act.
     */
    public static void endTurn(ServerPlayer player) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        Combatant combatant = battle.player(player.getUUID());
        if (canAct(battle, combatant)) {
            endTurn(combatant);
            if (battle.players.stream().noneMatch(other -> waitingOn(battle, other))) {
                enemyTurn(battle);
            }
        }
        settle(battle);
    }

    /**
     * A training battle just ends. A tower battle is paused for the whole party: the run takes the
     * healths and lets the room be fought again.
     */
    public static void cancelBattle(ServerPlayer player) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        close(battle);
        if (battle.runId != null) {
            TowerRunManager.onTowerBattlePaused(battle.runId, healths(battle));
            // Back to the room's spawn, out of the trigger box, which would start the battle again at once,
            // with the run's state sent, so the client stops showing the battle's status and the old health.
            for (Combatant combatant : battle.players) {
                ServerPlayer member = onlinePlayer(battle, combatant);
                if (member != null) {
                    TowerRunManager.rescueTowerPlayer(member);
                    TowerRunManager.requestMap(member);
                }
            }
        }
    }

    public static void selectTarget(ServerPlayer player, int targetId) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        Combatant combatant = battle.player(player.getUUID());
        if (livingOpponents(battle, combatant).stream().anyMatch(enemy -> enemy.entityId == targetId)) {
            combatant.selectedTargetId = targetId;
            broadcast(battle);
        }
    }

    public static void selectHandCards(ServerPlayer player, List<UUID> cardIds) {
        Battle battle = battleOf(player);
        if (battle != null) {
            Combatant combatant = battle.player(player.getUUID());
            combatant.selectedHandCards = cardIds;
        }
    }

    /**
     * The draw pile goes out sorted, so looking at it does not tell what comes next.
     */
    public static void requestPile(ServerPlayer player, BattlePileSource source) {
        Battle battle = battleOf(player);
        if (battle == null) {
            return;
        }
        Combatant combatant = battle.player(player.getUUID());
        List<CardInstance> cards = switch (source) {
            case BATTLE_DECK -> combatant.battleDeck;
            case DRAW -> combatant.drawPile.stream()
                    .sorted(Comparator.comparing(CardInstance::cardId).thenComparing(card -> card.id().toString()))
                    .toList();
            case DISCARD -> combatant.discardPile;
            case EXHAUST -> combatant.exhaustPile;
        };
        PacketDistributor.sendToPlayer(player, new BattlePileContentsPayload(source, cards));
    }

    /**
     * The deck is edited in the training ground only, outside a battle and a tower run (whose deck
     * is every card the run gave). The client's copy is resent either way.
     */
    public static void setDeck(ServerPlayer player, List<UUID> deckCardIds) {
        if (player == null) {
            return;
        }
        if (!isInBattle(player) && !TowerRunManager.isInTower(player)
                && TowerDimensionRules.allowsDeckScreen(player.level(), false)) {
            PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS).copy();
            if (cards.setDeck(deckCardIds)) {
                player.setData(ModAttachments.PLAYER_CARDS, cards);
            }
        }
        syncCardData(player);
    }

    /**
     * Rotten flesh heals in battle, during the player's own turn.
     */
    public static void useBackpackConsumable(ServerPlayer player, String consumableId) {
        if (player == null) {
            return;
        }
        String id = MoonSpireConsumables.cleanId(consumableId);
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        Battle battle = battleOf(player);
        Combatant combatant = battle == null ? null : battle.player(player.getUUID());
        String refusal = !MoonSpireConsumables.known(id) ? "message.moonspire.consumable.unknown"
                : !backpack.hasConsumable(id, 1) ? "message.moonspire.consumable.missing"
                : combatant == null || !canAct(battle, combatant) ? "message.moonspire.consumable.battle_only"
                : "";
        if (!refusal.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new UseConsumableResultPayload(id, false, refusal));
            return;
        }
        backpack.removeConsumable(id, 1);
        player.setData(ModAttachments.TOWER_BACKPACK, backpack);
        syncBackpackData(player);
        if (MoonSpireConsumables.ROTTEN_FLESH.equals(id)) {
            heal(combatant, ROTTEN_FLESH_HEAL);
        }
        PacketDistributor.sendToPlayer(player, new UseConsumableResultPayload(id, true, ""));
        settle(battle);
    }

    // ---- battle setup ----

    private static void begin(Battle battle) {
        BATTLES.put(battle.id, battle);
        startRound(battle);
        broadcast(battle);
    }

    /**
     * Relics from the backpack: accumulated power, the quiver and the running shoes.
     */
    private static Combatant playerCombatant(Battle battle, ServerPlayer player, List<CardInstance> deck, float health,
                                             float maxHealth) {
        Combatant combatant = new Combatant(player.getUUID(), null, player.getId(), "minecraft:player", health, maxHealth,
                PLAYER_ENERGY, 0, deck, battle.random);
        TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
        combatant.attackBonus = backpack.count(MoonSpireRelics.ACCUMULATED_POWER);
        combatant.firstRoundEnergy = backpack.count(MoonSpireRelics.RUNNING_SHOES) > 0 ? 1 : 0;
        if (backpack.count(MoonSpireRelics.QUIVER) > 0) {
            addStacks(combatant, BattleEffectType.ABUNDANT_ARROWS, 1);
        }
        return combatant;
    }

    /**
     * The developer data's monster definition sets health, energy, speed, starting effects and the
     * deck; without one (or where it leaves 0) the mob's own health, 1 energy and five copies of its
     * monster card are used. A split half (maxHealthOverride above 0) is spawned by the battle.
     */
    private static Combatant monsterCombatant(Battle battle, Mob mob, float maxHealthOverride, boolean spawned) {
        String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        DeveloperMonsterDefinition definition = DeveloperDataManager.monsterDefinition(entityTypeId).orElse(null);
        float maxHealth = maxHealthOverride > 0.0F ? maxHealthOverride
                : definition != null && definition.maxHealth() > 0.0F ? definition.maxHealth()
                : mob.getMaxHealth() > 0.0F ? mob.getMaxHealth() : FALLBACK_MONSTER_HEALTH;
        int energy = definition != null && definition.energy() > 0 ? definition.energy() : MONSTER_ENERGY;
        List<CardInstance> deck = monsterDeck(entityTypeId, definition);
        Combatant combatant = new Combatant(null, mob, mob.getId(), entityTypeId, maxHealth, maxHealth, energy,
                definition == null ? 0 : definition.speed(), deck, battle.random);
        combatant.spawned = spawned;
        combatant.rewardCardIds = definition != null && definition.rewardOverride() ? definition.rewardCardIds()
                : deck.stream().map(CardInstance::cardId).distinct().toList();
        for (DeveloperMonsterInitialEffect effect : definition == null ? List.<DeveloperMonsterInitialEffect>of() : definition.initialEffects()) {
            if (effect.isEffective()) {
                addStacks(combatant, effect.effectType().orElseThrow(), effect.amount());
            }
        }
        // The mob stands still while the cards fight.
        mob.setNoAi(true);
        return combatant;
    }

    private static List<CardInstance> monsterDeck(String entityTypeId, DeveloperMonsterDefinition definition) {
        if (definition != null && definition.deckOverride()) {
            List<CardInstance> cards = DeveloperDataManager.cardsByIds(definition.deckCardIds());
            if (!cards.isEmpty()) {
                return cards;
            }
        }
        String cardId = MoonSpireCardRegistry.registeredDeveloperId("monster_" + entityTypeId);
        List<CardInstance> deck = new ArrayList<>();
        for (int i = 0; i < MONSTER_DECK_COPIES; i++) {
            deck.add(MoonSpireCardRegistry.cardInstance(cardId)
                    .orElseGet(() -> CardInstance.simpleMonsterCard(cardId, 1, FALLBACK_MONSTER_DAMAGE, 0)));
        }
        return deck;
    }

    // ---- rules ----

    private static int effectiveCost(Combatant combatant, CardInstance card) {
        return Math.max(0, card.cost() - combatant.costReductions.getOrDefault(card.id(), 0)
                - card.enchantmentLevel(CardEnchantment.QUICK_CHARGE));
    }

    static boolean canAct(Battle battle, Combatant combatant) {
        return battle.outcome() == null && combatant.alive() && !combatant.endedTurn;
    }

    /**
     * Checks, pays and resolves one card that is in the user's hand, prepared row or intents. A card
     * aimed at one enemy needs one it can reach; a bow shot needs an arrow. It returns false,
     * changing nothing, when the card cannot be played.
     */
    private static boolean playCard(Battle battle, Combatant user, CardInstance card, int targetId, int cost) {
        if (cost > user.energy) {
            return false;
        }
        Combatant target = null;
        if (card.effects().stream().anyMatch(effect -> effect.target() == CardTarget.SINGLE_ENEMY)) {
            target = chooseTarget(battle, user, card, targetId);
            if (target == null) {
                return false;
            }
        }
        CardInstance arrow = null;
        if (card.hasEffect(CardEffectKind.CONSUME_ARROW) && stacks(user, BattleEffectType.ABUNDANT_ARROWS) <= 0) {
            arrow = arrowFor(user, card);
            if (arrow == null) {
                return false;
            }
        }
        user.energy -= cost;
        user.hand.remove(card);
        user.prepared.remove(card);
        if (arrow != null) {
            user.hand.remove(arrow);
            user.exhaustPile.add(arrow);
        }
        if (card.effects().stream().anyMatch(effect -> CardInstance.isAttackDamageEffect(effect.kind()) && effect.amount() > 0)) {
            battle.actorIds.add(user.entityId);
        }
        for (CardInstance.Effect effect : card.effects()) {
            applyEffect(battle, user, card, effect, target);
        }
        // LOYALTY brings the card back to the hand its first plays; DURABILITY spares an EXHAUST
        // card from exhausting its first plays.
        int plays = user.plays.merge(card.id(), 1, Integer::sum);
        if (plays <= card.enchantmentLevel(CardEnchantment.LOYALTY)) {
            user.hand.add(card);
        } else if (card.hasEffect(CardEffectKind.EXHAUST) && plays > card.enchantmentLevel(CardEnchantment.DURABILITY)) {
            user.exhaustPile.add(card);
        } else {
            user.discardPile.add(card);
        }
        user.selectedHandCards = List.of();
        return true;
    }

    private static void applyEffect(Battle battle, Combatant user, CardInstance card, CardInstance.Effect effect, Combatant target) {
        List<Combatant> targets = switch (effect.target()) {
            case SELF -> List.of(user);
            case SINGLE_ENEMY -> target == null || !target.alive() ? List.of() : List.of(target);
            case ALL_ENEMIES -> livingOpponents(battle, user);
        };
        int amount = effect.amount();
        switch (effect.kind()) {
            case DAMAGE, CONSUME_ARROW -> targets.forEach(each -> attack(battle, user, card, each, amount,
                    effect.target() == CardTarget.SINGLE_ENEMY));
            case BLOCK -> targets.forEach(each -> each.block += amount + CardEnchantment.ceilPercent(amount,
                    CardEnchantment.protectionPercent(card.enchantmentLevel(CardEnchantment.PROTECTION))));
            case DRAW -> targets.forEach(each -> draw(battle, each, amount));
            case GLOWING -> targets.forEach(each -> addStacks(each, BattleEffectType.GLOWING, amount));
            // EXHAUST, RETAIN, RETAIN_REDUCE_COST, REMOTE and ARROW act on where the card goes, when
            // it is kept, what it may aim at and what a bow shoots (playCard, endTurn).
            default -> {
            }
        }
    }

    /**
     * Against an opponent the damage gets the attacker's and the card's bonuses, and the card's
     * FIRE_ASPECT and SWEEPING_EDGE; a card hitting its own user hits plainly.
     */
    private static void attack(Battle battle, Combatant user, CardInstance card, Combatant target, int amount, boolean singleTarget) {
        if (amount <= 0 || !target.alive()) {
            return;
        }
        if (target.isPlayer() == user.isPlayer()) {
            dealDamage(battle, target, amount, 0);
            return;
        }
        int damage = attackDamage(user, card, amount);
        dealDamage(battle, target, damage,
                CardEnchantment.armorPiercingBonus(card.enchantmentLevel(CardEnchantment.ARMOR_PIERCING)));
        int burn = CardEnchantment.fireAspectBurn(card.enchantmentLevel(CardEnchantment.FIRE_ASPECT));
        if (burn > 0 && target.alive()) {
            addStacks(target, BattleEffectType.BURNING, burn);
        }
        int sweep = singleTarget ? CardEnchantment.ceilPercent(damage,
                CardEnchantment.sweepingPercent(card.enchantmentLevel(CardEnchantment.SWEEPING_EDGE))) : 0;
        if (sweep > 0) {
            livingOpponents(battle, user).stream().filter(other -> other != target)
                    .forEach(other -> dealDamage(battle, other, sweep, 0));
        }
    }

    /**
     * For example 6 from an attacker with 1 accumulated power and a SHARPNESS 1 card: 6 + 1 + 3 = 10.
     */
    private static int attackDamage(Combatant attacker, CardInstance card, int amount) {
        return amount + attacker.attackBonus
                + CardEnchantment.sharpnessBonus(card.enchantmentLevel(CardEnchantment.SHARPNESS));
    }

    /**
     * Block takes the hit first, except the ignoredBlock part of it (ARMOR_PIERCING; all of it for
     * BURNING): 8 damage against 5 block leaves 0 block and costs 3 health.
     */
    private static void dealDamage(Battle battle, Combatant target, int damage, int ignoredBlock) {
        if (damage <= 0 || !target.alive()) {
            return;
        }
        int absorbed = Math.min(Math.max(0, target.block - ignoredBlock), damage);
        target.block -= absorbed;
        target.health = Math.max(0.0F, target.health - (damage - absorbed));
        if (!target.alive() && target.mob != null) {
            int split = stacks(target, BattleEffectType.SPLIT);
            if (split > 0) {
                split(battle, target, split);
            }
            target.mob.discard();
        }
    }

    /**
     * Two mobs of the fallen one's kind take its place, each with half its health (a slime one
     * size smaller) and one SPLIT less, and queue their cards at once.
     */
    private static void split(Battle battle, Combatant fallen, int split) {
        if (!(fallen.mob.level() instanceof ServerLevel level)) {
            return;
        }
        float maxHealth = (float) Math.ceil(fallen.maxHealth / 2.0F);
        for (int i = 0; i < 2; i++) {
            Entity created = fallen.mob.getType().create(level);
            if (!(created instanceof Mob half)) {
                return;
            }
            if (fallen.mob instanceof Slime slime && half instanceof Slime halfSlime) {
                halfSlime.setSize(Math.max(1, slime.getSize() - 1), true);
            }
            half.moveTo(fallen.mob.getX() + (i == 0 ? -0.6D : 0.6D), fallen.mob.getY(), fallen.mob.getZ(), fallen.mob.getYRot(), 0.0F);
            level.addFreshEntity(half);
            Combatant combatant = monsterCombatant(battle, half, maxHealth, true);
            addStacks(combatant, BattleEffectType.SPLIT, split - 1 - stacks(combatant, BattleEffectType.SPLIT));
            battle.enemies.add(combatant);
            planIntents(battle, combatant);
        }
    }

    static void heal(Combatant combatant, float amount) {
        combatant.health = Math.min(combatant.maxHealth, combatant.health + amount);
    }

    /**
     * An empty draw pile is refilled from the shuffled discard pile; a full hand stops drawing.
     */
    static void draw(Battle battle, Combatant combatant, int count) {
        for (int i = 0; i < count && combatant.hand.size() < MAX_HAND; i++) {
            if (combatant.drawPile.isEmpty()) {
                if (combatant.discardPile.isEmpty()) {
                    return;
                }
                combatant.drawPile.addAll(combatant.discardPile);
                combatant.discardPile.clear();
                Collections.shuffle(combatant.drawPile, battle.random);
            }
            combatant.hand.add(combatant.drawPile.removeFirst());
        }
    }

    private static void startRound(Battle battle) {
        battle.round++;
        boolean darkness = battle.enemies.stream()
                .anyMatch(enemy -> enemy.alive() && stacks(enemy, BattleEffectType.DARKNESS) > 0);
        for (Combatant player : battle.players) {
            if (!player.alive()) {
                continue;
            }
            player.block = 0;
            player.endedTurn = false;
            player.energy = player.maxEnergy + (battle.round == 1 ? player.firstRoundEnergy : 0);
            draw(battle, player, darkness ? TURN_DRAW - 1 : TURN_DRAW);
        }
        for (Combatant enemy : List.copyOf(battle.enemies)) {
            if (enemy.alive() && enemy.intents.isEmpty()) {
                planIntents(battle, enemy);
            }
        }
    }

    /**
     * The monster fills its hand, then queues hand cards in order while their cost (at least 1
     * each) fits its energy, always at least one; a card aimed at one enemy picks a random living
     * player.
     */
    static void planIntents(Battle battle, Combatant monster) {
        draw(battle, monster, MONSTER_HAND - monster.hand.size());
        int budget = monster.maxEnergy;
        for (CardInstance card : List.copyOf(monster.hand)) {
            int cost = Math.max(1, card.cost());
            if (!monster.intents.isEmpty() && cost > budget) {
                continue;
            }
            budget -= cost;
            monster.hand.remove(card);
            monster.intents.add(card);
            List<Combatant> players = livingOpponents(battle, monster);
            boolean aimed = card.effects().stream().anyMatch(effect -> effect.target() == CardTarget.SINGLE_ENEMY);
            monster.intentTargets.add(aimed && !players.isEmpty() ? players.get(battle.random.nextInt(players.size())) : null);
        }
    }

    /**
     * Unplayed cards go to the discard pile, except RETAIN ones, which stay in the hand and get
     * cheaper by their RETAIN_REDUCE_COST.
     */
    private static void endTurn(Combatant player) {
        player.endedTurn = true;
        for (CardInstance card : List.copyOf(player.hand)) {
            if (!card.hasEffect(CardEffectKind.RETAIN)) {
                player.hand.remove(card);
                player.discardPile.add(card);
                continue;
            }
            int reduction = card.effects().stream()
                    .filter(effect -> effect.kind() == CardEffectKind.RETAIN_REDUCE_COST)
                    .mapToInt(CardInstance.Effect::amount)
                    .sum();
            if (reduction > 0) {
                player.costReductions.merge(card.id(), reduction, Integer::sum);
            }
        }
    }

    /**
     * The monsters act, fastest first, then the round ends: BURNING hurts (through block) and every
     * fading effect loses a stack. A new round follows unless a side is down.
     */
    private static void enemyTurn(Battle battle) {
        List<Combatant> order = battle.enemies.stream()
                .filter(Combatant::alive)
                .sorted(Comparator.comparingInt((Combatant enemy) -> enemy.speed).reversed())
                .toList();
        for (Combatant enemy : order) {
            if (battle.outcome() != null) {
                break;
            }
            if (!enemy.alive()) {
                continue;
            }
            enemy.block = 0;
            for (int i = 0; i < enemy.intents.size() && battle.outcome() == null; i++) {
                CardInstance card = enemy.intents.get(i);
                Combatant target = enemy.intentTargets.get(i);
                if (!playCard(battle, enemy, card, target == null ? -1 : target.entityId, 0)) {
                    enemy.discardPile.add(card);
                }
            }
            enemy.intents.clear();
            enemy.intentTargets.clear();
        }
        for (Combatant combatant : battle.all()) {
            if (!combatant.alive()) {
                continue;
            }
            int burning = stacks(combatant, BattleEffectType.BURNING);
            if (burning > 0) {
                dealDamage(battle, combatant, burning, Integer.MAX_VALUE);
                addStacks(combatant, BattleEffectType.BURNING, -1);
            }
            addStacks(combatant, BattleEffectType.GLOWING, -1);
            addStacks(combatant, BattleEffectType.DARKNESS, -1);
        }
        if (battle.outcome() == null) {
            startRound(battle);
        }
    }

    private static int stacks(Combatant combatant, BattleEffectType type) {
        return combatant.effects.getOrDefault(type, 0);
    }

    /**
     * Stacks never go below 0.
     */
    private static void addStacks(Combatant combatant, BattleEffectType type, int delta) {
        int next = Math.max(0, stacks(combatant, type) + delta);
        if (next == 0) {
            combatant.effects.remove(type);
        } else {
            combatant.effects.put(type, next);
        }
    }

    /**
     * The named opponent (null when the card cannot reach it), else the user's selected one, else
     * the first it can reach.
     */
    private static Combatant chooseTarget(Battle battle, Combatant user, CardInstance card, int targetId) {
        List<Combatant> opponents = livingOpponents(battle, user);
        List<Combatant> reachable = opponents.stream().filter(opponent -> reaches(user, card, opponent, opponents)).toList();
        Combatant named = opponents.stream().filter(opponent -> opponent.entityId == targetId).findFirst().orElse(null);
        if (named != null) {
            return reachable.contains(named) ? named : null;
        }
        return reachable.stream().filter(opponent -> opponent.entityId == user.selectedTargetId).findFirst()
                .orElse(reachable.isEmpty() ? null : reachable.getFirst());
    }

    /**
     * A monster reaches every player; a player's card the front enemy, a GLOWING one, or with REMOTE
     * any.
     */
    private static boolean reaches(Combatant user, CardInstance card, Combatant target, List<Combatant> opponents) {
        return !user.isPlayer() || card.hasEffect(CardEffectKind.REMOTE)
                || stacks(target, BattleEffectType.GLOWING) > 0 || target == opponents.getFirst();
    }

    /**
     * The arrow the user picked with SelectHandCardsPayload, else the first ARROW card in its hand.
     */
    private static CardInstance arrowFor(Combatant user, CardInstance bow) {
        List<CardInstance> arrows = user.hand.stream()
                .filter(card -> !card.id().equals(bow.id()) && card.hasEffect(CardEffectKind.ARROW))
                .toList();
        return arrows.stream().filter(arrow -> user.selectedHandCards.contains(arrow.id())).findFirst()
                .orElse(arrows.isEmpty() ? null : arrows.getFirst());
    }

    private static List<Combatant> livingOpponents(Battle battle, Combatant user) {
        return (user.isPlayer() ? battle.enemies : battle.players).stream().filter(Combatant::alive).toList();
    }

    /**
     * A player who left the server is not waited on.
     */
    private static boolean waitingOn(Battle battle, Combatant player) {
        return player.alive() && !player.endedTurn && onlinePlayer(battle, player) != null;
    }

    private static boolean fighting(Mob mob) {
        return BATTLES.values().stream().anyMatch(battle -> battle.enemies.stream().anyMatch(enemy -> enemy.mob == mob));
    }

    private static boolean drops(DeveloperRewardDrop drop, RandomSource random, boolean luckyPocket) {
        return random.nextFloat() < drop.probability() || luckyPocket && random.nextFloat() < drop.probability();
    }

    private static boolean grantRewardCard(ServerPlayer player, OpenRewardScreenPayload.RewardPage page, UUID cardInstanceId) {
        CardInstance selected = page.cards().stream()
                .filter(card -> card.id().equals(cardInstanceId))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            return false;
        }
        PlayerCardData cards = player.getData(ModAttachments.PLAYER_CARDS).copy();
        cards.addCard(selected.copyForBattle());
        player.setData(ModAttachments.PLAYER_CARDS, cards);
        syncCardData(player);
        return true;
    }

    private static boolean grant(Runnable grant) {
        grant.run();
        return true;
    }

    // ---- ending and sending ----

    private static Battle battleOf(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        for (Battle battle : BATTLES.values()) {
            if (battle.player(player.getUUID()) != null) {
                return battle;
            }
        }
        return null;
    }

    /**
     * Sends the battle on, or ends it once a side is down.
     */
    private static void settle(Battle battle) {
        Outcome outcome = battle.outcome();
        if (outcome == null) {
            broadcast(battle);
        } else {
            finish(battle, outcome == Outcome.VICTORY);
        }
    }

    /**
     * A tower battle reports to its run. A won training battle offers each player the defeated
     * monsters' rewards.
     */
    private static void finish(Battle battle, boolean victory) {
        close(battle);
        List<MonsterRewardPool> pools = !victory ? List.of() : battle.enemies.stream()
                .filter(enemy -> !enemy.spawned)
                .map(enemy -> new MonsterRewardPool(enemy.entityTypeId, enemy.rewardCardIds))
                .toList();
        if (battle.runId != null) {
            TowerRunManager.onBattleFinished(battle.runId, victory, healths(battle), pools);
            return;
        }
        for (Combatant combatant : battle.players) {
            ServerPlayer player = onlinePlayer(battle, combatant);
            if (player == null) {
                continue;
            }
            if (!victory) {
                player.displayClientMessage(Component.translatable("message.moonspire.battle.defeat"), true);
                continue;
            }
            List<OpenRewardScreenPayload.RewardPage> pages = new ArrayList<>(rewardPages(player, pools));
            if (!pages.isEmpty()) {
                UUID rewardId = UUID.randomUUID();
                REWARDS.put(rewardId, new PendingReward(player.getUUID(), pages, new HashSet<>()));
                PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
            }
        }
    }

    /**
     * Removes the battle, clears away split halves, lets surviving mobs move again and tells the
     * players it is over.
     */
    private static void close(Battle battle) {
        BATTLES.remove(battle.id);
        for (Combatant enemy : battle.enemies) {
            if (enemy.mob == null || enemy.mob.isRemoved()) {
                continue;
            }
            if (enemy.spawned) {
                enemy.mob.discard();
            } else {
                enemy.mob.setNoAi(false);
            }
        }
        for (Combatant combatant : battle.players) {
            ServerPlayer player = onlinePlayer(battle, combatant);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new BattleSnapshotPayload(BattleSnapshot.inactive()));
            }
        }
    }

    private static Map<UUID, Float> healths(Battle battle) {
        Map<UUID, Float> healths = new LinkedHashMap<>();
        battle.players.forEach(player -> healths.put(player.playerId, player.health));
        return healths;
    }

    private static ServerPlayer onlinePlayer(Battle battle, Combatant combatant) {
        ServerPlayer player = battle.server.getPlayerList().getPlayer(combatant.playerId);
        if (player != null) {
            combatant.entityId = player.getId();
        }
        return player;
    }

    private static void broadcast(Battle battle) {
        battle.sequence++;
        for (Combatant combatant : battle.players) {
            ServerPlayer player = onlinePlayer(battle, combatant);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new BattleSnapshotPayload(snapshotFor(battle, combatant)));
            }
        }
        battle.actorIds.clear();
    }

    /**
     * The viewer's hand shows the costs it would pay now.
     */
    static BattleSnapshot snapshotFor(Battle battle, Combatant viewer) {
        Combatant focus = battle.enemies.stream()
                .filter(enemy -> enemy.alive() && enemy.entityId == viewer.selectedTargetId)
                .findFirst()
                .orElse(battle.enemies.stream().filter(Combatant::alive).findFirst().orElse(null));
        List<BattleSnapshot.Combatant> combatants = new ArrayList<>();
        List<BattleEntityCardsSnapshot> entityHands = new ArrayList<>();
        for (Combatant combatant : battle.all()) {
            combatants.add(new BattleSnapshot.Combatant(combatant.entityId, combatant.isPlayer(), combatant.health,
                    combatant.maxHealth, combatant.block, combatant.effects, combatant.endedTurn, combatant.thinking));
            if (combatant != viewer && combatant.alive() && !combatant.hand.isEmpty()) {
                entityHands.add(new BattleEntityCardsSnapshot(combatant.entityId, combatant.hand));
            }
        }
        List<BattleEnemyIntentSnapshot> enemyIntents = battle.enemies.stream()
                .filter(Combatant::alive)
                .map(enemy -> new BattleEnemyIntentSnapshot(enemy.entityId, enemy.intents,
                        enemy.intentTargets.stream().map(target -> target == null ? -1 : target.entityId).toList()))
                .toList();
        List<CardInstance> hand = viewer.hand.stream().map(card -> withCost(card, effectiveCost(viewer, card))).toList();
        return new BattleSnapshot(true, battle.id, battle.sequence, battle.round, viewer.energy, viewer.maxEnergy,
                viewer.health, viewer.maxHealth, viewer.selectedTargetId, hand, viewer.prepared,
                viewer.drawPile.size(), viewer.discardPile.size(), viewer.exhaustPile.size(), combatants,
                focus == null ? List.of() : focus.hand,
                focus == null || focus.intents.isEmpty() ? null : focus.intents.getFirst(),
                focus == null ? List.of() : focus.intents,
                enemyIntents, entityHands, battle.actorIds);
    }

    private static CardInstance withCost(CardInstance card, int cost) {
        if (card.cost() == cost) {
            return card;
        }
        return new CardInstance(card.id(), card.cardId(), card.displayName(), card.nameKey(), card.description(), cost,
                card.effects(), card.sourceType(), card.artPath(), card.artItemId(), card.heldItemId(), card.artOffsetX(),
                card.artOffsetY(), card.artScale(), card.faceId(), card.enchantments());
    }

    // ---- state ----

    enum Outcome {
        VICTORY,
        DEFEAT
    }

    /**
     * One battle. runId is null for a training battle; server is null only in tests.
     */
    static final class Battle {
        final UUID id = UUID.randomUUID();
        final UUID runId;
        final MinecraftServer server;
        final Random random;
        final List<Combatant> players = new ArrayList<>();
        final List<Combatant> enemies = new ArrayList<>();
        // Who attacked since the last snapshot, for the clients' animations.
        final List<Integer> actorIds = new ArrayList<>();
        long sequence;
        int round;

        Battle(UUID runId, MinecraftServer server, Random random) {
            this.runId = runId;
            this.server = server;
            this.random = random;
        }

        Combatant player(UUID playerId) {
            return players.stream().filter(player -> player.playerId.equals(playerId)).findFirst().orElse(null);
        }

        List<Combatant> all() {
            List<Combatant> all = new ArrayList<>(players);
            all.addAll(enemies);
            return all;
        }

        /**
         * The players win as soon as no monster stands, even if they fell in the same blow.
         */
        Outcome outcome() {
            if (enemies.stream().noneMatch(Combatant::alive)) {
                return Outcome.VICTORY;
            }
            return players.stream().noneMatch(Combatant::alive) ? Outcome.DEFEAT : null;
        }
    }

    /**
     * A player (playerId set) or a monster (mob set) in a battle, with its piles.
     */
    static final class Combatant {
        final UUID playerId;
        final Mob mob;
        int entityId;
        final String entityTypeId;
        float health;
        final float maxHealth;
        int block;
        int energy;
        final int maxEnergy;
        final int speed;
        int attackBonus;
        int firstRoundEnergy;
        final Map<BattleEffectType, Integer> effects = new EnumMap<>(BattleEffectType.class);
        final List<CardInstance> battleDeck;
        final List<CardInstance> drawPile;
        final List<CardInstance> hand = new ArrayList<>();
        final List<CardInstance> discardPile = new ArrayList<>();
        final List<CardInstance> exhaustPile = new ArrayList<>();
        final List<CardInstance> prepared = new ArrayList<>();
        final List<CardInstance> intents = new ArrayList<>();
        final List<Combatant> intentTargets = new ArrayList<>();
        final Map<UUID, Integer> costReductions = new HashMap<>();
        final Map<UUID, Integer> plays = new HashMap<>();
        boolean endedTurn;
        boolean thinking;
        int selectedTargetId = -1;
        List<UUID> selectedHandCards = List.of();
        boolean spawned;
        List<String> rewardCardIds = List.of();

        Combatant(UUID playerId, Mob mob, int entityId, String entityTypeId, float health, float maxHealth, int maxEnergy,
                  int speed, List<CardInstance> deck, Random random) {
            this.playerId = playerId;
            this.mob = mob;
            this.entityId = entityId;
            this.entityTypeId = entityTypeId;
            this.health = Math.min(health, maxHealth);
            this.maxHealth = maxHealth;
            this.maxEnergy = maxEnergy;
            this.speed = speed;
            this.battleDeck = List.copyOf(deck);
            this.drawPile = new ArrayList<>(deck);
            Collections.shuffle(drawPile, random);
        }

        boolean isPlayer() {
            return playerId != null;
        }

        boolean alive() {
            return health > 0.0F;
        }
    }

    private record PendingReward(UUID playerId, List<OpenRewardScreenPayload.RewardPage> pages, Set<Integer> claimed) {
    }
}
