// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence: a line of text ready to draw. The real one
// hands its styled characters to a sink; the stand-in's is its plain text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String getString();

    static FormattedCharSequence forward(String text, Style style) {
        return () -> text;
    }
}
