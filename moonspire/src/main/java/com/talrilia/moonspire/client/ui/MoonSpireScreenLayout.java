package com.talrilia.moonspire.client.ui;

/**
 * Lays a row of equal buttons across the screen's bottom, narrowing them down to a minimum width and
 * then wrapping them onto more rows when the screen is too narrow for one.
 */
public final class MoonSpireScreenLayout {
    private MoonSpireScreenLayout() {
    }

    /**
     * bottomY is the top of the last row; rowGap separates rows and margin is kept free at each side.
     * For 3 buttons of 64 (min 52) with gap 8 on a 150 px screen with margin 6, 138 px are free:
     * (138 + 8) / (52 + 8) gives two columns, each min(64, (138 - 8) / 2) = 64 wide, on two rows.
     */
    public static ButtonRows buttonRows(int screenWidth, int bottomY, int count, int preferredWidth, int minWidth, int height,
            int gap, int rowGap, int margin) {
        int buttons = Math.max(1, count);
        int available = Math.max(minWidth, screenWidth - 2 * margin);
        int columns = Math.max(1, Math.min(buttons, (available + gap) / (minWidth + gap)));
        int width = Math.max(minWidth, Math.min(preferredWidth, (available - (columns - 1) * gap) / columns));
        int rows = (buttons + columns - 1) / columns;
        int totalHeight = rows * height + (rows - 1) * rowGap;
        int x = (screenWidth - (columns * width + (columns - 1) * gap)) / 2;
        int y = bottomY - (rows - 1) * (height + rowGap);
        return new ButtonRows(x, y, width, height, gap, columns, totalHeight);
    }

    /** The first button's corner, each button's size, the gap, the columns per row and all rows' height. */
    public record ButtonRows(int x, int y, int w, int h, int gap, int columns, int height) {
    }
}
