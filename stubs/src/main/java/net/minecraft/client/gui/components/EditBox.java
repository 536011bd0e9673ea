// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.EditBox: a one-line text field that takes typing
// while focused; a click inside focuses it, a click outside unfocuses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private int maxLength = 32;
    private String value = "";
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** The longest text the box keeps (32 until set); a longer current text is cut. */
    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    public void setHint(Component text) {
        hint = text;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = active && isMouseOver(mouseX, mouseY);
        setFocused(inside);
        return inside;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused()) {
            return false;
        }
        // Only backspace is handled, and it cuts the last character; the game edits at a cursor
        // and takes many more keys.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters always go on the end, since there is no cursor, and only ISO control
        // characters are refused.
        if (!active || !isFocused() || Character.isISOControl(codePoint)) {
            return false;
        }
        setValue(value + codePoint);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 8), getX() + 4, textY, 0xFF707070, true);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
