package org.norsarix.cauthoninfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves server stats, the latest chat line and a Discord-to-chat relay over a plain HTTP server,
 * and tracks the names of players who have joined.
 */
public class CauthonInfo extends JavaPlugin implements Listener {

    private int port; // The port where the info will be hosted
    private HttpServer server; // HTTP server for hosting info
    private TPSManager tpsManager; // TPS calculation utility
    private long serverStartTime;
    private Set<String> uniquePlayers = new HashSet<>(); // Store unique player names
    private final File playerCountFile = new File(getDataFolder(), "playerCount.txt"); // File to persist player count
    private String latestChatMessage = "No messages yet."; // Latest chat message
    private String kaneDevelopmentMessage = "If you are seeing this, You suck. Do not decompile my plugins you stinky bastards.";
    private String kaneDevelopmentMessage2 = "I am gonna upload this to modrinth so I can have the license for fuck's sake";

    @Override
    public void onEnable() {
        // Load the config file (or create a default one if it doesn't exist)
        saveDefaultConfig();

        // Get the port from the config file
        port = getConfig().getInt("port");

        // Names are loaded before the HTTP server starts, so the first /tps request already counts
        // players from earlier runs.
        loadUniquePlayerCount(); // Load unique player count from file

        // Initialize TPS Manager to calculate TPS
        tpsManager = new TPSManager(this);

        // Start the HTTP server
        startHostingTPS();

        // Register the chat event listener
        getServer().getPluginManager().registerEvents(this, this);

        // Uptime is measured from here, at the end of enabling, not from JVM start.
        serverStartTime = System.currentTimeMillis(); // Record server start time
    }

    @Override
    public void onDisable() {
        // Stop the HTTP server
        stopHostingTPS();
        saveUniquePlayerCount(); // Save unique player count to file
    }

    /**
     * A missing "port" key reads as 0, which binds any free port.
     */
    private void startHostingTPS() {
        try {
            // Create a new HTTP server listening on the specified port
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // Define the context to provide TPS information
            server.createContext("/tps", new TpsHandler());
            // Define the context to provide the latest chat message
            server.createContext("/chat", new ChatHandler());

            server.createContext("/discord", new DiscordMessageHandler());
            // Use the HTTP server's default executor
            server.setExecutor(null);
            server.start();
            getLogger().info("Hosting TPS, chat, and discord message handler on port: " + port);
        } catch (IOException e) {
            // On failure server stays null, so stopHostingTPS does nothing and the plugin keeps
            // running without HTTP.
            getLogger().severe("Failed to start HTTP server: " + e.getMessage());
        }
    }

    private void stopHostingTPS() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for open exchanges to finish.
            server.stop(0);
            getLogger().info("Stopped hosting TPS and chat information.");
        }
    }

    private double getCpuUsage() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            // Load is a 0..1 fraction, so 0.37 becomes 37.0; a value of -1 means the extended bean
            // is unavailable and prints as -1.00%.
            return ((com.sun.management.OperatingSystemMXBean) osBean).getSystemCpuLoad() * 100.0; // CPU load in percentage
        }
        return -1; // Not supported
    }

    private String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is what is allocated minus what is free inside it; max is the heap ceiling.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        // Decimal gigabytes: 2,500,000,000 bytes prints as "2.50 GB".
        return String.format("%.2f GB out of %.2f GB", usedMemory / 1e9, maxMemory / 1e9);
    }

    private String getStorageUsage() {
        File root = new File("/");
        long totalSpace = root.getTotalSpace();
        long usableSpace = root.getUsableSpace();
        // Used space is total minus what this JVM may still write, on the filesystem holding "/".
        return String.format("%.2f GB out of %.2f GB", (totalSpace - usableSpace) / 1e9, totalSpace / 1e9);
    }

    private String getServerUptime() {
        long currentTime = System.currentTimeMillis();
        long uptime = currentTime - serverStartTime;
        // Hours are not wrapped at 24: 3,725,000 ms gives 01:02:05, and 90,000,000 ms gives
        // 25:00:00.
        long hours = uptime / (1000 * 60 * 60);
        long minutes = (uptime / (1000 * 60)) % 60;
        long seconds = (uptime / 1000) % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * The file holds one player name per line; each line is trimmed before being added.
     */
    private void loadUniquePlayerCount() {
        if (playerCountFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(playerCountFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    uniquePlayers.add(line.trim());
                }
            } catch (IOException e) {
                getLogger().severe("Failed to load unique player count: " + e.getMessage());
            }
        }
    }

    private void saveUniquePlayerCount() {
        // Rewrites the whole file from the set, so its order follows the HashSet.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(playerCountFile))) {
            for (String playerName : uniquePlayers) {
                writer.write(playerName);
                writer.newLine();
            }
        } catch (IOException e) {
            getLogger().severe("Failed to save unique player count: " + e.getMessage());
        }
    }

    // Event handler for when a player joins
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // add returns false for a name already seen, so the file is written only on a first join.
        if (uniquePlayers.add(player.getName())) { // Add unique player
            saveUniquePlayerCount(); // Save updated count
        }
        latestChatMessage = ChatColor.stripColor(player.getName() + " has joined the game."); // Update latest message
    }

    // Event handler for when a player chats
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // This event runs off the main thread; only the most recent line is kept.
        latestChatMessage = ChatColor.stripColor(player.getName() + ": " + event.getMessage()); // Update latest message
    }

    // Event handler for when a player leaves
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        latestChatMessage = ChatColor.stripColor(player.getName() + " has left the game."); // Update latest message
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (event.getDeathMessage() != null) { // A cleared death message shows no line
            latestChatMessage = ChatColor.stripColor(event.getDeathMessage()); // Update latest message with death message
        }
    }

    // HttpHandler to serve TPS, CPU, RAM, Storage Usage, Server Uptime and unique player information
    class TpsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // TPS is averaged over the last ten samples.
            String formattedTPS = String.format("%.2f", tpsManager.getTPS());
            double cpuUsage = getCpuUsage();
            String memoryUsage = getMemoryUsage();
            String storageUsage = getStorageUsage();
            String serverUptime = getServerUptime(); // Get the server uptime
            int uniquePlayerCount = uniquePlayers.size(); // Get unique player count
            String response = String.format("Current TPS: %s\nCPU Usage: %.2f%%\nRAM Usage: %s\nStorage Usage: %s\nServer Uptime: %s\nUnique Player Joins: %d",
                    formattedTPS, cpuUsage, memoryUsage, storageUsage, serverUptime, uniquePlayerCount);

            // Send response headers and content
            exchange.sendResponseHeaders(200, response.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

    // HttpHandler to serve the latest chat message
    class ChatHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The Content-Length is the byte length in the default charset, matching the bytes
            // written below, not the character count.
            String response = latestChatMessage; // Get the latest chat message

            // Send response headers and content
            exchange.sendResponseHeaders(200, response.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

    class DiscordMessageHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if ("POST".equals(exchange.getRequestMethod())) {
                // Read the incoming message from the request body
                InputStream inputStream = exchange.getRequestBody();
                // Multi-line bodies are rejoined with "\n"; line endings such as "\r\n" are lost.
                String body = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                        .lines()
                        .collect(Collectors.joining("\n"));

                // Parse the message to extract user and content
                // The format is expected to be "<username>: <message>"
                String[] parts = body.split(": ", 2);
                // Splitting at most once keeps later ": " in the message: "Bob: a: b" gives
                // username "Bob" and message "a: b".
                if (parts.length == 2) {
                    String username = parts[0];
                    String message = parts[1];

                    // Send the message to the Minecraft chat
                    Bukkit.broadcastMessage(ChatColor.AQUA + "[Discord] " + username + ": " + message);

                    // Send a success response
                    String response = "Message received and sent to Minecraft chat.";
                    exchange.sendResponseHeaders(200, response.getBytes().length);
                    OutputStream os = exchange.getResponseBody();
                    os.write(response.getBytes());
                    os.close();
                } else {
                    // Invalid message format
                    exchange.sendResponseHeaders(400, -1); // Bad request
                }
            } else {
                // If the request method is not POST
                exchange.sendResponseHeaders(405, -1); // Method not allowed
            }
        }
    }
}
