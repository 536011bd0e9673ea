/*
 * Registers every custom payload the mod sends, pairing each payload type with its stream codec
 * and handler under a single registrar version. The playToServer calls cover packets the client
 * sends and the server handles; the playToClient calls that follow cover the reverse direction.
 * Each handler lambda forwards to the payload's static handle, and the payload's STREAM_CODEC
 * decodes the bytes before that handler is invoked. register must run for the
 * RegisterPayloadHandlersEvent; any payload not registered here cannot travel over the connection.
 */
package com.talrilia.moonspire.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A static holder only; the private constructor prevents instances.
 */
public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * All registrations go through one registrar, so they share its version string and its default
     * settings.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version between client and server while the connection is set up.
        // optional() is never called, so a peer with a different version cannot use these
        // payloads. The string should change whenever any codec's wire format changes, for example
        // the field order in DeveloperRoomActionPayload.write and read.
        PayloadRegistrar registrar = event.registrar("7");

        // The server-bound registrations start here and continue through AbandonTowerRunPayload.
        // Their handlers get the sending player from the context, as
        // DeveloperRoomActionPayload.handle does.
        registrar.playToServer(
                ChallengeTargetPayload.TYPE,
                ChallengeTargetPayload.STREAM_CODEC,
                (payload, context) -> ChallengeTargetPayload.handle(payload, context)
        );
        registrar.playToServer(
                PrepareCardsPayload.TYPE,
                PrepareCardsPayload.STREAM_CODEC,
                (payload, context) -> PrepareCardsPayload.handle(payload, context)
        );
        registrar.playToServer(
                UsePreparedCardPayload.TYPE,
                UsePreparedCardPayload.STREAM_CODEC,
                (payload, context) -> UsePreparedCardPayload.handle(payload, context)
        );
        registrar.playToServer(
                UseCardPayload.TYPE,
                UseCardPayload.STREAM_CODEC,
                (payload, context) -> UseCardPayload.handle(payload, context)
        );
        registrar.playToServer(
                EndTurnPayload.TYPE,
                EndTurnPayload.STREAM_CODEC,
                (payload, context) -> EndTurnPayload.handle(payload, context)
        );
        registrar.playToServer(
                CancelBattlePayload.TYPE,
                CancelBattlePayload.STREAM_CODEC,
                (payload, context) -> CancelBattlePayload.handle(payload, context)
        );
        registrar.playToServer(
                SelectBattleTargetPayload.TYPE,
                SelectBattleTargetPayload.STREAM_CODEC,
                (payload, context) -> SelectBattleTargetPayload.handle(payload, context)
        );
        registrar.playToServer(
                SelectHandCardsPayload.TYPE,
                SelectHandCardsPayload.STREAM_CODEC,
                (payload, context) -> SelectHandCardsPayload.handle(payload, context)
        );
        registrar.playToServer(
                SetThinkingPayload.TYPE,
                SetThinkingPayload.STREAM_CODEC,
                (payload, context) -> SetThinkingPayload.handle(payload, context)
        );
        registrar.playToServer(
                CraftCardPayload.TYPE,
                CraftCardPayload.STREAM_CODEC,
                (payload, context) -> CraftCardPayload.handle(payload, context)
        );
        registrar.playToServer(
                CompleteCardForgePayload.TYPE,
                CompleteCardForgePayload.STREAM_CODEC,
                (payload, context) -> CompleteCardForgePayload.handle(payload, context)
        );
        registrar.playToServer(
                SetDeckPayload.TYPE,
                SetDeckPayload.STREAM_CODEC,
                (payload, context) -> SetDeckPayload.handle(payload, context)
        );
        registrar.playToServer(
                RequestDeveloperCenterPayload.TYPE,
                RequestDeveloperCenterPayload.STREAM_CODEC,
                (payload, context) -> RequestDeveloperCenterPayload.handle(payload, context)
        );
        registrar.playToServer(
                DeveloperAssetUploadPayload.TYPE,
                DeveloperAssetUploadPayload.STREAM_CODEC,
                (payload, context) -> DeveloperAssetUploadPayload.handle(payload, context)
        );
        // SaveDeveloperDataPayload also supplies syncCurrentDeveloperData, which
        // DeveloperRoomActionPayload.handle calls after a room action succeeds.
        registrar.playToServer(
                SaveDeveloperDataPayload.TYPE,
                SaveDeveloperDataPayload.STREAM_CODEC,
                (payload, context) -> SaveDeveloperDataPayload.handle(payload, context)
        );
        registrar.playToServer(
                SaveDeveloperDataChunkPayload.TYPE,
                SaveDeveloperDataChunkPayload.STREAM_CODEC,
                (payload, context) -> SaveDeveloperDataChunkPayload.handle(payload, context)
        );
        // Decoding this payload can throw in readUtf or readRoomMetadataJson, so a malformed or
        // oversized packet fails before handle runs. handle then also drops any sender below
        // permission level 2.
        registrar.playToServer(
                DeveloperRoomActionPayload.TYPE,
                DeveloperRoomActionPayload.STREAM_CODEC,
                (payload, context) -> DeveloperRoomActionPayload.handle(payload, context)
        );
        registrar.playToServer(
                TowerRoomToolActionPayload.TYPE,
                TowerRoomToolActionPayload.STREAM_CODEC,
                (payload, context) -> TowerRoomToolActionPayload.handle(payload, context)
        );
        registrar.playToServer(
                GiveDeveloperCardPayload.TYPE,
                GiveDeveloperCardPayload.STREAM_CODEC,
                (payload, context) -> GiveDeveloperCardPayload.handle(payload, context)
        );
        registrar.playToServer(
                RequestBattlePilePayload.TYPE,
                RequestBattlePilePayload.STREAM_CODEC,
                (payload, context) -> RequestBattlePilePayload.handle(payload, context)
        );
        registrar.playToServer(
                SelectRewardPayload.TYPE,
                SelectRewardPayload.STREAM_CODEC,
                (payload, context) -> SelectRewardPayload.handle(payload, context)
        );
        registrar.playToServer(
                ShopActionPayload.TYPE,
                ShopActionPayload.STREAM_CODEC,
                (payload, context) -> ShopActionPayload.handle(payload, context)
        );
        registrar.playToServer(
                ConfirmCardRemovalPayload.TYPE,
                ConfirmCardRemovalPayload.STREAM_CODEC,
                (payload, context) -> ConfirmCardRemovalPayload.handle(payload, context)
        );
        registrar.playToServer(
                UseConsumablePayload.TYPE,
                UseConsumablePayload.STREAM_CODEC,
                (payload, context) -> UseConsumablePayload.handle(payload, context)
        );
        registrar.playToServer(
                RefreshTowerEnchantmentsPayload.TYPE,
                RefreshTowerEnchantmentsPayload.STREAM_CODEC,
                (payload, context) -> RefreshTowerEnchantmentsPayload.handle(payload, context)
        );
        registrar.playToServer(
                ApplyTowerEnchantmentPayload.TYPE,
                ApplyTowerEnchantmentPayload.STREAM_CODEC,
                (payload, context) -> ApplyTowerEnchantmentPayload.handle(payload, context)
        );
        registrar.playToServer(
                SelectTowerNodePayload.TYPE,
                SelectTowerNodePayload.STREAM_CODEC,
                (payload, context) -> SelectTowerNodePayload.handle(payload, context)
        );
        registrar.playToServer(
                RequestTowerMapPayload.TYPE,
                RequestTowerMapPayload.STREAM_CODEC,
                (payload, context) -> RequestTowerMapPayload.handle(payload, context)
        );
        registrar.playToServer(
                StartTowerJourneyPayload.TYPE,
                StartTowerJourneyPayload.STREAM_CODEC,
                (payload, context) -> StartTowerJourneyPayload.handle(payload, context)
        );
        registrar.playToServer(
                SelectTowerCharacterPayload.TYPE,
                SelectTowerCharacterPayload.STREAM_CODEC,
                (payload, context) -> SelectTowerCharacterPayload.handle(payload, context)
        );
        registrar.playToServer(
                CancelTowerCharacterSelectionPayload.TYPE,
                CancelTowerCharacterSelectionPayload.STREAM_CODEC,
                (payload, context) -> CancelTowerCharacterSelectionPayload.handle(payload, context)
        );
        registrar.playToServer(
                AbandonTowerRunPayload.TYPE,
                AbandonTowerRunPayload.STREAM_CODEC,
                (payload, context) -> AbandonTowerRunPayload.handle(payload, context)
        );
        // The client-bound registrations start here. The server encodes these payloads and the
        // client decodes and handles them, so each codec must read the fields in exactly the order
        // the server writes them.
        registrar.playToClient(
                PlayerCardDataPayload.TYPE,
                PlayerCardDataPayload.STREAM_CODEC,
                (payload, context) -> PlayerCardDataPayload.handle(payload, context)
        );
        registrar.playToClient(
                BattleSnapshotPayload.TYPE,
                BattleSnapshotPayload.STREAM_CODEC,
                (payload, context) -> BattleSnapshotPayload.handle(payload, context)
        );
        registrar.playToClient(
                UseCardResultPayload.TYPE,
                UseCardResultPayload.STREAM_CODEC,
                (payload, context) -> UseCardResultPayload.handle(payload, context)
        );
        registrar.playToClient(
                UseConsumableResultPayload.TYPE,
                UseConsumableResultPayload.STREAM_CODEC,
                (payload, context) -> UseConsumableResultPayload.handle(payload, context)
        );
        registrar.playToClient(
                BattlePileContentsPayload.TYPE,
                BattlePileContentsPayload.STREAM_CODEC,
                (payload, context) -> BattlePileContentsPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenCardForgeScreenPayload.TYPE,
                OpenCardForgeScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenCardForgeScreenPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenTowerEnchantingPayload.TYPE,
                OpenTowerEnchantingPayload.STREAM_CODEC,
                (payload, context) -> OpenTowerEnchantingPayload.handle(payload, context)
        );
        registrar.playToClient(
                CraftCardResultPayload.TYPE,
                CraftCardResultPayload.STREAM_CODEC,
                (payload, context) -> CraftCardResultPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenRewardScreenPayload.TYPE,
                OpenRewardScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenRewardScreenPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenShopScreenPayload.TYPE,
                OpenShopScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenShopScreenPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenCardRemovalScreenPayload.TYPE,
                OpenCardRemovalScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenCardRemovalScreenPayload.handle(payload, context)
        );
        registrar.playToClient(
                OpenCharacterSelectionPayload.TYPE,
                OpenCharacterSelectionPayload.STREAM_CODEC,
                (payload, context) -> OpenCharacterSelectionPayload.handle(payload, context)
        );
        registrar.playToClient(
                UpdateCharacterSelectionPayload.TYPE,
                UpdateCharacterSelectionPayload.STREAM_CODEC,
                (payload, context) -> UpdateCharacterSelectionPayload.handle(payload, context)
        );
        registrar.playToClient(
                CloseCharacterSelectionPayload.TYPE,
                CloseCharacterSelectionPayload.STREAM_CODEC,
                (payload, context) -> CloseCharacterSelectionPayload.handle(payload, context)
        );
        registrar.playToClient(
                PlayerBackpackDataPayload.TYPE,
                PlayerBackpackDataPayload.STREAM_CODEC,
                (payload, context) -> PlayerBackpackDataPayload.handle(payload, context)
        );
        registrar.playToClient(
                TowerRunSnapshotPayload.TYPE,
                TowerRunSnapshotPayload.STREAM_CODEC,
                (payload, context) -> TowerRunSnapshotPayload.handle(payload, context)
        );
        registrar.playToClient(
                TowerLobbySnapshotPayload.TYPE,
                TowerLobbySnapshotPayload.STREAM_CODEC,
                (payload, context) -> TowerLobbySnapshotPayload.handle(payload, context)
        );
        registrar.playToClient(
                TowerRoomEditorSnapshotPayload.TYPE,
                TowerRoomEditorSnapshotPayload.STREAM_CODEC,
                (payload, context) -> TowerRoomEditorSnapshotPayload.handle(payload, context)
        );
        registrar.playToClient(
                DeveloperAssetSyncPayload.TYPE,
                DeveloperAssetSyncPayload.STREAM_CODEC,
                (payload, context) -> DeveloperAssetSyncPayload.handle(payload, context)
        );
        registrar.playToClient(
                DeveloperCenterSyncChunkPayload.TYPE,
                DeveloperCenterSyncChunkPayload.STREAM_CODEC,
                (payload, context) -> DeveloperCenterSyncChunkPayload.handle(payload, context)
        );
        registrar.playToClient(
                DeveloperCenterPayload.TYPE,
                DeveloperCenterPayload.STREAM_CODEC,
                (payload, context) -> DeveloperCenterPayload.handle(payload, context)
        );
    }
}
