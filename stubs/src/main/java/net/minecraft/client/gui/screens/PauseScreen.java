// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.PauseScreen: the game menu, with its "Back to Game" button
// (the mod always opens it with the menu shown).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.setScreen(null))
                .bounds(width / 2 - 102, height / 4 + 24 - 16, 204, 20).build());
    }
}
