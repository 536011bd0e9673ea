// Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent: posted as a dead
// player is about to respawn; listeners may change where to.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

public class PlayerRespawnPositionEvent extends PlayerEvent {
    private DimensionTransition dimensionTransition;

    public PlayerRespawnPositionEvent(ServerPlayer player, DimensionTransition dimensionTransition) {
        super(player);
        this.dimensionTransition = dimensionTransition;
    }

    /** The player who died; the respawned player is made after this event. */
    @Override
    public ServerPlayer getEntity() {
        return (ServerPlayer) super.getEntity();
    }

    public DimensionTransition getDimensionTransition() {
        return dimensionTransition;
    }

    public void setDimensionTransition(DimensionTransition transition) {
        dimensionTransition = transition;
    }
}
