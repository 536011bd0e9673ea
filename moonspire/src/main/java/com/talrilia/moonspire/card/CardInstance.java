/*
 * Models a single card as an immutable record that can be built from a developer definition, saved
 * to and loaded from NBT, and sent over the network through STREAM_CODEC. The compact constructor
 * normalises the fields: null strings become empty, text is trimmed, cost is at least 0, null
 * effects are dropped and art scale is made positive. Because of that, the factories, load and
 * read can pass raw values straight in. Methods that change a card return a new record;
 * copyForBattle replaces the id while withAddedEnchantment keeps it. NBT stores enum names and
 * enchantment ids, while the network form stores enum ordinals.
 */
package com.talrilia.moonspire.card;

import com.talrilia.moonspire.developer.DeveloperCardDefinition;
import com.talrilia.moonspire.developer.DeveloperCardEffect;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One concrete card a player or monster holds. It carries everything a battle or a screen needs
 * (name, cost, effects, art), copied from its definition when minted, so a client can show it
 * without the developer data. id tells two copies of the same card apart; cardId names the
 * definition.
 */
public record CardInstance(UUID id, String cardId, String displayName, String nameKey, String description,
                           int cost, List<Effect> effects, CardSourceType sourceType,
                           String artPath, String artItemId, String heldItemId,
                           int artOffsetX, int artOffsetY, float artScale, String faceId,
                           Map<CardEnchantment, Integer> enchantments) {
    /**
     * write sends enums through writeEnum, which uses ordinals, so the client and server need the
     * same constant order in CardEffectKind, CardTarget, CardSourceType and CardEnchantment.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CardInstance> STREAM_CODEC = StreamCodec.of(
            CardInstance::write,
            CardInstance::read
    );
    // Bounds the initial capacity of decoded lists so a bad size cannot force a large allocation.
    private static final int MAX_EFFECTS = 32;

    public CardInstance {
        // A null id gets a random one, so loading a tag that has no id gives a different card id
        // each time.
        id = id == null ? UUID.randomUUID() : id;
        cardId = clean(cardId);
        displayName = clean(displayName);
        nameKey = clean(nameKey);
        description = clean(description);
        // A negative cost is clamped, for example -2 becomes 0.
        cost = Math.max(0, cost);
        // Null effects are filtered out first because List.copyOf would throw on them.
        effects = List.copyOf(effects == null ? List.of() : effects.stream().filter(Objects::nonNull).toList());
        sourceType = sourceType == null ? CardSourceType.CUSTOM : sourceType;
        artPath = clean(artPath);
        artItemId = clean(artItemId);
        heldItemId = clean(heldItemId);
        // Zero, negative or NaN scale fails the comparison and becomes 1.0.
        artScale = artScale > 0.0F ? artScale : 1.0F;
        // A null or blank face id falls back to DEFAULT_FACE_ID; any other value is trimmed.
        faceId = faceId == null || faceId.isBlank() ? DeveloperCardDefinition.DEFAULT_FACE_ID : faceId.trim();
        enchantments = CardEnchantment.normalized(enchantments);
    }

    /**
     * A fresh copy of the definition under a new instance id, without enchantments.
     */
    public static CardInstance of(DeveloperCardDefinition definition) {
        // Each call draws a new random id, so two cards from the same definition share cardId but
        // not id.
        return of(UUID.randomUUID(), definition, Map.of());
    }

    /**
     * The definition's damage, block and draw shortcuts become the first effects, followed by its
     * listed effects in order.
     */
    public static CardInstance of(UUID id, DeveloperCardDefinition definition, Map<CardEnchantment, Integer> enchantments) {
        List<Effect> effects = new ArrayList<>();
        // Shortcut values of 0 or less add nothing because addEffect skips them; for example
        // damage 6, block 0 and draw 1 give DAMAGE 6 on a single enemy, then DRAW 1 on self, then
        // the listed effects.
        addEffect(effects, CardEffectKind.DAMAGE, definition.damage(), CardTarget.SINGLE_ENEMY);
        addEffect(effects, CardEffectKind.BLOCK, definition.block(), CardTarget.SELF);
        addEffect(effects, CardEffectKind.DRAW, definition.draw(), CardTarget.SELF);
        for (DeveloperCardEffect effect : definition.effects()) {
            // Listed effects are added even with amount 0, and the Effect constructor clamps
            // negative amounts to 0; hasEffect later ignores them.
            effects.add(new Effect(effect.kind().cardEffectKind(), effect.amount(), effect.target()));
        }
        return new CardInstance(
                id,
                definition.id(),
                definition.displayName(),
                definition.nameKey(),
                definition.description(),
                definition.cost(),
                effects,
                definition.sourceType(),
                definition.artPath(),
                definition.artItemId(),
                definition.heldItemId(),
                definition.artOffsetX(),
                definition.artOffsetY(),
                definition.artScale(),
                definition.faceId(),
                enchantments
        );
    }

    /**
     * A monster's plain card: damage to one enemy and block for itself. ("", 0, 0, 0) is the
     * placeholder callers use where a card must not be null.
     */
    public static CardInstance simpleMonsterCard(String cardId, int cost, int damage, int block) {
        // With damage 0 and block 0, the placeholder has no effects at all.
        List<Effect> effects = new ArrayList<>();
        addEffect(effects, CardEffectKind.DAMAGE, damage, CardTarget.SINGLE_ENEMY);
        addEffect(effects, CardEffectKind.BLOCK, block, CardTarget.SELF);
        // Text fields are empty, and the art uses scale 1.0 and the default face.
        return new CardInstance(UUID.randomUUID(), cardId, "", "", "", cost, effects, CardSourceType.MONSTER,
                "", "", "", 0, 0, 1.0F, DeveloperCardDefinition.DEFAULT_FACE_ID, Map.of());
    }

    /**
     * The same card under a new instance id, so a copy put into a deck or a battle never shares
     * its id with the card it came from.
     */
    public CardInstance copyForBattle() {
        // Only the id changes, so the copy never equals the original under record equality, since
        // id is a component.
        return new CardInstance(UUID.randomUUID(), cardId, displayName, nameKey, description, cost, effects, sourceType,
                artPath, artItemId, heldItemId, artOffsetX, artOffsetY, artScale, faceId, enchantments);
    }

    /**
     * Levels add up, so enchanting SHARPNESS 1 twice gives SHARPNESS 2. A level below 1 changes
     * nothing.
     */
    public CardInstance withAddedEnchantment(CardEnchantment enchantment, int level) {
        if (enchantment == null || level <= 0) {
            return this;
        }
        // The merge works on a new EnumMap, so this card's map is left unchanged.
        Map<CardEnchantment, Integer> next = new EnumMap<>(CardEnchantment.class);
        next.putAll(enchantments);
        // merge adds to any existing level; for example SHARPNESS 2 plus 3 gives 5.
        next.merge(enchantment, level, Integer::sum);
        // The id is kept, unlike in copyForBattle, so the result is still the same card by id.
        return new CardInstance(id, cardId, displayName, nameKey, description, cost, effects, sourceType,
                artPath, artItemId, heldItemId, artOffsetX, artOffsetY, artScale, faceId, next);
    }

    public int enchantmentLevel(CardEnchantment enchantment) {
        // Returns 0 for an enchantment the card does not have.
        return enchantments.getOrDefault(enchantment, 0);
    }

    /**
     * Only effects with a positive amount count.
     */
    public boolean hasEffect(CardEffectKind kind) {
        return effects.stream().anyMatch(effect -> effect.kind() == kind && effect.amount() > 0);
    }

    public boolean hasSelfEffect(CardEffectKind kind) {
        // Like hasEffect but the effect must also target SELF; BLOCK 5 on SELF matches, while
        // DAMAGE 5 on SINGLE_ENEMY does not.
        return effects.stream().anyMatch(effect -> effect.kind() == kind
                && effect.target() == CardTarget.SELF
                && effect.amount() > 0);
    }

    /**
     * DAMAGE hits directly; CONSUME_ARROW is a bow shot that hits for its amount when an arrow is
     * spent.
     */
    public static boolean isAttackDamageEffect(CardEffectKind kind) {
        return kind == CardEffectKind.DAMAGE || kind == CardEffectKind.CONSUME_ARROW;
    }

    /**
     * Enums are stored by name and enchantments by their id() string, so reordering constants does
     * not change saved data, unlike the network form.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putString("card", cardId);
        tag.putString("displayName", displayName);
        tag.putString("nameKey", nameKey);
        tag.putString("description", description);
        tag.putInt("cost", cost);
        ListTag effectTags = new ListTag();
        for (Effect effect : effects) {
            CompoundTag effectTag = new CompoundTag();
            effectTag.putString("kind", effect.kind().name());
            effectTag.putInt("amount", effect.amount());
            effectTag.putString("target", effect.target().name());
            effectTags.add(effectTag);
        }
        tag.put("effects", effectTags);
        tag.putString("source", sourceType.name());
        tag.putString("artPath", artPath);
        tag.putString("artItem", artItemId);
        tag.putString("heldItem", heldItemId);
        tag.putInt("artOffsetX", artOffsetX);
        tag.putInt("artOffsetY", artOffsetY);
        tag.putFloat("artScale", artScale);
        tag.putString("face", faceId);
        // Enchantments go into a nested compound keyed by id, which load reads back through
        // CardEnchantment.byId.
        CompoundTag enchantmentTag = new CompoundTag();
        for (Map.Entry<CardEnchantment, Integer> entry : enchantments.entrySet()) {
            enchantmentTag.putInt(entry.getKey().id(), entry.getValue());
        }
        tag.put("enchantments", enchantmentTag);
        return tag;
    }

    /**
     * Unknown effect kinds, targets and enchantments in the tag are skipped, so a card saved by a
     * newer version still loads.
     */
    public static CardInstance load(CompoundTag tag) {
        List<Effect> effects = new ArrayList<>();
        ListTag effectTags = tag.getList("effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effectTags.size(); i++) {
            CompoundTag effectTag = effectTags.getCompound(i);
            // enumByName returns null for an unknown or empty name; a missing "kind" key reads as
            // "", so that effect is dropped.
            CardEffectKind kind = enumByName(CardEffectKind.class, effectTag.getString("kind"));
            CardTarget target = enumByName(CardTarget.class, effectTag.getString("target"));
            if (kind != null && target != null) {
                effects.add(new Effect(kind, effectTag.getInt("amount"), target));
            }
        }
        Map<CardEnchantment, Integer> enchantments = new EnumMap<>(CardEnchantment.class);
        CompoundTag enchantmentTag = tag.getCompound("enchantments");
        for (String key : enchantmentTag.getAllKeys()) {
            CardEnchantment enchantment = CardEnchantment.byId(key);
            if (enchantment != null) {
                enchantments.put(enchantment, enchantmentTag.getInt(key));
            }
        }
        // An unknown or missing source gives null, which the constructor turns into CUSTOM.
        CardSourceType sourceType = enumByName(CardSourceType.class, tag.getString("source"));
        // Missing numeric keys read as 0, so through the constructor an absent artScale becomes
        // 1.0 and an absent cost stays 0.
        return new CardInstance(
                tag.hasUUID("id") ? tag.getUUID("id") : null,
                tag.getString("card"),
                tag.getString("displayName"),
                tag.getString("nameKey"),
                tag.getString("description"),
                tag.getInt("cost"),
                effects,
                sourceType,
                tag.getString("artPath"),
                tag.getString("artItem"),
                tag.getString("heldItem"),
                tag.getInt("artOffsetX"),
                tag.getInt("artOffsetY"),
                tag.getFloat("artScale"),
                tag.getString("face"),
                enchantments
        );
    }

    /**
     * Field order must match read().
     */
    private static void write(RegistryFriendlyByteBuf buf, CardInstance card) {
        buf.writeUUID(card.id);
        buf.writeUtf(card.cardId);
        buf.writeUtf(card.displayName);
        buf.writeUtf(card.nameKey);
        buf.writeUtf(card.description);
        buf.writeVarInt(card.cost);
        // For each effect, write sends the kind, the amount and then the target, and read consumes
        // them in that order.
        buf.writeVarInt(card.effects.size());
        for (Effect effect : card.effects) {
            buf.writeEnum(effect.kind());
            buf.writeVarInt(effect.amount());
            buf.writeEnum(effect.target());
        }
        buf.writeEnum(card.sourceType);
        buf.writeUtf(card.artPath);
        buf.writeUtf(card.artItemId);
        buf.writeUtf(card.heldItemId);
        buf.writeVarInt(card.artOffsetX);
        buf.writeVarInt(card.artOffsetY);
        buf.writeFloat(card.artScale);
        buf.writeUtf(card.faceId);
        // The count comes first, then each enchantment as an ordinal and a level.
        buf.writeVarInt(card.enchantments.size());
        for (Map.Entry<CardEnchantment, Integer> entry : card.enchantments.entrySet()) {
            buf.writeEnum(entry.getKey());
            buf.writeVarInt(entry.getValue());
        }
    }

    private static CardInstance read(RegistryFriendlyByteBuf buf) {
        UUID id = buf.readUUID();
        String cardId = buf.readUtf();
        String displayName = buf.readUtf();
        String nameKey = buf.readUtf();
        String description = buf.readUtf();
        int cost = buf.readVarInt();
        int effectCount = buf.readVarInt();
        // Math.max guards against a negative count, which the ArrayList constructor would reject;
        // a count of 100 starts with capacity 32.
        List<Effect> effects = new ArrayList<>(Math.max(0, Math.min(MAX_EFFECTS, effectCount)));
        for (int i = 0; i < effectCount; i++) {
            // Arguments are evaluated left to right, which matches the kind, amount, target order
            // of write.
            effects.add(new Effect(buf.readEnum(CardEffectKind.class), buf.readVarInt(), buf.readEnum(CardTarget.class)));
        }
        CardSourceType sourceType = buf.readEnum(CardSourceType.class);
        String artPath = buf.readUtf();
        String artItemId = buf.readUtf();
        String heldItemId = buf.readUtf();
        int artOffsetX = buf.readVarInt();
        int artOffsetY = buf.readVarInt();
        float artScale = buf.readFloat();
        String faceId = buf.readUtf();
        // The count is capped at the number of CardEnchantment constants, since a map keyed by
        // them cannot hold more.
        int enchantmentCount = Math.min(CardEnchantment.values().length, buf.readVarInt());
        Map<CardEnchantment, Integer> enchantments = new EnumMap<>(CardEnchantment.class);
        for (int i = 0; i < enchantmentCount; i++) {
            enchantments.put(buf.readEnum(CardEnchantment.class), buf.readVarInt());
        }
        return new CardInstance(id, cardId, displayName, nameKey, description, cost, effects, sourceType,
                artPath, artItemId, heldItemId, artOffsetX, artOffsetY, artScale, faceId, enchantments);
    }

    /**
     * Skips amounts of 0 or less, so a definition with no damage gets no DAMAGE effect.
     */
    private static void addEffect(List<Effect> effects, CardEffectKind kind, int amount, CardTarget target) {
        if (amount > 0) {
            effects.add(new Effect(kind, amount, target));
        }
    }

    private static <E extends Enum<E>> E enumByName(Class<E> type, String name) {
        try {
            // A name that matches no constant throws IllegalArgumentException, which is turned
            // into null here so callers can skip the entry.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static String clean(String value) {
        // Used for every text field, so saved and sent strings are never null when save or
        // writeUtf gets them.
        return value == null ? "" : value.trim();
    }

    /**
     * One effect of a card instance.
     */
    public record Effect(CardEffectKind kind, int amount, CardTarget target) {
        public Effect {
            // A null kind becomes DAMAGE and a null target SELF; a negative amount such as -3
            // becomes 0.
            kind = kind == null ? CardEffectKind.DAMAGE : kind;
            amount = Math.max(0, amount);
            target = target == null ? CardTarget.SELF : target;
        }
    }
}
