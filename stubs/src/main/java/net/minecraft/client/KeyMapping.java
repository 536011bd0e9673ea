// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: a named key; each press is counted until consumed.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
        ALL.put(name, this);
    }

    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public int keyCode() {
        return keyCode;
    }

    /** The bound key's name as shown to the player: a letter or digit itself, F1 to F12, or the key code. */
    public Component getTranslatedKeyMessage() {
        if (Character.isLetterOrDigit(keyCode) && keyCode < 128) {
            return Component.literal(String.valueOf((char) keyCode));
        }
        if (keyCode >= 290 && keyCode <= 301) {
            return Component.literal("F" + (keyCode - 289));
        }
        return Component.literal("#" + keyCode);
    }

    public boolean matches(int pressedKey, int scanCode) {
        return pressedKey == keyCode;
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
}
