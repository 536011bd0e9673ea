package com.talrilia.moonspire.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A button drawn with the mod's UI sprites instead of the vanilla button sprite, so it matches the
 * panels around it.
 */
public class MoonSpireTextureButton extends Button {
    private static final ResourceLocation NORMAL = MoonSpireUiTextures.sprite("button");
    private static final ResourceLocation HIGHLIGHTED = MoonSpireUiTextures.sprite("button_highlighted");
    private static final ResourceLocation DISABLED = MoonSpireUiTextures.sprite("button_disabled");

    public MoonSpireTextureButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ResourceLocation sprite = !active ? DISABLED : isMouseOver(mouseX, mouseY) ? HIGHLIGHTED : NORMAL;
        graphics.blitSprite(sprite, getX(), getY(), getWidth(), getHeight());
        // Disabled labels are greyed so an unusable choice reads as such.
        int color = active ? 0xFFFFF2D8 : 0xFF8A8078;
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, color);
    }
}
