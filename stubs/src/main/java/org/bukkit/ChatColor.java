package org.bukkit;

// Stand-in for Bukkit's ChatColor: the colour CauthonInfo uses and stripping of colour codes
public enum ChatColor {
    AQUA('b');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    // Removes § colour and format codes; no text stays no text
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)§[0-9a-fk-or]", "");
    }
}
