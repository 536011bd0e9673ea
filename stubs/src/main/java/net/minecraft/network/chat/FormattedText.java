// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.FormattedText: text that can be measured and cut.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
