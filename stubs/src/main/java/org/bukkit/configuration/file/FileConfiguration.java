package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

// Stand-in for Bukkit's FileConfiguration: flat "key: value" lines, read as java.util.Properties
public class FileConfiguration extends Properties {

    public int getInt(String path) {
        // A non-number throws here; Bukkit's getInt gives 0.
        return Integer.parseInt(getProperty(path, "0").trim());
    }

    // Reads the lines of a stream, which it closes
    public static FileConfiguration loadConfiguration(InputStream in) {
        FileConfiguration configuration = new FileConfiguration();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            configuration.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configuration;
    }
}
