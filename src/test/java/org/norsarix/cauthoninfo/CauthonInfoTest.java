/*
 * Runs the plugin in the stub server against a fresh config naming a free port, fires joins, chat,
 * quits and deaths through dispatchCommand, and checks what the plugin serves at /tps, /chat and
 * /discord. Each test starts the server in start and stops it in stop, so no ticker or listener
 * carries over between tests. The persistence test also stops and restarts the server itself, so
 * the player file written on disable is read back on enable.
 */
package org.norsarix.cauthoninfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Starts the plugin in the stand-in server, with its data under target/, and asks it over HTTP
class CauthonInfoTest {

    /**
     * Relative to the working directory, as JavaPlugin builds its data folder as plugins/ plus the
     * name from plugin.yml, so the config written here is the one the plugin reads.
     */
    private final File dataFolder = new File("plugins/CauthonInfo");
    private final File playerCountFile = new File(dataFolder, "playerCount.txt");
    private Server server;
    private int port;

    @BeforeEach
    void start() throws Exception {
        // A fresh data folder whose config names a free port
        dataFolder.mkdirs();
        // Deleting it makes the unique join count start at zero, since the persistence test leaves
        // this file behind.
        playerCountFile.delete();
        // Port 0 makes the system pick a free port; the socket closes at once so the plugin can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Written before start, so saveDefaultConfig finds a config.yml and does not copy over it.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "port: " + port + "\n");
        server = new Server();
        server.start(new File("classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private String get(String path) throws Exception {
        return send("GET", path, "").body();
    }

    private double tps() throws Exception {
        // Takes the first line, drops its prefix and turns a decimal comma into a point, so
        // "Current TPS: 19,8" parses as 19.8.
        return Double.parseDouble(get("/tps").lines().findFirst().get().replace("Current TPS: ", "").replace(',', '.'));
    }

    @Test
    void tpsCountsUniqueJoinsAndTicks() throws Exception {
        server.dispatchCommand("join Alice");
        server.dispatchCommand("join Bob");
        server.dispatchCommand("join Alice");
        List<String> lines = get("/tps").lines().toList();
        assertEquals(6, lines.size());
        // Alice joined twice but counts once, giving 2.
        assertEquals("Unique Player Joins: 2", lines.get(5));

        // The timer runs every 20 ticks, a second at 20 ticks a second
        for (int i = 0; i < 50 && tps() == 0; i++) {
            // Polls at most 50 times at 100 ms, about 5 seconds, for the timer's first reading.
            Thread.sleep(100);
        }
        assertTrue(tps() > 0);
    }

    @Test
    void chatServesTheLatestLineStripped() throws Exception {
        assertEquals("No messages yet.", get("/chat"));
        server.dispatchCommand("join Alice");
        assertEquals("Alice has joined the game.", get("/chat"));
        // "§e" is a colour code that the plugin's stripping removes.
        server.dispatchCommand("chat Alice §ehi");
        assertEquals("Alice: hi", get("/chat"));
        server.dispatchCommand("quit Alice");
        assertEquals("Alice has left the game.", get("/chat"));
        server.dispatchCommand("death Alice fell from a high place");
        assertEquals("Alice fell from a high place", get("/chat"));
        // A death whose message another plugin cleared leaves the last line
        server.getPluginManager().callEvent(new PlayerDeathEvent(null));
        assertEquals("Alice fell from a high place", get("/chat"));
    }

    @Test
    void discordBroadcastsNameAndText() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Broadcasts go to System.out, so it is swapped for a buffer with autoflush on; the
        // finally block puts it back even if the request fails.
        System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            assertEquals(200, send("POST", "/discord", "Bob: hi").statusCode());
        } finally {
            System.setOut(out);
        }
        // The AQUA prefix prints as §b, and trim drops the newline println adds.
        assertEquals("§b[Discord] Bob: hi", console.toString(StandardCharsets.UTF_8).trim());
        // A body with no colon has no name and text to split, so it gets 400.
        assertEquals(400, send("POST", "/discord", "Bob hi").statusCode());
        assertEquals(405, send("GET", "/discord", "").statusCode());
    }

    @Test
    void playersPersistAcrossRestart() throws Exception {
        server.dispatchCommand("join Alice");
        server.dispatchCommand("join Bob");
        server.stop();
        // Stopping calls onDisable, which wrote one name per line; sorting makes the check
        // independent of write order.
        assertEquals(List.of("Alice", "Bob"), Files.readAllLines(playerCountFile.toPath()).stream().sorted().toList());

        // A new Server registers itself with Bukkit again and starts with empty listeners and
        // scheduler.
        server = new Server();
        server.start(new File("classes"));
        assertTrue(get("/tps").endsWith("Unique Player Joins: 2"));
    }
}
