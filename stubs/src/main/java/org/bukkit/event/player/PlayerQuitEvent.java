package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for Bukkit's PlayerQuitEvent: a player left the game
public class PlayerQuitEvent extends PlayerEvent {

    /**
     * Unlike Bukkit's, carries no quit message.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
