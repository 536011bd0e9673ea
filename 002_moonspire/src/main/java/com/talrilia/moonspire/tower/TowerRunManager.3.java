package com.talrilia.moonspire.tower;
import com.talrilia.moonspire.battle.BattleManager;
import com.talrilia.moonspire.card.CardEnchantment;
import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.developer.DeveloperRoomDefinition;
import com.talrilia.moonspire.developer.DeveloperRoomType;
import com.talrilia.moonspire.entity.MerchantEntity;
import com.talrilia.moonspire.network.OpenCardForgeScreenPayload;
import com.talrilia.moonspire.network.OpenRewardScreenPayload;
import com.talrilia.moonspire.network.SelectRewardPayload;
import com.talrilia.moonspire.network.TowerRunSnapshotPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.registry.ModBlocks;
import com.talrilia.moonspire.relic.MoonSpireRelics;
import com.talrilia.moonspire.relic.TowerBackpackData;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side tower run state, kept in static maps keyed by run, player or reward id.
 */
public final class TowerRunManager {
	public static final ResourceKey<Level> TOWER_LEVEL = ResourceKey.create(
			Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath("moonspire", "tower")
	);

	private static final BlockPos PREP_LOBBY_ORIGIN = new BlockPos(-288, 96, -96);

	/**
	 * These maps are plain HashMaps and are not synchronized, so they should only be touched from
	 * the server thread.
	 */
	private static final Map<UUID, TowerRun> RUNS = new HashMap<>();
	private static final Set<UUID> LOBBY_PLAYERS = new HashSet<>();
	private static final Map<UUID, PendingTowerReward> REWARDS = new HashMap<>();
	private static LobbyPlacement prepLobbyPlacement;
	private static String prepLobbyRoomId = "";
	private static DeveloperRoomDefinition prepLobbyRoom;
	private static long prepLobbyStableAfterTick;
	/**
	 * A LinkedHashMap keeps pending restores in the order players were queued.
	 */
	private static final Map<UUID, PendingLobbyRestore> PENDING_LOBBY_RESTORES = new LinkedHashMap<>();

	private enum TowerPhase {
		MAP,
		ROOM_READY,
		BATTLE,
		REWARD
	}

	private enum CleanupPolicy {
		REQUIRED_TARGET,
		OLD_ROOM_AFTER_ENTER,
		RUN_BACKGROUND,
		HISTORICAL_LEGACY,
		RUN_END,
		BACKGROUND
	}

	private record LobbyPlacement(BlockPos origin, Vec3 spawn, float spawnYaw, AABB triggerBox) {
	}

	private record PendingLobbyRestore(boolean capturedBackup) {
	}

	/**
	 * Ends every run and returns each player with an active backup to either the prep lobby or
	 * their saved state.
	 */
	public static void abortAllForDeveloperDataChange(MinecraftServer server) {
		if (server == null) {
			return;
		}
		cancelAllCharacterSelections(server, Component.translatable("message.moonspire.tower.developer_data_changed"));
		// The ids are captured before any run is ended, so every battle tied to a run is aborted
		// even if endRun changes RUNS.
		Set<UUID> runIds = new HashSet<>(RUNS.keySet());
		if (!runIds.isEmpty()) {
			BattleManager.abortTowerBattlesForRuns(runIds);
		}
		// This loops over a copy so endRun can change RUNS without breaking the loop.
		for (TowerRun run : List.copyOf(RUNS.values())) {
			endRun(run, false, true, Component.translatable("message.moonspire.tower.developer_data_changed"));
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			TowerPlayerBackup backup = player.getData(ModAttachments.TOWER_BACKUP);
			if (!backup.active()) {
				continue;
			}
			PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
			// Lobby backups try to put the player back into the rebuilt lobby first. They fall
			// back to a full restore if the lobby can't be placed or the shell restore fails.
			if (isLobbyBackup(backup)) {
				LobbyPlacement lobby = ensurePrepLobby(server);
				if (lobby != null && restoreLobbyShell(player, lobby, true, 0, 1)) {
					LOBBY_PLAYERS.add(player.getUUID());
					sendLobbySnapshot(player, true, playerInLobbyTrigger(player, lobby));
				} else {
					LOBBY_PLAYERS.remove(player.getUUID());
					clearTowerPortalContact(player);
					sendLobbySnapshot(player, false, false);
					backup.restore(player, true);
					// The restored backup is written back so its updated state persists on the
					// player.
					player.setData(ModAttachments.TOWER_BACKUP, backup);
					BattleManager.syncCardData(player);
				}
			} else {
				LOBBY_PLAYERS.remove(player.getUUID());
				clearTowerPortalContact(player);
				sendLobbySnapshot(player, false, false);
				backup.restore(player, true);
				player.setData(ModAttachments.TOWER_BACKUP, backup);
				BattleManager.syncCardData(player);
			}
			player.displayClientMessage(Component.translatable("message.moonspire.tower.developer_data_changed"), false);
		}
	}

	public static void refreshPrepLobbyForDeveloperDataChange(MinecraftServer server) {
		resetPrepLobby(server, true);
	}

	/**
	 * The cached lobby fields are cleared even when server is null, so the next ensurePrepLobby
	 * always rebuilds from scratch.
	 */
	public static void resetPrepLobby(MinecraftServer server, boolean restoreLobbyPlayers) {
		prepLobbyPlacement = null;
		prepLobbyRoomId = "";
		prepLobbyRoom = null;
		prepLobbyStableAfterTick = 0L;
		if (server == null) {
			return;
		}
		ServerLevel level = server.getLevel(TOWER_LEVEL);
		if (level != null) {
			enqueueGenerationCleanup(
					level,
					"prep_lobby_reset",
					List.of(generationArea(PREP_LOBBY_ORIGIN)),
					CleanupPolicy.BACKGROUND,
					true,
					"prep_lobby_reset"
			);
		}
		if (restoreLobbyPlayers) {
			List<ServerPlayer> lobbyPlayers = server.getPlayerList().getPlayers().stream()
					.filter(TowerRunManager::isInTowerLobby)
					.toList();
			if (!lobbyPlayers.isEmpty()) {
				LobbyPlacement lobby = ensurePrepLobby(server);
				if (lobby != null) {
					// This holds the lobby unstable for at least 4 more ticks. Math.max keeps any
					// later deadline already set.
					prepLobbyStableAfterTick = Math.max(prepLobbyStableAfterTick, currentServerTick() + 4L);
					for (ServerPlayer player : lobbyPlayers) {
						restoreLobbyShell(player, lobby, false, 0, 1);
						// Each lobby player is queued again so they are finished once the lobby is
						// stable.
						PENDING_LOBBY_RESTORES.put(player.getUUID(), new PendingLobbyRestore(false));
					}
				}
			}
		}
	}

	public static void requestMap(ServerPlayer player) {
		TowerRun run = activeRun(player);
		if (run == null) {
			PacketDistributor.sendToPlayer(player, new TowerRunSnapshotPayload(TowerRunSnapshot.inactive(), false));
			return;
		}
		syncPlayer(run, player, true);
	}

	/**
	 * A vote is recorded only while the run is on the map with no room pending or generating. The
	 * start spawn must be set and the node must be one of the currently available nodes.
	 */
	public static void selectNode(ServerPlayer player, String nodeId) {
		TowerRun run = activeRun(player);
		if (run == null || nodeId == null || nodeId.isBlank()) {
			return;
		}
		if (run.phase != TowerPhase.MAP || run.pendingArea != null || run.pendingRoomGeneration != null || run.startSpawnPos == null || !run.availableNodeIds().contains(nodeId)) {
			// On a rejected vote the caller is resynced so the client drops the stale choice.
			syncPlayer(run, player, true);
			return;
		}
		run.votes.put(player.getUUID(), nodeId);
		// The vote settles only once every online member has voted. Offline members are not waited
		// on.
		if (allOnlineMembersVoted(run, onlineMembers(run))) {
			settleVote(run);
		} else {
			sync(run, true);
		}
	}

	/**
	 * This returns false only for an unknown reward or one owned by another player. Otherwise the
	 * request counts as handled, even when nothing is granted.
	 */
	public static boolean selectCardReward(ServerPlayer player, UUID rewardId, int pageIndex, UUID cardInstanceId, SelectRewardPayload.Action action) {
		if (player == null || rewardId == null) {
			return false;
		}
		PendingTowerReward reward = REWARDS.get(rewardId);
		if (reward == null || !reward.playerId().equals(player.getUUID())) {
			return false;
		}
		TowerRun run = RUNS.get(reward.runId());
		// If the run has already ended, the orphaned reward is dropped.
		if (run == null) {
			REWARDS.remove(rewardId);
			return true;
		}
		// Finishing forfeits any unclaimed pages and releases this player from the reward wait.
		if (action == SelectRewardPayload.Action.FINISH_REWARD) {
			REWARDS.remove(rewardId);
			run.pendingRewardPlayers.remove(player.getUUID());
			if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
				sync(run, false);
			}
			return true;
		}
		OpenRewardScreenPayload.RewardPage page = reward.page(pageIndex);
		// An already claimed page is ignored, so repeated packets can't grant the same page twice.
		if (page == null || reward.claimed(pageIndex)) {
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_RELIC) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.RELIC) {
				return true;
			}
			BattleManager.grantRelicReward(player, page.relicId());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_MATERIAL) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.MATERIAL) {
				return true;
			}
			BattleManager.grantMaterialReward(player, page.materialId(), page.materialAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_CONSUMABLE) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.CONSUMABLE) {
				return true;
			}
			BattleManager.grantConsumableReward(player, page.consumableId(), page.consumableAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			}
			return true;
		}
		if (action == SelectRewardPayload.Action.TAKE_GOLD) {
			if (page.kind() != OpenRewardScreenPayload.RewardKind.GOLD) {
				return true;
			}
			addGold(run, player.getUUID(), page.goldAmount());
			reward.claim(pageIndex);
			if (reward.allClaimed()) {
				REWARDS.remove(rewardId);
				run.pendingRewardPlayers.remove(player.getUUID());
				if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
					sync(run, false);
				}
			} else {
				syncPlayer(run, player, false);
			}
			return true;
		}
		// A card page needs a card id that is one of the cards offered on that page.
		if (page.kind() != OpenRewardScreenPayload.RewardKind.CARD || cardInstanceId == null) {
			return true;
		}
		CardInstance selected = page.cards().stream()
				.filter(card -> card.id().equals(cardInstanceId))
				.findFirst()
				.orElse(null);
		if (selected == null) {
			return true;
		}
		// The card data is edited on a copy and stored back with setData, so the attachment is
		// only replaced as a whole.
		PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS).copy();
		data.addCard(selected.copyForBattle());
		player.setData(ModAttachments.PLAYER_CARDS, data);
		player.syncData(ModAttachments.PLAYER_CARDS);
		BattleManager.syncCardData(player);
		reward.claim(pageIndex);
		if (reward.allClaimed()) {
			REWARDS.remove(rewardId);
			run.pendingRewardPlayers.remove(player.getUUID());
			if (!maybeAdvanceWaitingRun(run, onlineMembers(run))) {
				sync(run, false);
			}
		}
		return true;
	}

	public static void onRelicGranted(ServerPlayer player, String relicId) {
		if (player == null || !"life_fruit".equals(MoonSpireRelics.cleanId(relicId))) {
			return;
		}
		TowerRun run = activeRun(player);
		if (run == null) {
			return;
		}
		// Life fruit heals 25, capped at the effective max. For example, with a max of 100 and
		// current 90, the result is 100.
		float maxHealth = effectiveMaxTowerHealth(run, player);
		// A player with no tracked health is treated as being at base max.
		float current = run.towerHealth.getOrDefault(player.getUUID(), baseMaxTowerHealth(run, player.getUUID()));
		run.lifeFruitPlayers.add(player.getUUID());
		run.towerHealth.put(player.getUUID(), Math.min(maxHealth, current + 25.0F));
		syncPlayer(run, player, false);
	}

	public static boolean claimTowerCampfire(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		// The campfire must be one recorded for this room, and the player must be in heal range.
		if (!run.campfirePositions.contains(pos.immutable()) || !playerInCampfireHealRange(player, pos)) {
			return false;
		}
		UUID playerId = player.getUUID();
		// Each player heals at most once per campfire room. A repeat still returns true, so the
		// interaction counts as handled.
		if (run.campfireHealedPlayers.contains(playerId)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_already_used"), true);
			return true;
		}
		float maxHealth = effectiveMaxTowerHealth(run, player);
		// A player with no tracked health defaults to full and gains nothing.
		float current = run.towerHealth.getOrDefault(playerId, maxHealth);
		// The heal is 25% of effective max. For example, max 80 and current 50 gives +20, so 70.
		float healAmount = maxHealth * 0.25F;
		run.towerHealth.put(playerId, Math.min(maxHealth, current + healAmount));
		run.campfireHealedPlayers.add(playerId);
		player.displayClientMessage(Component.translatable("message.moonspire.tower.campfire_healed"), true);
		sync(run, false);
		return true;
	}

	public static boolean handleCardForgeUse(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			return false;
		}
		if (!ensureCardForgeChoice(player, pos)) {
			return true;
		}
		PacketDistributor.sendToPlayer(player, new OpenCardForgeScreenPayload(pos, true));
		return true;
	}

	public static boolean handleTowerEnchantingTableUse(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			return false;
		}
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	public static boolean refreshTowerEnchantments(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			player.displayClientMessage(Component.translatable("message.moonspire.enchanting_table_too_far"), true);
			return true;
		}
		TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
		// A reroll costs one lapis. The backpack is only stored and synced after the removal
		// succeeds.
		if (!backpack.removeMaterial("minecraft:lapis_lazuli", 1)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.not_enough_lapis"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		player.setData(ModAttachments.TOWER_BACKPACK, backpack);
		player.syncData(ModAttachments.TOWER_BACKPACK);
		BattleManager.syncBackpackData(player);
		rerollTowerEnchantments(player, run);
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	public static boolean applyTowerEnchantment(ServerPlayer player, BlockPos pos, CardEnchantment enchantment, UUID cardId) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run) || enchantment == null || cardId == null) {
			return false;
		}
		if (!validTowerEnchantingTable(player, pos)) {
			player.displayClientMessage(Component.translatable("message.moonspire.enchanting_table_too_far"), true);
			return true;
		}
		List<CardEnchantment> options = towerEnchantOptions(player, run);
		// Only enchantments currently offered to this player are accepted, which blocks forged or
		// stale choices.
		if (!options.contains(enchantment)) {
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		PlayerCardData data = player.getData(ModAttachments.PLAYER_CARDS).copy();
		CardInstance card = data.findCard(cardId).orElse(null);
		if (card == null || !enchantment.canApply(card)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.invalid_target"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		TowerBackpackData backpack = player.getData(ModAttachments.TOWER_BACKPACK);
		if (!backpack.removeMaterial("minecraft:lapis_lazuli", 1)) {
			player.displayClientMessage(Component.translatable("message.moonspire.tower_enchanting.not_enough_lapis"), true);
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		CardInstance enchanted = card.withAddedEnchantment(enchantment, 1);
		// If replacing the card fails, neither the card data nor the backpack is stored back.
		if (!data.replaceCard(enchanted)) {
			sendTowerEnchantingScreen(player, run, pos, false);
			return true;
		}
		player.setData(ModAttachments.PLAYER_CARDS, data);
		player.syncData(ModAttachments.PLAYER_CARDS);
		player.setData(ModAttachments.TOWER_BACKPACK, backpack);
		player.syncData(ModAttachments.TOWER_BACKPACK);
		BattleManager.syncCardData(player);
		BattleManager.syncBackpackData(player);
		// Options are rerolled after every successful enchant, so an offer can't be reused.
		rerollTowerEnchantments(player, run);
		sendTowerEnchantingScreen(player, run, pos, false);
		return true;
	}

	/**
	 * This returns false only when the player is too far from a card forge. Outside an active
	 * campfire room it returns true and does not block.
	 */
	public static boolean ensureCardForgeChoice(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return true;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			player.displayClientMessage(Component.translatable("message.moonspire.forge_too_far"), true);
			return false;
		}
		return true;
	}

	public static boolean completeCardForgeChoice(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return false;
		}
		if (!ensureCardForgeChoice(player, pos)) {
			return true;
		}
		return true;
	}

	public static void onCardForgeCrafted(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		if (player == null || pos == null || run == null || !isActiveCampfireRoom(run)) {
			return;
		}
		if (!player.blockPosition().closerThan(pos, 8.0) || !player.level().getBlockState(pos).is(ModBlocks.CARD_FORGE.get())) {
			return;
		}
		run.campfireForgeCraftedPlayers.add(player.getUUID());
		sync(run, false);
	}

	public static boolean claimTowerChest(ServerPlayer player, BlockPos pos) {
		TowerRun run = activeRun(player);
		// Chests can be claimed only while the room is ready and the selected encounter is a chest
		// room.
		if (player == null || pos == null || run == null || run.phase != TowerPhase.ROOM_READY || run.selectedEncounter == null) {
			return false;
		}
		// Each player claims at most one chest per room.
		if (run.selectedEncounter.roomType() != DeveloperRoomType.CHEST || !run.chestPositions.contains(pos) || run.claimedChestPlayers.contains(player.getUUID())) {
			return false;
		}
		run.claimedChestPlayers.add(player.getUUID());
		run.claimedChestPositions.put(player.getUUID(), pos.immutable());
		List<OpenRewardScreenPayload.RewardPage> pages = chestRewardPages(player, run);
		if (pages.isEmpty()) {
			return false;
		}
		UUID rewardId = UUID.randomUUID();
		REWARDS.put(rewardId, new PendingTowerReward(run.id, player.getUUID(), pages));
		run.pendingRewardPlayers.add(player.getUUID());
		sendClaimedChestVisual(player, run, pos);
		PacketDistributor.sendToPlayer(player, new OpenRewardScreenPayload(rewardId, pages));
		// The run is synced here only when claiming did not complete the chest room.
		if (!maybeCompleteChestRoomAfterClaims(run, onlineMembers(run))) {
			sync(run, false);
		}
		return true;
	}

	public static void openMerchantShop(ServerPlayer player, MerchantEntity merchant) {
		tryOpenMerchantShop(player, merchant);
	}

	public static boolean tryOpenMerchantShop(ServerPlayer player, MerchantEntity merchant) {
		TowerRun run = activeRun(player);
		if (run != null && merchant != null && merchant.level() instanceof ServerLevel merchantLevel) {
			// Merchants are normalized before the checks, so the failure test sees the room's
			// current merchants.
			normalizeCurrentShopMerchants(run, merchantLevel, merchant);
		}
		String failure = merchantShopFailure(player, merchant, run);
		if (failure != null) {
			return false;
		}
		// Players who have left the shop get a waiting message instead of the shop.
		if (run.shopLeftPlayers.contains(player.getUUID())) {
			player.displayClientMessage(Component.translatable("message.moonspire.shop_waiting"), true);
			return true;
		}
		sendShop(player, run);
		return true;
	}

}
