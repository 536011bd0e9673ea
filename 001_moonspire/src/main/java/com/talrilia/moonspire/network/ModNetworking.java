/*
 * Registers every custom payload the mod exchanges between client and server with NeoForge's
 * payload registrar, split into server-bound requests from the client and client-bound updates
 * from the server. Each registration pairs a payload's TYPE id with its STREAM_CODEC and a handler
 * that forwards to that payload's own static handle method. The wire format and handling logic
 * therefore live in the payload classes, and this class only wires them together. register has to
 * run while RegisterPayloadHandlersEvent is being fired, and a payload type that is not registered
 * here cannot be sent or received.
 */
package com.talrilia.moonspire.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
public final class ModNetworking {
    private ModNetworking() {
    }

    /**
     * All payloads go through one registrar, so they share a single network version and are
     * checked together against the other side when a connection is set up.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the version shared by every payload registered below. NeoForge compares it
        // with the other side's version during negotiation. A change to any payload's wire format
        // that older clients or servers cannot read is the case that calls for changing this
        // value.
        PayloadRegistrar registrar = event.registrar("4");

        // There are 25 server-bound payloads, sent by the client for battle actions, card
        // preparation and forging, deck setup, developer tools and room editing, rewards, and
        // tower navigation. playToServer limits each of these types to client-to-server traffic in
        // the play phase, and its handler runs on the server.
        registrar.playToServer(ChallengeTargetPayload.TYPE, ChallengeTargetPayload.STREAM_CODEC, (payload, context) -> ChallengeTargetPayload.handle(payload, context));
        registrar.playToServer(PrepareCardsPayload.TYPE, PrepareCardsPayload.STREAM_CODEC, (payload, context) -> PrepareCardsPayload.handle(payload, context));
        registrar.playToServer(UsePreparedCardPayload.TYPE, UsePreparedCardPayload.STREAM_CODEC, (payload, context) -> UsePreparedCardPayload.handle(payload, context));
        registrar.playToServer(UseCardPayload.TYPE, UseCardPayload.STREAM_CODEC, (payload, context) -> UseCardPayload.handle(payload, context));
        registrar.playToServer(EndTurnPayload.TYPE, EndTurnPayload.STREAM_CODEC, (payload, context) -> EndTurnPayload.handle(payload, context));
        registrar.playToServer(CancelBattlePayload.TYPE, CancelBattlePayload.STREAM_CODEC, (payload, context) -> CancelBattlePayload.handle(payload, context));
        registrar.playToServer(SelectBattleTargetPayload.TYPE, SelectBattleTargetPayload.STREAM_CODEC, (payload, context) -> SelectBattleTargetPayload.handle(payload, context));
        registrar.playToServer(SelectHandCardsPayload.TYPE, SelectHandCardsPayload.STREAM_CODEC, (payload, context) -> SelectHandCardsPayload.handle(payload, context));
        registrar.playToServer(SetThinkingPayload.TYPE, SetThinkingPayload.STREAM_CODEC, (payload, context) -> SetThinkingPayload.handle(payload, context));
        registrar.playToServer(CraftCardPayload.TYPE, CraftCardPayload.STREAM_CODEC, (payload, context) -> CraftCardPayload.handle(payload, context));
        registrar.playToServer(CompleteCardForgePayload.TYPE, CompleteCardForgePayload.STREAM_CODEC, (payload, context) -> CompleteCardForgePayload.handle(payload, context));
        registrar.playToServer(SetDeckPayload.TYPE, SetDeckPayload.STREAM_CODEC, (payload, context) -> SetDeckPayload.handle(payload, context));
        registrar.playToServer(RequestDeveloperCenterPayload.TYPE, RequestDeveloperCenterPayload.STREAM_CODEC, (payload, context) -> RequestDeveloperCenterPayload.handle(payload, context));
        registrar.playToServer(DeveloperAssetUploadPayload.TYPE, DeveloperAssetUploadPayload.STREAM_CODEC, (payload, context) -> DeveloperAssetUploadPayload.handle(payload, context));
        registrar.playToServer(SaveDeveloperDataPayload.TYPE, SaveDeveloperDataPayload.STREAM_CODEC, (payload, context) -> SaveDeveloperDataPayload.handle(payload, context));
        registrar.playToServer(SaveDeveloperDataChunkPayload.TYPE, SaveDeveloperDataChunkPayload.STREAM_CODEC, (payload, context) -> SaveDeveloperDataChunkPayload.handle(payload, context));
        registrar.playToServer(DeveloperRoomActionPayload.TYPE, DeveloperRoomActionPayload.STREAM_CODEC, (payload, context) -> DeveloperRoomActionPayload.handle(payload, context));
        registrar.playToServer(TowerRoomToolActionPayload.TYPE, TowerRoomToolActionPayload.STREAM_CODEC, (payload, context) -> TowerRoomToolActionPayload.handle(payload, context));
        registrar.playToServer(GiveDeveloperCardPayload.TYPE, GiveDeveloperCardPayload.STREAM_CODEC, (payload, context) -> GiveDeveloperCardPayload.handle(payload, context));
        registrar.playToServer(RequestBattlePilePayload.TYPE, RequestBattlePilePayload.STREAM_CODEC, (payload, context) -> RequestBattlePilePayload.handle(payload, context));
        registrar.playToServer(SelectRewardPayload.TYPE, SelectRewardPayload.STREAM_CODEC, (payload, context) -> SelectRewardPayload.handle(payload, context));
        registrar.playToServer(SelectTowerNodePayload.TYPE, SelectTowerNodePayload.STREAM_CODEC, (payload, context) -> SelectTowerNodePayload.handle(payload, context));
        registrar.playToServer(RequestTowerMapPayload.TYPE, RequestTowerMapPayload.STREAM_CODEC, (payload, context) -> RequestTowerMapPayload.handle(payload, context));
        registrar.playToServer(StartTowerJourneyPayload.TYPE, StartTowerJourneyPayload.STREAM_CODEC, (payload, context) -> StartTowerJourneyPayload.handle(payload, context));
        registrar.playToServer(AbandonTowerRunPayload.TYPE, AbandonTowerRunPayload.STREAM_CODEC, (payload, context) -> AbandonTowerRunPayload.handle(payload, context));

        // There are 14 client-bound payloads, which the server uses to push snapshots, open
        // screens and report results. playToClient limits them to server-to-client traffic in the
        // play phase. For example, OpenRewardScreenPayload opens the reward screen and
        // PlayerBackpackDataPayload hands backpack data to client state.
        registrar.playToClient(PlayerCardDataPayload.TYPE, PlayerCardDataPayload.STREAM_CODEC, (payload, context) -> PlayerCardDataPayload.handle(payload, context));
        registrar.playToClient(BattleSnapshotPayload.TYPE, BattleSnapshotPayload.STREAM_CODEC, (payload, context) -> BattleSnapshotPayload.handle(payload, context));
        registrar.playToClient(UseCardResultPayload.TYPE, UseCardResultPayload.STREAM_CODEC, (payload, context) -> UseCardResultPayload.handle(payload, context));
        registrar.playToClient(BattlePileContentsPayload.TYPE, BattlePileContentsPayload.STREAM_CODEC, (payload, context) -> BattlePileContentsPayload.handle(payload, context));
        registrar.playToClient(OpenCardForgeScreenPayload.TYPE, OpenCardForgeScreenPayload.STREAM_CODEC, (payload, context) -> OpenCardForgeScreenPayload.handle(payload, context));
        registrar.playToClient(CraftCardResultPayload.TYPE, CraftCardResultPayload.STREAM_CODEC, (payload, context) -> CraftCardResultPayload.handle(payload, context));
        registrar.playToClient(OpenRewardScreenPayload.TYPE, OpenRewardScreenPayload.STREAM_CODEC, (payload, context) -> OpenRewardScreenPayload.handle(payload, context));
        registrar.playToClient(PlayerBackpackDataPayload.TYPE, PlayerBackpackDataPayload.STREAM_CODEC, (payload, context) -> PlayerBackpackDataPayload.handle(payload, context));
        registrar.playToClient(TowerRunSnapshotPayload.TYPE, TowerRunSnapshotPayload.STREAM_CODEC, (payload, context) -> TowerRunSnapshotPayload.handle(payload, context));
        registrar.playToClient(TowerLobbySnapshotPayload.TYPE, TowerLobbySnapshotPayload.STREAM_CODEC, (payload, context) -> TowerLobbySnapshotPayload.handle(payload, context));
        registrar.playToClient(TowerRoomEditorSnapshotPayload.TYPE, TowerRoomEditorSnapshotPayload.STREAM_CODEC, (payload, context) -> TowerRoomEditorSnapshotPayload.handle(payload, context));
        registrar.playToClient(DeveloperAssetSyncPayload.TYPE, DeveloperAssetSyncPayload.STREAM_CODEC, (payload, context) -> DeveloperAssetSyncPayload.handle(payload, context));
        registrar.playToClient(DeveloperCenterSyncChunkPayload.TYPE, DeveloperCenterSyncChunkPayload.STREAM_CODEC, (payload, context) -> DeveloperCenterSyncChunkPayload.handle(payload, context));
        registrar.playToClient(DeveloperCenterPayload.TYPE, DeveloperCenterPayload.STREAM_CODEC, (payload, context) -> DeveloperCenterPayload.handle(payload, context));
    }
}
