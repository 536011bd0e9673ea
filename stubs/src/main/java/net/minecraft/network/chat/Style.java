// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Style: a text colour and the bold/italic flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean bold, boolean italic) {
    public static final Style EMPTY = new Style(null, false, false);

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, italic);
            case ITALIC -> new Style(color, bold, true);
            case RESET -> EMPTY;
            default -> new Style(format.getColor(), bold, italic);
        };
    }

    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic);
    }

    public Style withColor(TextColor textColor) {
        return new Style(textColor == null ? null : textColor.getValue(), bold, italic);
    }
}
