/*
 * Loads tab-config.yml from the plugin's data folder, first copying the bundled default there if
 * the file is absent. It serves typed values, with built-in defaults, on each call, so a reload
 * applies on the next read. reloadConfig rereads the path that loadConfig set, which the
 * constructor runs first.
 */
package net.obrelia.rtn_tab;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class TabConfigManager {
    private final JavaPlugin plugin;
    private File configFile;
    private FileConfiguration config;

    public TabConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        configFile = new File(plugin.getDataFolder(), "tab-config.yml");
        if (!configFile.exists()) {
            plugin.saveResource("tab-config.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public String getHeader() {
        // A disabled header yields an empty string; a missing lines list also joins to an empty
        // string.
        if (!config.getBoolean("header.enabled", true)) {
            return "";
        }
        List<String> lines = config.getStringList("header.lines");
        return String.join("\n", lines);
    }

    public String getFooterFormat() {
        if (!config.getBoolean("footer.enabled", true)) {
            return "";
        }
        return config.getString("footer.format", "");
    }

    public String getCurrencySymbol() {
        return config.getString("currency-symbol", "₽");
    }

    public String getBalanceFormat(double amount) {
        // Thresholds are inclusive: exactly 1000 shows 1.0k and exactly 1000000 shows 1.0M with
        // the default formats.
        if (amount >= 1000000) {
            return String.format(config.getString("balance-format.millions", "%.1fM"), amount / 1000000.0);
        } else if (amount >= 1000) {
            return String.format(config.getString("balance-format.thousands", "%.1fk"), amount / 1000.0);
        } else {
            // The cast truncates toward zero and gives %d the integer it needs, so 999.9 shows
            // 999.
            return String.format(config.getString("balance-format.default", "%d"), (int)amount);
        }
    }

    public int getUpdateIntervalTicks() {
        return config.getInt("update-interval-ticks", 60);
    }

    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Не удалось сохранить config: " + e.getMessage());
        }
    }
}
