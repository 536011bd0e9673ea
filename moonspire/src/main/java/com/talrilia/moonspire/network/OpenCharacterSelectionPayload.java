/*
 * Builds the snapshot a client needs for the character selection screen: a session id, the
 * players, the selectable characters, each player's chosen character id and the set of players who
 * confirmed. STREAM_CODEC delegates to write and read, which handle the fields in one fixed order
 * through matching helper pairs. Each read helper must consume exactly what its write helper
 * produced. Decoded values pass through the canonical constructors, which replace nulls and store
 * unmodifiable copies. handle passes the payload to ClientScreens.openCharacterSelection.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ClientScreens;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenCharacterSelectionPayload(
        UUID sessionId,
        List<PlayerEntry> players,
        List<CharacterEntry> characters,
        Map<UUID, String> selectedByPlayer,
        Set<UUID> confirmedPlayers
) implements CustomPacketPayload {
    public static final Type<OpenCharacterSelectionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_character_selection"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCharacterSelectionPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> write(buf, payload), buf -> read(buf));

    /**
     * A null sessionId gets a fresh random UUID, and null collections become empty. List.copyOf,
     * Map.copyOf and Set.copyOf throw NullPointerException on null elements, keys or values, so
     * callers must pass collections without nulls. The copies cannot be modified, so the payload
     * cannot change after construction.
     */
    public OpenCharacterSelectionPayload {
        sessionId = sessionId == null ? UUID.randomUUID() : sessionId;
        players = List.copyOf(players == null ? List.of() : players);
        characters = List.copyOf(characters == null ? List.of() : characters);
        selectedByPlayer = Map.copyOf(selectedByPlayer == null ? Map.of() : selectedByPlayer);
        confirmedPlayers = Set.copyOf(confirmedPlayers == null ? Set.of() : confirmedPlayers);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenCharacterSelectionPayload payload, IPayloadContext context) {
        ClientScreens.openCharacterSelection(payload);
    }

    /**
     * The order here is the wire format: session id, players, characters, selections, then
     * confirmed. read consumes the same order, so reordering one side alone makes every later
     * field decode from the wrong bytes.
     */
    private static void write(RegistryFriendlyByteBuf buf, OpenCharacterSelectionPayload payload) {
        buf.writeUUID(payload.sessionId);
        writePlayers(buf, payload.players);
        writeCharacters(buf, payload.characters);
        writeSelections(buf, payload.selectedByPlayer);
        writeConfirmed(buf, payload.confirmedPlayers);
    }

    private static OpenCharacterSelectionPayload read(RegistryFriendlyByteBuf buf) {
        UUID sessionId = buf.readUUID();
        List<PlayerEntry> players = readPlayers(buf);
        List<CharacterEntry> characters = readCharacters(buf);
        Map<UUID, String> selectedByPlayer = readSelections(buf);
        Set<UUID> confirmedPlayers = readConfirmed(buf);
        return new OpenCharacterSelectionPayload(
                sessionId,
                players,
                characters,
                selectedByPlayer,
                confirmedPlayers
        );
    }

    /**
     * Writes the entry count, then a UUID and a string for each entry. A null value is sent as an
     * empty string.
     */
    static void writeSelections(RegistryFriendlyByteBuf buf, Map<UUID, String> selections) {
        Map<UUID, String> source = selections == null ? Map.of() : selections;
        buf.writeVarInt(source.size());
        for (Map.Entry<UUID, String> entry : source.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeUtf(entry.getValue() == null ? "" : entry.getValue());
        }
    }

    /**
     * Reads at most 64 entries, so a count of 100 yields 64 map entries. The LinkedHashMap keeps
     * the wire order, and a repeated UUID keeps only the last string read for it.
     */
    static Map<UUID, String> readSelections(RegistryFriendlyByteBuf buf) {
        int count = Math.min(64, buf.readVarInt());
        Map<UUID, String> selections = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            selections.put(buf.readUUID(), buf.readUtf());
        }
        return selections;
    }

    static void writeConfirmed(RegistryFriendlyByteBuf buf, Set<UUID> confirmed) {
        Set<UUID> source = confirmed == null ? Set.of() : confirmed;
        buf.writeVarInt(source.size());
        for (UUID playerId : source) {
            buf.writeUUID(playerId);
        }
    }

    /**
     * Reads at most 64 UUIDs in wire order. A duplicate UUID is added only once, so the set can be
     * smaller than the count.
     */
    static Set<UUID> readConfirmed(RegistryFriendlyByteBuf buf) {
        int count = Math.min(64, buf.readVarInt());
        Set<UUID> confirmed = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            confirmed.add(buf.readUUID());
        }
        return confirmed;
    }

    /**
     * No null check is needed here: the constructor never leaves players null, and PlayerEntry
     * never holds a null id or name.
     */
    private static void writePlayers(RegistryFriendlyByteBuf buf, List<PlayerEntry> players) {
        buf.writeVarInt(players.size());
        for (PlayerEntry player : players) {
            buf.writeUUID(player.playerId());
            buf.writeUtf(player.name());
        }
    }

    /**
     * At most 64 players are read, each rebuilt through PlayerEntry.
     */
    private static List<PlayerEntry> readPlayers(RegistryFriendlyByteBuf buf) {
        int count = Math.min(64, buf.readVarInt());
        List<PlayerEntry> players = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            players.add(new PlayerEntry(buf.readUUID(), buf.readUtf()));
        }
        return players;
    }

    /**
     * Each character is twelve fields in a fixed order that readCharacters mirrors argument by
     * argument. The order is four strings, max health as a float, initial gold as a VarInt,
     * starter cards, starter relic ids, exclusive cards, the reward chance as a float, and then
     * the icon and portrait paths.
     */
    private static void writeCharacters(RegistryFriendlyByteBuf buf, List<CharacterEntry> characters) {
        buf.writeVarInt(characters.size());
        for (CharacterEntry character : characters) {
            buf.writeUtf(character.id());
            buf.writeUtf(character.displayName());
            buf.writeUtf(character.nameKey());
            buf.writeUtf(character.description());
            buf.writeFloat(character.maxHealth());
            buf.writeVarInt(character.initialGold());
            writeCards(buf, character.starterCards());
            writeStrings(buf, character.starterRelicIds());
            writeCards(buf, character.exclusiveCards());
            buf.writeFloat(character.exclusiveRewardChance());
            buf.writeUtf(character.iconPath());
            buf.writeUtf(character.portraitPath());
        }
    }

    /**
     * Up to 128 characters are read. Java evaluates constructor arguments left to right, which
     * keeps the inline buffer reads in write order, and each entry then goes through
     * CharacterEntry's clamping.
     */
    private static List<CharacterEntry> readCharacters(RegistryFriendlyByteBuf buf) {
        int count = Math.min(128, buf.readVarInt());
        List<CharacterEntry> characters = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            characters.add(new CharacterEntry(
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    readCards(buf),
                    readStrings(buf),
                    readCards(buf),
                    buf.readFloat(),
                    buf.readUtf(),
                    buf.readUtf()
            ));
        }
        return characters;
    }

    /**
     * Writes a VarInt count, then encodes each card with CardInstance.STREAM_CODEC. A null list is
     * sent as zero cards.
     */
    private static void writeCards(RegistryFriendlyByteBuf buf, List<CardInstance> cards) {
        List<CardInstance> source = cards == null ? List.of() : cards;
        buf.writeVarInt(source.size());
        for (CardInstance card : source) {
            CardInstance.STREAM_CODEC.encode(buf, card);
        }
    }

    private static List<CardInstance> readCards(RegistryFriendlyByteBuf buf) {
        // Card lists are read in full; only the initial capacity is capped at 96. String lists are
        // capped at 96 entries on read.
        int count = buf.readVarInt();
        List<CardInstance> cards = new ArrayList<>(Math.min(96, count));
        for (int i = 0; i < count; i++) {
            cards.add(CardInstance.STREAM_CODEC.decode(buf));
        }
        return cards;
    }

    /**
     * A null list is sent as count 0 and a null element as an empty string, so readStrings never
     * produces null.
     */
    private static void writeStrings(RegistryFriendlyByteBuf buf, List<String> values) {
        List<String> source = values == null ? List.of() : values;
        buf.writeVarInt(source.size());
        for (String value : source) {
            buf.writeUtf(value == null ? "" : value);
        }
    }

    private static List<String> readStrings(RegistryFriendlyByteBuf buf) {
        int count = Math.min(96, buf.readVarInt());
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(buf.readUtf());
        }
        return values;
    }

    /**
     * A null player id is replaced with a random UUID and a null name with an empty string.
     */
    public record PlayerEntry(UUID playerId, String name) {
        public PlayerEntry {
            playerId = playerId == null ? UUID.randomUUID() : playerId;
            name = name == null ? "" : name;
        }
    }

    public record CharacterEntry(
            String id,
            String displayName,
            String nameKey,
            String description,
            float maxHealth,
            int initialGold,
            List<CardInstance> starterCards,
            List<String> starterRelicIds,
            List<CardInstance> exclusiveCards,
            float exclusiveRewardChance,
            String iconPath,
            String portraitPath
    ) {
        /**
         * Normalizes every field so the codec can write it without null checks. Null strings
         * become empty, maxHealth is at least 1 (0.5 becomes 1.0) and initialGold is at least 0.
         * exclusiveRewardChance is clamped to 0 through 1, so 1.5 becomes 1.0 and -0.2 becomes
         * 0.0. Card and relic lists become unmodifiable copies.
         */
        public CharacterEntry {
            id = id == null ? "" : id;
            displayName = displayName == null ? "" : displayName;
            nameKey = nameKey == null ? "" : nameKey;
            description = description == null ? "" : description;
            maxHealth = Math.max(1.0F, maxHealth);
            initialGold = Math.max(0, initialGold);
            starterCards = List.copyOf(starterCards == null ? List.of() : starterCards);
            starterRelicIds = List.copyOf(starterRelicIds == null ? List.of() : starterRelicIds);
            exclusiveCards = List.copyOf(exclusiveCards == null ? List.of() : exclusiveCards);
            exclusiveRewardChance = Math.max(0.0F, Math.min(1.0F, exclusiveRewardChance));
            iconPath = iconPath == null ? "" : iconPath;
            portraitPath = portraitPath == null ? "" : portraitPath;
        }
    }
}
