// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.PauseScreen: the game menu, with its "Back to Game" button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (showPauseMenu) {
            addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.setScreen(null))
                    .bounds(width / 2 - 102, height / 4 + 24 - 16, 204, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("menu.options"), button -> { })
                    .bounds(width / 2 - 102, height / 4 + 48 - 16, 204, 20).build());
        }
    }
}
