package org.norsarix.cauthoninfo;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Estimates ticks per second from the wall-clock time between runs of a task that repeats every 20
 * ticks.
 */
public class TPSManager {

    private final JavaPlugin plugin;
    private final long[] tpsSamples;
    private int sampleIndex = 0;
    private long lastSampleTime;

    public TPSManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.tpsSamples = new long[10]; // Keep track of the last 10 TPS samples
        this.lastSampleTime = System.currentTimeMillis();

        // Schedule a repeating task to calculate TPS every 20 ticks
        Bukkit.getScheduler().runTaskTimer(plugin, this::calculateTPS, 20L, 20L);
    }

    private void calculateTPS() {
        long currentTime = System.currentTimeMillis();
        // At a full 20 TPS, 20 ticks take about 1000 ms: 20000 / 1000 = 20, and 2000 ms gives 10.
        long elapsedTime = currentTime - lastSampleTime;
        lastSampleTime = currentTime;

        // Calculate TPS based on the elapsed time
        long tps = 20000L / elapsedTime; // 20 ticks per second as default, scaled to ms

        // Store the TPS sample in the array
        tpsSamples[sampleIndex] = tps;
        // Ring buffer: the index wraps from 9 back to 0, overwriting the oldest sample.
        sampleIndex = (sampleIndex + 1) % tpsSamples.length;
    }

    // Method to get the average TPS over the stored samples
    public double getTPS() {
        long total = 0;
        for (long tps : tpsSamples) {
            total += tps;
        }
        // Always divides by all ten slots.
        return (double) total / tpsSamples.length;
    }
}
