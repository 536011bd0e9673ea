// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: records what a frame drew, so a run can read a screen.
// Positions are recorded where they land on the screen (through the pose's translation and scale); what falls wholly
// outside the scissor box is not drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One thing drawn: text with its position, or a fill or blit with its box. */
    public record Drawn(String kind, String text, int x, int y, int width, int height) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public List<Drawn> drawn() {
        return drawn;
    }

    /** The text drawn in this frame, in drawing order. */
    public List<String> texts() {
        return drawn.stream().filter(item -> item.kind().equals("text")).map(Drawn::text).toList();
    }

    public int guiWidth() {
        return Minecraft.GUI_WIDTH;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Records one drawn thing at its place on the screen, unless the scissor box hides it all. */
    private void record(String kind, String text, float x, float y, float width, float height) {
        PoseStack.Pose last = pose.last();
        int left = Math.round(last.transformX(x));
        int top = Math.round(last.transformY(y));
        int shownWidth = Math.round(width * last.scaleX());
        int shownHeight = Math.round(height * last.scaleY());
        int[] scissor = scissors.peek();
        if (scissor != null && (left >= scissor[2] || top >= scissor[3] || left + shownWidth <= scissor[0] || top + shownHeight <= scissor[1])) {
            return;
        }
        drawn.add(new Drawn(kind, text, left, top, shownWidth, shownHeight));
    }

    /** Draws what is batched so far; the stand-in draws each call as it comes, so nothing waits. */
    public void flush() {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        PoseStack.Pose last = pose.last();
        scissors.push(new int[] {Math.round(last.transformX(minX)), Math.round(last.transformY(minY)),
                Math.round(last.transformX(maxX)), Math.round(last.transformY(maxY))});
    }

    public void disableScissor() {
        scissors.pop();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        record("text", text, x, y, font.width(text), font.lineHeight);
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fill(x1, y1, x2, y2, colorFrom);
    }

    /** Draws the texture's region (u, v, regionWidth, regionHeight) stretched over the box (x, y, width, height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight,
            int textureWidth, int textureHeight) {
        record("blit", texture.toString(), x, y, width, height);
    }

    /** Draws a GUI sprite (textures/gui/sprites/PATH.png of the id's namespace) over the box, sliced as its metadata says. */
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("blit", sprite.getNamespace() + ":textures/gui/sprites/" + sprite.getPath() + ".png", x, y, width, height);
    }

    /** An item is recorded as its id and count in a 16-pixel box. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            record("item", stack.getCount() + " " + stack.getItem(), x, y, 16, 16);
        }
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }
}
