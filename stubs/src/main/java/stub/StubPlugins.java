// Stand-ins of Vault, RTN_pvp and RTN_rpg: they answer what the console's set command stored.
package stub;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Answers come from the StubServer's values map under the player's UUID joined to a key such as
 * balance or level, defaulting to "0"; each plugin publishes itself on enable.
 */
public final class StubPlugins {
    static String value(JavaPlugin plugin, UUID player, String key) {
        return ((StubServer) plugin.getServer()).values.getOrDefault(player + key, "0");
    }

    public static class Vault extends JavaPlugin implements Economy {
        @Override
        public void onEnable() {
            ((StubServer) getServer()).services.put(Economy.class, new RegisteredServiceProvider<>(this));
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return Double.parseDouble(value(this, player.getUniqueId(), "balance"));
        }
    }

    public static class Pvp extends JavaPlugin {
        private static Pvp api;

        public static Pvp getApi() {
            return api;
        }

        @Override
        public void onEnable() {
            api = this;
        }

        public boolean isPvpEnabled(UUID player) {
            return value(this, player, "pvp").equals("on");
        }

        public boolean isKeepInventoryEnabled(UUID player) {
            return value(this, player, "ki").equals("on");
        }
    }

    // Only getInstance, so RTN_tab takes its fallback after getApi.
    public static class Rpg extends JavaPlugin {
        private static Rpg instance;

        public static Rpg getInstance() {
            return instance;
        }

        @Override
        public void onEnable() {
            instance = this;
        }

        public int getPlayerLevel(UUID player) {
            return Integer.parseInt(value(this, player, "level"));
        }

        public long getPlayerXp(UUID player) {
            return Long.parseLong(value(this, player, "xp"));
        }

        public long getXpForNextLevel(int level) {
            return 400L * (level + 1);
        }
    }
}
