/*
 * Loads the plugin class named in plugin.yml from a class path entry, enables it, ticks its
 * scheduler every 50 ms on a daemon Timer and turns console lines into events, which run on the
 * caller's thread rather than the ticking one.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

// Stand-in for a Minecraft server: loads one plugin jar, ticks 20 times a second
// and turns console lines into the events a plugin listens for
public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Timer ticker = new Timer("Server thread", true);
    private JavaPlugin plugin;

    public Server() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.start(new File(args[0]));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.equals("stop")) {
            server.dispatchCommand(line);
        }
        server.stop();
    }

    // Loads the plugin named by the jar's plugin.yml, enables it and starts ticking
    public void start(File jar) throws ReflectiveOperationException, IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        String main = FileConfiguration.loadConfiguration(loader.getResourceAsStream("plugin.yml")).getProperty("main");
        plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                scheduler.tick();
            }
        }, 50, 50);
    }

    public void stop() {
        ticker.cancel();
        plugin.onDisable();
    }

    // Console words: join NAME, chat NAME TEXT, quit NAME, death NAME TEXT
    public void dispatchCommand(String line) {
        String[] words = line.split(" ", 3);
        if (words.length < 2) {
            System.out.println("Usage: join NAME, chat NAME TEXT, quit NAME, death NAME TEXT or stop");
            return;
        }
        // Players here carry only a name, unlike Bukkit's full Player objects.
        Player player = () -> words[1];
        String text = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> pluginManager.callEvent(new PlayerJoinEvent(player));
            case "chat" -> pluginManager.callEvent(new AsyncPlayerChatEvent(player, text));
            case "quit" -> pluginManager.callEvent(new PlayerQuitEvent(player));
            case "death" -> pluginManager.callEvent(new PlayerDeathEvent(words[1] + " " + text));
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
