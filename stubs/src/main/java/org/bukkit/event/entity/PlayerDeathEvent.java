package org.bukkit.event.entity;

// Stand-in for Bukkit's PlayerDeathEvent: a player died, told by its death message
public class PlayerDeathEvent {

    private final String deathMessage;

    /**
     * Bukkit's constructor also takes the player.
     */
    public PlayerDeathEvent(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
