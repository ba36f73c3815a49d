package net.obrelia.rtn_tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.StubPlayer;
import stub.StubServer;

class RTN_tabTest {
    private static final String HEADER = "§6§lСервер\n§7Добро пожаловать!";

    @TempDir
    File dir;
    private StubServer server;

    // Loads the plugin from target/classes, as the stand-in server does.
    private void start(String... standIns) throws Exception {
        server = new StubServer(dir);
        server.standIns(standIns);
        server.load(getClass().getClassLoader());
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            server.line(line);
        }
    }

    private ClientboundTabListPacket tab() {
        // Null until Steve has been sent a tab packet, and a NullPointerException if Steve never
        // joined.
        return server.players.get("Steve").lastTab;
    }

    private File configFile() {
        return new File(dir, "plugins/RTN_tab/tab-config.yml");
    }

    /**
     * Each call starts a new server, so the manager works on a freshly copied config file.
     */
    private TabConfigManager manager() throws Exception {
        start();
        return new TabConfigManager((JavaPlugin) server.getPlugin("RTN_tab"));
    }

    @Test
    void enableCopiesBundledConfigAndKeepsAnExistingOne() throws Exception {
        start();
        assertTrue(Files.readString(configFile().toPath()).contains("update-interval-ticks: 60"));
        Files.writeString(configFile().toPath(), "update-interval-ticks: 5\n");
        // Restarting over the same folder checks that enabling leaves an existing file as written.
        start();
        assertEquals("update-interval-ticks: 5\n", Files.readString(configFile().toPath()));
    }

    @Test
    void joinSendsHeaderAndDefaultFooterWithoutStandIns() throws Exception {
        start();
        run("join Steve");
        assertEquals(HEADER, tab().header().getString());
        assertEquals("§eБаланс: §f0 ₽ §7| §ePvP: §7- §7| §eKeepInv: §7-\n§eУровень: §f0 §7(§f0§7/§f0§7)",
                tab().footer().getString());
    }

    @Test
    void footerTakesValuesFromStandInsAndCurrencySymbol() throws Exception {
        start("Vault", "RTN_pvp", "RTN_rpg");
        run("set Steve balance 1500000", "set Steve pvp on", "set Steve level 5", "set Steve xp 1200", "join Steve");
        assertEquals("§eБаланс: §f1.5M ₽ §7| §ePvP: §aon §7| §eKeepInv: §aoff\n§eУровень: §f5 §7(§f1200§7/§f2400§7)",
                tab().footer().getString());
    }

    @Test
    void timerRefreshesAtTheInterval() throws Exception {
        start("Vault");
        // The timer runs at tick 1 and then every 60 ticks, so the 2500 set after tick 1 stays
        // hidden through tick 60 and shows as 2.5k at tick 61.
        run("join Steve", "tick 1", "set Steve balance 2500", "tick 59");
        assertTrue(tab().footer().getString().contains("§f0 ₽"));
        run("tick 1");
        assertTrue(tab().footer().getString().contains("§f2.5k ₽"));
    }

    @Test
    void reloadNeedsPermissionAndReplacesTheTimer() throws Exception {
        start();
        run("join Steve");
        Files.writeString(configFile().toPath(), "header:\n  lines: ['&cНовый']\nupdate-interval-ticks: 7\n");
        // Steve joined as a non-op, so the reload is refused and Alex still gets the old header.
        run("Steve /rtn_tab reload", "join Alex");
        assertEquals("§cНет прав.", server.players.get("Steve").messages.get(0));
        assertEquals(HEADER, server.players.get("Alex").lastTab.header().getString());

        // The console holds every permission. The bare /rtn_tab makes onCommand return false, so
        // the server replies with the plugin.yml usage.
        run("/rtn_tab reload", "/rtn_tab");
        assertEquals("§a[RTN_tab] Конфиг перезагружен!", server.console.messages.get(0));
        assertEquals("/rtn_tab reload", server.console.messages.get(1));
        // Steve's header changes at once, so the reload resends the tab list to online players.
        assertEquals("§cНовый", tab().header().getString());
        // The new timer runs at ticks 1, 8, ... 57, 64; the old one would at 61.
        run("tick 57");
        ClientboundTabListPacket before = tab();
        run("tick 6");
        // Ticks 58 to 63 sent nothing, so the old timer, due at 61, was cancelled.
        assertSame(before, tab());
        run("tick 1");
        assertNotSame(before, tab());
    }

    @Test
    void saveWritesTheLoadedSettingsBack() throws Exception {
        TabConfigManager manager = manager();
        Files.writeString(configFile().toPath(), "update-interval-ticks: 5\n");
        // Saving writes the 60 loaded at enable over the edit, so the reload reads 60, not 5.
        manager.saveConfig();
        manager.reloadConfig();
        assertEquals(60, manager.getUpdateIntervalTicks());
    }

    @Test
    void balanceFormatBranchesAndEdges() throws Exception {
        TabConfigManager manager = manager();
        assertEquals("1.5M", manager.getBalanceFormat(1500000));
        assertEquals("2.5k", manager.getBalanceFormat(2500));
        // 999.9 drops its fraction rather than rounding to 1000, and -5000 is left unabbreviated.
        assertEquals("999", manager.getBalanceFormat(999.9));
        assertEquals("-5000", manager.getBalanceFormat(-5000));
    }

    @Test
    void disabledOrDeletedConfigFallsBackOnReload() throws Exception {
        TabConfigManager manager = manager();
        Files.writeString(configFile().toPath(), "header:\n  enabled: false\n  lines: [a]\nfooter:\n  enabled: false\n  format: b\n");
        manager.reloadConfig();
        assertEquals("", manager.getHeader() + manager.getFooterFormat());
        configFile().delete();
        // Reload does not copy the bundled file back: header and footer stay empty, while symbol,
        // number format and interval take their fallbacks.
        manager.reloadConfig();
        assertEquals("", manager.getHeader() + manager.getFooterFormat());
        assertEquals("₽", manager.getCurrencySymbol());
        assertEquals("12", manager.getBalanceFormat(12.5));
        assertEquals(60, manager.getUpdateIntervalTicks());
    }
}
