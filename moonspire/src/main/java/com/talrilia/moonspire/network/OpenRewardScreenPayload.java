/*
 * Carries a set of reward pages from server to client and opens the reward screen when it arrives.
 * Each page is tagged with a RewardKind and has fields for cards, a relic id, a material or
 * consumable id with an amount, and gold. The compact constructors replace missing or negative
 * values, so the encoder never meets nulls. write and read must walk the fields in the same order,
 * which differs from the record's component order, and read caps the page and card counts it
 * accepts.
 */
package com.talrilia.moonspire.network;

import com.talrilia.moonspire.card.CardInstance;
import com.talrilia.moonspire.client.ClientScreens;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenRewardScreenPayload(UUID rewardId, List<RewardPage> pages) implements CustomPacketPayload {
    public static final Type<OpenRewardScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("moonspire", "open_reward"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenRewardScreenPayload> STREAM_CODEC = StreamCodec.of(OpenRewardScreenPayload::write, OpenRewardScreenPayload::read);

    /**
     * A null rewardId is replaced by a fresh random one, and pages becomes an unmodifiable copy.
     * List.copyOf throws on a null element, so a null page fails here rather than during encoding.
     */
    public OpenRewardScreenPayload {
        rewardId = rewardId == null ? UUID.randomUUID() : rewardId;
        pages = List.copyOf(pages == null ? List.of() : pages);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs on the client and passes the id and pages straight to ClientScreens.openCardReward.
     */
    public static void handle(OpenRewardScreenPayload payload, IPayloadContext context) {
        ClientScreens.openCardReward(payload.rewardId, payload.pages);
    }

    /**
     * Each page goes on the wire as: entity type id, kind, relic id, material id and amount,
     * consumable id and amount, gold, then the card count and each card via CardInstance's codec.
     * Cards come last on the wire even though they are the third record component.
     */
    private static void write(RegistryFriendlyByteBuf buffer, OpenRewardScreenPayload payload) {
        buffer.writeUUID(payload.rewardId);
        buffer.writeVarInt(payload.pages.size());
        for (RewardPage page : payload.pages) {
            buffer.writeUtf(page.entityTypeId());
            // writeEnum writes the ordinal, so reordering or inserting RewardKind constants
            // changes how existing values decode.
            buffer.writeEnum(page.kind());
            buffer.writeUtf(page.relicId());
            buffer.writeUtf(page.materialId());
            buffer.writeVarInt(page.materialAmount());
            buffer.writeUtf(page.consumableId());
            buffer.writeVarInt(page.consumableAmount());
            buffer.writeVarInt(page.goldAmount());
            buffer.writeVarInt(page.cards().size());
            for (CardInstance card : page.cards()) {
                CardInstance.STREAM_CODEC.encode(buffer, card);
            }
        }
    }

    private static OpenRewardScreenPayload read(RegistryFriendlyByteBuf buffer) {
        UUID rewardId = buffer.readUUID();
        // A page count above 64 is cut to 64; for example, a count of 100 reads only 64 pages.
        // This bounds the list that is sized from a length read off the wire.
        int pageCount = Math.min(64, buffer.readVarInt());
        List<RewardPage> pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; i++) {
            String entityTypeId = buffer.readUtf();
            RewardKind kind = buffer.readEnum(RewardKind.class);
            String relicId = buffer.readUtf();
            String materialId = buffer.readUtf();
            int materialAmount = buffer.readVarInt();
            String consumableId = buffer.readUtf();
            int consumableAmount = buffer.readVarInt();
            int goldAmount = buffer.readVarInt();
            // Cards per page are capped the same way, at 32, before the list is sized from the
            // count.
            int cardCount = Math.min(32, buffer.readVarInt());
            List<CardInstance> cards = new ArrayList<>(cardCount);
            for (int cardIndex = 0; cardIndex < cardCount; cardIndex++) {
                cards.add(CardInstance.STREAM_CODEC.decode(buffer));
            }
            // Decoded values pass through the RewardPage compact constructor again, so amounts are
            // clamped and ids trimmed just as on the sending side.
            pages.add(new RewardPage(entityTypeId, kind, cards, relicId, materialId, materialAmount, consumableId, consumableAmount, goldAmount));
        }
        return new OpenRewardScreenPayload(rewardId, pages);
    }

    public enum RewardKind {
        CARD,
        RELIC,
        MATERIAL,
        CONSUMABLE,
        GOLD
    }

    public record RewardPage(
            String entityTypeId,
            RewardKind kind,
            List<CardInstance> cards,
            String relicId,
            String materialId,
            int materialAmount,
            String consumableId,
            int consumableAmount,
            int goldAmount
    ) {
        /**
         * Null strings become empty, and relic, material and consumable ids are trimmed, while
         * entityTypeId is left untrimmed. A null kind defaults to CARD. Amounts are clamped at
         * zero, so -5 gold becomes 0 and writeVarInt only sees non-negative numbers.
         */
        public RewardPage {
            entityTypeId = entityTypeId == null ? "" : entityTypeId;
            kind = kind == null ? RewardKind.CARD : kind;
            cards = List.copyOf(cards == null ? List.of() : cards);
            relicId = relicId == null ? "" : relicId.trim();
            materialId = materialId == null ? "" : materialId.trim();
            materialAmount = Math.max(0, materialAmount);
            consumableId = consumableId == null ? "" : consumableId.trim();
            consumableAmount = Math.max(0, consumableAmount);
            goldAmount = Math.max(0, goldAmount);
        }

        /**
         * A page without gold, the form TowerRunManager (written before gold pages) builds its pages in.
         */
        public RewardPage(
                String entityTypeId,
                RewardKind kind,
                List<CardInstance> cards,
                String relicId,
                String materialId,
                int materialAmount,
                String consumableId,
                int consumableAmount
        ) {
            this(entityTypeId, kind, cards, relicId, materialId, materialAmount, consumableId, consumableAmount, 0);
        }

        /**
         * A card, relic or material page, which carries no consumable and no gold.
         */
        public RewardPage(
                String entityTypeId,
                RewardKind kind,
                List<CardInstance> cards,
                String relicId,
                String materialId,
                int materialAmount
        ) {
            this(entityTypeId, kind, cards, relicId, materialId, materialAmount, "", 0);
        }

        /**
         * A card page with no relic, material, consumable or gold.
         */
        public RewardPage(String entityTypeId, List<CardInstance> cards) {
            this(entityTypeId, RewardKind.CARD, cards, "", "", 0);
        }

        public static RewardPage relic(String entityTypeId, String relicId) {
            return new RewardPage(entityTypeId, RewardKind.RELIC, List.of(), relicId, "", 0);
        }

        public static RewardPage material(String entityTypeId, String materialId, int amount) {
            return new RewardPage(entityTypeId, RewardKind.MATERIAL, List.of(), "", materialId, amount);
        }

        /**
         * Gold pages need the full nine-argument constructor, because the shorter constructors fix
         * gold at 0. The amount is clamped like the others.
         */
        public static RewardPage gold(String entityTypeId, int amount) {
            return new RewardPage(entityTypeId, RewardKind.GOLD, List.of(), "", "", 0, "", 0, amount);
        }
    }
}
