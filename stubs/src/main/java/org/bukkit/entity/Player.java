package org.bukkit.entity;

// Stand-in for Bukkit's Player: a player known by name
public interface Player {
    String getName();
}
