/*
 * Keeps each online player's tab list header and footer filled with their own status. On enable it
 * links once to a Vault economy and, through reflection, to the RTN_pvp and RTN_rpg plugins,
 * storing their API objects and methods in fields. It then refreshes every online player right
 * away, again when a player joins, and on a repeating timer. Each refresh builds the header from
 * config, fills the footer placeholders with values from whichever links succeeded, and sends both
 * in a server packet resolved by reflection. A link that fails leaves its fields null, and the
 * footer shows fixed default values instead.
 */
package net.obrelia.rtn_tab;

import java.lang.reflect.Method;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class RTN_tab extends JavaPlugin implements Listener {

    /**
     * Shared by every refresh; a reload replaces its loaded YAML in place, so new values apply on
     * the next refresh.
     */
    private TabConfigManager configManager;

    // ===== ЭКОНОМИКА (VAULT) =====
    private Economy vaultEconomy = null;

    // ===== RTN_PVP =====
    private Plugin rtnPlugin;
    /**
     * Stays null unless RTN_pvp exposes a non-null API object; buildFooter checks this and the pvp
     * method before reflecting.
     */
    private Object rtnApiInstance;
    private Method rtnIsPvpMethod;
    private Method rtnIsKiMethod;

    // ===== RTN_RPG =====
    private Plugin rpgPlugin;
    /**
     * Stays null unless RTN_rpg exposes a non-null API object; buildFooter checks this and the
     * level method before reflecting.
     */
    private Object rpgApiInstance;
    private Method rpgGetLevelMethod;
    private Method rpgGetXpMethod;
    private Method rpgGetXpNextMethod;

    @Override
    public void onEnable() {
        getLogger().info("§a[RTN_tab] Запуск...");

        // 1. Конфиг
        configManager = new TabConfigManager(this);

        // 2. Vault Economy
        if (!setupVault()) {
            getLogger().warning("§e[RTN_tab] Vault не найден или экономика не подключена. Баланс будет равен 0.");
        } else {
            getLogger().info("§a[RTN_tab] Vault подключен успешно.");
        }

        // 3. RTN_PVP
        if (!initRTN_PVP()) {
            getLogger().warning("§e[RTN_tab] RTN_pvp не подключен.");
        } else {
            getLogger().info("§a[RTN_tab] RTN_pvp подключен.");
        }

        // 4. RTN_RPG
        if (!initRPG()) {
            getLogger().warning("§e[RTN_tab] RTN_rpg не подключен или API не совпадает.");
        } else {
            getLogger().info("§a[RTN_tab] RTN_rpg подключен.");
        }

        // 5. События
        getServer().getPluginManager().registerEvents(this, this);

        // 6. Планировщик
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateTabForPlayer(player);
        }
        // The first run has zero delay, then it repeats every configured number of ticks, 60 by
        // default.
        new UpdateTask().runTaskTimer(this, 0L, configManager.getUpdateIntervalTicks());

        getLogger().info("§a[RTN_tab] Плагин включен.");
    }

    // ================= ИНИЦИАЛИЗАЦИЯ VAULT =================

    private boolean setupVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        // Vault being loaded is not enough; an economy plugin must also have registered a
        // provider, otherwise balances keep the default 0.
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        vaultEconomy = rsp.getProvider();
        return vaultEconomy != null;
    }

    // ================= ИНИЦИАЛИЗАЦИЯ RTN_PVP =================

    private boolean initRTN_PVP() {
        rtnPlugin = Bukkit.getPluginManager().getPlugin("RTN_pvp");
        if (rtnPlugin == null) return false;
        try {
            Class<?> clazz = rtnPlugin.getClass();
            Method getApiMethod = clazz.getMethod("getApi");
            // getApi is invoked with a null target, so it must be static on the plugin's main
            // class; an instance method throws, and the catch reports failure.
            rtnApiInstance = getApiMethod.invoke(null);
            if (rtnApiInstance == null) return false;

            Class<?> apiClass = rtnApiInstance.getClass();
            // Both lookups must succeed for this link to count; a signature mismatch throws
            // NoSuchMethodException, which the catch below turns into false.
            rtnIsPvpMethod = apiClass.getMethod("isPvpEnabled", UUID.class);
            rtnIsKiMethod = apiClass.getMethod("isKeepInventoryEnabled", UUID.class);
            return true;
        } catch (Exception e) {
            getLogger().severe("§c[RTN_tab] Ошибка подключения RTN_pvp: " + e.getMessage());
            return false;
        }
    }

    // ================= ИНИЦИАЛИЗАЦИЯ RTN_RPG =================

    private boolean initRPG() {
        rpgPlugin = Bukkit.getPluginManager().getPlugin("RTN_rpg");
        if (rpgPlugin == null) return false;
        try {
            Class<?> clazz = rpgPlugin.getClass();
            Method getApiMethod = null;
            // Tries getApi first and falls back to getInstance; whichever is found is then called
            // statically, as in the RTN_pvp link.
            try {
                getApiMethod = clazz.getMethod("getApi");
            } catch (NoSuchMethodException e1) {
                try {
                    getApiMethod = clazz.getMethod("getInstance");
                } catch (NoSuchMethodException e2) {
                    getLogger().severe("§c[RTN_tab] В RTN_rpg нет методов getApi() или getInstance().");
                    return false;
                }
            }

            rpgApiInstance = getApiMethod.invoke(null);
            if (rpgApiInstance == null) return false;

            Class<?> apiClass = rpgApiInstance.getClass();
            rpgGetLevelMethod = apiClass.getMethod("getPlayerLevel", UUID.class);
            rpgGetXpMethod = apiClass.getMethod("getPlayerXp", UUID.class);
            // getXpForNextLevel takes an int level rather than a UUID, so the footer must fetch
            // the level before it can ask for the threshold.
            rpgGetXpNextMethod = apiClass.getMethod("getXpForNextLevel", int.class);

            return true;
        } catch (Exception e) {
            getLogger().severe("§c[RTN_tab] Ошибка подключения RTN_rpg API: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // ================= СОБЫТИЯ =================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        updateTabForPlayer(event.getPlayer());
    }

    // ================= КОМАНДЫ =================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the reload subcommand is handled; any other input returns false, and Bukkit answers
        // that with the command's usage message.
        if (command.getName().equalsIgnoreCase("rtn_tab")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("rtn.tab.reload")) {
                    configManager.reloadConfig();
                    sender.sendMessage("§a[RTN_tab] Конфиг перезагружен!");
                    // Cancels every task this plugin has scheduled, then restarts the timer so a
                    // changed update-interval-ticks takes effect; without the cancel, the old
                    // timer would keep running beside the new one.
                    Bukkit.getScheduler().cancelTasks(this);
                    new UpdateTask().runTaskTimer(this, 0L, configManager.getUpdateIntervalTicks());
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        updateTabForPlayer(player);
                    }
                } else {
                    sender.sendMessage("§cНет прав.");
                }
                return true;
            }
        }
        return false;
    }

    // ================= ПЛАНИРОВЩИК =================

    private class UpdateTask extends BukkitRunnable {
        @Override
        public void run() {
            for (Player player : Bukkit.getOnlinePlayers()) {
                updateTabForPlayer(player);
            }
        }
    }

    // ================= ОБНОВЛЕНИЕ ТАБ =================

    private void updateTabForPlayer(Player player) {
        // The header does not depend on the player, yet it is rebuilt for each one on every
        // refresh.
        String header = buildHeader();
        String footer = buildFooter(player);
        sendTabList(player, header, footer);
    }

    private String buildHeader() {
        return ChatColor.translateAlternateColorCodes('&', configManager.getHeader());
    }

    private String buildFooter(Player player) {
        // Статусы из RTN_PVP
        String pvpStatus = "&7-";
        String invStatus = "&7-";
        String balanceStr = "0";

        // уровень и xp из RTN_RPG
        String levelStr = "0";
        String xpStr = "0";
        String xpNextStr = "0";

        if (rtnApiInstance != null && rtnIsPvpMethod != null) {
            try {
                // The reflected methods must return boolean; any other return type fails the cast,
                // the exception is swallowed and the defaults remain.
                boolean isPvp = (Boolean) rtnIsPvpMethod.invoke(rtnApiInstance, player.getUniqueId());
                boolean isKi = (Boolean) rtnIsKiMethod.invoke(rtnApiInstance, player.getUniqueId());
                pvpStatus = isPvp ? "&aon" : "&aoff";
                invStatus = isKi ? "&aon" : "&aoff";
            } catch (Exception e) { /* игнор */ }
        }

        if (vaultEconomy != null) {
            try {
                double balance = vaultEconomy.getBalance(player);
                // With the default formats, 2500 becomes 2.5k and 1500000 becomes 1.5M.
                balanceStr = configManager.getBalanceFormat(balance);
            } catch (Exception e) { /* игнор */ }
        }

        // Получаем данные от RTN_rpg
        if (rpgApiInstance != null && rpgGetLevelMethod != null) {
            try {
                // Level must come back as an int and xp as a long; for example, level 5 is passed
                // on as getXpForNextLevel(5).
                int level = (Integer) rpgGetLevelMethod.invoke(rpgApiInstance, player.getUniqueId());
                long xp = (Long) rpgGetXpMethod.invoke(rpgApiInstance, player.getUniqueId());
                long xpNext = (Long) rpgGetXpNextMethod.invoke(rpgApiInstance, level);
                levelStr = String.valueOf(level);
                xpStr = String.valueOf(xp);
                xpNextStr = String.valueOf(xpNext);
            } catch (Exception e) { /* игнор */ }
        }

        // Подставляем все плейсхолдеры
        String footerFormat = configManager.getFooterFormat();
        // Plain string replacement, so a placeholder may appear any number of times, and unknown
        // braces stay as typed.
        footerFormat = footerFormat.replace("{balance}", balanceStr);
        footerFormat = footerFormat.replace("{pvp}", pvpStatus);
        footerFormat = footerFormat.replace("{inv}", invStatus);
        footerFormat = footerFormat.replace("{level}", levelStr);
        footerFormat = footerFormat.replace("{xp}", xpStr);
        footerFormat = footerFormat.replace("{xp_next}", xpNextStr);
        // Знак ℟ заменяется символом валюты из конфига
        footerFormat = footerFormat.replace("℟", configManager.getCurrencySymbol());

        // Colour codes are translated last, so '&' codes from both the config and the inserted
        // status values such as &a become colours.
        return ChatColor.translateAlternateColorCodes('&', footerFormat);
    }

    private void sendTabList(Player player, String header, String footer) {
        try {
            // Server internals are resolved by name on every call, for every player on every tick.
            // Any mismatch is logged and leaves that player's tab unchanged.
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundTabListPacket");
            // getHandle gives the server-side player, whose connection field carries outgoing
            // packets.
            Object nmsPlayer = player.getClass().getMethod("getHandle").invoke(player);
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            Method literalMethod = componentClass.getMethod("literal", String.class);
            Object headerComponent = literalMethod.invoke(null, header);
            Object footerComponent = literalMethod.invoke(null, footer);
            // The packet class must have a constructor taking two Component arguments, header then
            // footer; if it has none, the lookup throws into the catch below.
            Object packet = packetClass.getConstructor(componentClass, componentClass).newInstance(headerComponent, footerComponent);
            Object connection = nmsPlayer.getClass().getField("connection").get(nmsPlayer);
            Method sendMethod = connection.getClass().getMethod("send",
                    Class.forName("net.minecraft.network.protocol.Packet"));
            sendMethod.invoke(connection, packet);
        } catch (Exception e) {
            getLogger().severe("§c[RTN_tab] Ошибка отправки таба: " + e);
        }
    }
}
