package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for Bukkit's AsyncPlayerChatEvent: a player sent a chat message
public class AsyncPlayerChatEvent extends PlayerEvent {

    /**
     * Unlike Bukkit's, the message cannot be changed.
     */
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
