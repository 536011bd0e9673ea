/*
 * Builds the Gson for developer data: pretty-printed, without HTML escaping of characters such as
 * < and &, and with CardSourceType written and read as its constant name.
 */
package com.talrilia.moonspire.developer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.talrilia.moonspire.card.CardSourceType;

import java.lang.reflect.Type;

final class DeveloperGson {
    private DeveloperGson() {
    }

    static Gson create() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .registerTypeAdapter(CardSourceType.class, new CardSourceTypeAdapter())
                .create();
    }

    /**
     * Writes a null source type as "CUSTOM" and maps a missing or JSON null value back to CUSTOM;
     * any other value goes through CardSourceType.byName with the element's string.
     */
    private static final class CardSourceTypeAdapter
            implements JsonSerializer<CardSourceType>, JsonDeserializer<CardSourceType> {
        @Override
        public JsonElement serialize(CardSourceType sourceType, Type type, JsonSerializationContext context) {
            return new JsonPrimitive((sourceType == null ? CardSourceType.CUSTOM : sourceType).name());
        }

        @Override
        public CardSourceType deserialize(JsonElement json, Type type, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json instanceof JsonNull) {
                return CardSourceType.CUSTOM;
            }
            // A JSON object or array here makes getAsString throw instead of yielding a name.
            return CardSourceType.byName(json.getAsString());
        }
    }
}
