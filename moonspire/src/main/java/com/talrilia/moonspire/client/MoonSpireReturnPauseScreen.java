/*
 * Pause menu that sends the player back to a given screen instead of to the game. After vanilla
 * init builds its buttons, the button labelled with the vanilla return-to-game text is swapped for
 * one with the same label and bounds that reopens returnScreen. Closing the menu with Escape also
 * reopens returnScreen through onClose.
 */
package com.talrilia.moonspire.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MoonSpireReturnPauseScreen extends PauseScreen {
    private static final Component RETURN_TO_GAME = Component.translatable("menu.returnToGame");

    private final Screen returnScreen;

    public MoonSpireReturnPauseScreen(Screen returnScreen) {
        // Passing true asks PauseScreen to build its full menu, which is where the return button
        // comes from.
        super(true);
        this.returnScreen = returnScreen;
    }

    @Override
    protected void init() {
        super.init();
        // Must run after super.init, since the button to replace exists only once vanilla init has
        // built the widgets.
        replaceReturnButton();
    }

    @Override
    public void onClose() {
        returnToChoice();
    }

    private void returnToChoice() {
        Minecraft.getInstance().setScreen(returnScreen);
    }

    Screen returnScreen() {
        return returnScreen;
    }

    private void replaceReturnButton() {
        Button original = null;
        for (GuiEventListener child : children()) {
            // The button is found by comparing its label with the return-to-game component. If
            // none matches, the vanilla button is left as it is.
            if (child instanceof Button button && RETURN_TO_GAME.equals(button.getMessage())) {
                original = button;
                break;
            }
        }
        if (original == null) {
            return;
        }

        // The original is removed before the replacement is added, so only one button occupies
        // that spot.
        removeWidget(original);
        addRenderableWidget(Button.builder(RETURN_TO_GAME, button -> returnToChoice())
                .bounds(original.getX(), original.getY(), original.getWidth(), original.getHeight())
                .build());
    }
}
