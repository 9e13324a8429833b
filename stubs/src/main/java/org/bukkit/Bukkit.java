package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

// Stand-in for Bukkit's static entry point: hands on to the running stand-in server
public final class Bukkit {

    private static Server server; // The server that runs now

    static void setServer(Server running) {
        // Replaces any earlier server; Bukkit's refuses a second.
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    // No players are connected to the stand-in, so a broadcast reaches the console only
    public static void broadcastMessage(String message) {
        System.out.println(message);
    }
}
