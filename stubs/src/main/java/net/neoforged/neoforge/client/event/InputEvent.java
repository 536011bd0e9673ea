// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.InputEvent: posted on the game bus when the player's
// attack or use key acts on what they aim at; cancel to keep the game from acting on it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;

        /** The mouse button of the key: 0 attacks, 1 uses. */
        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        public boolean isAttack() {
            return button == 0;
        }
    }
}
