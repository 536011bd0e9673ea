package com.talrilia.moonspire.battle;

import static com.talrilia.moonspire.TestWorld.tickUntil;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.card.MoonSpireCardRegistry;
import com.talrilia.moonspire.card.PlayerCardData;
import com.talrilia.moonspire.client.ClientBattleState;
import com.talrilia.moonspire.client.ClientTowerState;
import com.talrilia.moonspire.network.UseCardPayload;
import com.talrilia.moonspire.registry.ModAttachments;
import com.talrilia.moonspire.network.SelectTowerNodePayload;
import com.talrilia.moonspire.tower.TowerRunManager;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.StandInLauncher;

/**
 * The setup the battle and forge tests share: players taken through a tower run to its first room
 * and the battle's cards and combatants. The last player joined is the local client.
 */
final class BattleTestWorld {
    private BattleTestWorld() {
    }

    /**
     * Starts a run as the operator's command does, waits for the map, votes for the first step's
     * node (the client through its payload, the others directly) and waits for its room.
     */
    static void enterFirstRoom(StandInLauncher launcher, List<ServerPlayer> players) {
        TowerRunManager.start(players.getLast().createCommandSourceStack(), players);
        tickUntil(launcher, ClientTowerState::canChoose);
        String node = ClientTowerState.snapshot().availableNodeIds().getFirst();
        players.subList(0, players.size() - 1).forEach(player -> TowerRunManager.selectNode(player, node));
        PacketDistributor.sendToServer(new SelectTowerNodePayload(node));
        tickUntil(launcher, () -> !ClientTowerState.snapshot().statusKey().endsWith("choose"));
    }

    /**
     * The built-in rooms' trigger box is centred 5 blocks in front of the player spawn.
     */
    static void walkIntoTrigger(StandInLauncher launcher, ServerPlayer player) {
        player.setPos(player.getX(), player.getY(), player.getZ() - 5.0D);
        launcher.tick(2);
    }

    /**
     * Replaces the player's cards with these, all in the deck; five or fewer make the whole first
     * hand, in no particular order.
     */
    static void giveDeck(ServerPlayer player, String... cardIds) {
        PlayerCardData cards = new PlayerCardData();
        for (String cardId : cardIds) {
            cards.addCard(MoonSpireCardRegistry.cardInstance(cardId).orElseThrow());
        }
        player.setData(ModAttachments.PLAYER_CARDS, cards);
    }

    /**
     * Sends the payload from the client; one tick takes it to the server and the answer back.
     */
    static void send(StandInLauncher launcher, CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        launcher.tick(1);
    }

    /**
     * The client plays the first hand card with this card id, as its battle screen does.
     */
    static void play(StandInLauncher launcher, String cardId, int targetId) {
        CardInstance card = handCard(cardId);
        send(launcher, new UseCardPayload(1L, ClientBattleState.snapshot().hand().indexOf(card), targetId, card.id()));
    }

    static CardInstance handCard(String cardId) {
        return ClientBattleState.snapshot().hand().stream().filter(card -> card.cardId().equals(cardId)).findFirst().orElseThrow();
    }

    static List<BattleSnapshot.Combatant> enemies(BattleSnapshot snapshot) {
        return snapshot.combatants().stream().filter(combatant -> !combatant.player()).toList();
    }

    static BattleSnapshot.Combatant combatant(BattleSnapshot snapshot, int entityId) {
        return snapshot.combatants().stream().filter(combatant -> combatant.entityId() == entityId).findFirst().orElseThrow();
    }

    /**
     * What the server last sent a player who is not the local client.
     */
    static <T> T lastSent(ServerPlayer player, Class<T> type) {
        return PacketDistributor.sentTo(player.getUUID()).reversed().stream().filter(type::isInstance).map(type::cast)
                .findFirst().orElse(null);
    }
}
