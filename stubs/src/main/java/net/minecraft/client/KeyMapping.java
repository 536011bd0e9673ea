// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping: a named key; each press is counted until consumed.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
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
