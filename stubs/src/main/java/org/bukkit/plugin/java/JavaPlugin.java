package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

// Stand-in for Bukkit's JavaPlugin: the base class of a plugin's main class
public abstract class JavaPlugin {

    // Read from the plugin's own plugin.yml, so the data folder is known while the plugin is constructed
    private final String name = FileConfiguration.loadConfiguration(getResource("plugin.yml")).getProperty("name");
    private final File dataFolder = new File("plugins", name);
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    // Copies the plugin's config.yml into the data folder unless one is there
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = getResource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // A missing config.yml throws here; Bukkit gives an empty config with the jar's
                // defaults.
                config = FileConfiguration.loadConfiguration(new FileInputStream(new File(dataFolder, "config.yml")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    private InputStream getResource(String file) {
        return getClass().getClassLoader().getResourceAsStream(file);
    }
}
