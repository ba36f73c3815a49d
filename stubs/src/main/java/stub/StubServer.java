// Stand-in of a Minecraft server: loads the plugin jar and reads console lines from standard input.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Imitates a single-threaded server: load reads plugin.yml, records its commands and enables the
 * main class, while line turns console text into joins, ticks, stored player values and commands,
 * dispatching join events and due timer tasks in registration order.
 */
public class StubServer implements Server, PluginManager, ServicesManager, BukkitScheduler {
    public final Map<String, StubPlayer> players = new LinkedHashMap<>();
    // The console holds every permission, players none (as non-ops).
    public final StubPlayer console = new StubPlayer("CONSOLE", true);
    final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    final Map<String, String> values = new HashMap<>();
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<String, Map.Entry<JavaPlugin, String>> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> hooks = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final File root;
    private long tick;

    private record Task(Plugin owner, Runnable job, long first, long period) implements BukkitTask {
        boolean due(long tick) {
            // A period of 0 or less makes the task run once, where Bukkit turns a period of 0 into
            // 1.
            return tick == first || tick > first && period > 0 && (tick - first) % period == 0;
        }
    }

    public StubServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    // Arguments: the plugin jar, then the stand-ins to load: Vault, RTN_pvp, RTN_rpg.
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setEncoding("UTF-8");
        }
        StubServer server = new StubServer(new File("."));
        server.standIns(Arrays.copyOfRange(args, 1, args.length));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StubServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            try {
                server.line(line);
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
    }

    public void standIns(String... names) {
        for (String name : names) {
            enable(name, switch (name) {
                case "Vault" -> new StubPlugins.Vault();
                case "RTN_pvp" -> new StubPlugins.Pvp();
                case "RTN_rpg" -> new StubPlugins.Rpg();
                default -> throw new IllegalArgumentException("No stand-in " + name);
            });
        }
    }

    // As a server loads a plugin: plugin.yml from its class loader, then its main class.
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of()))
                .forEach((name, entry) -> commands.put(name, Map.entry(plugin, String.valueOf(entry.get("usage")))));
        enable((String) yml.get("name"), plugin);
    }

    private void enable(String name, JavaPlugin plugin) {
        plugin.init(name, this, new File(root, "plugins/" + name));
        plugins.put(name, plugin);
        // An exception from onEnable propagates here; Bukkit logs it instead.
        plugin.onEnable();
    }

    // One console line: join NAME, tick N, set NAME KEY VALUE, /COMMAND ARGS or NAME /COMMAND ARGS.
    public void line(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        if (words[0].startsWith("/")) {
            command(console, words, 0);
        } else if (words.length > 1 && words[1].startsWith("/")) {
            command(players.get(words[0]), words, 1);
        } else if (words[0].equals("join")) {
            StubPlayer player = new StubPlayer(words[1], false);
            players.put(words[1], player);
            PlayerJoinEvent event = new PlayerJoinEvent(player, words[1] + " joined the game");
            for (Map.Entry<Listener, Method> hook : hooks) {
                if (hook.getValue().getParameterTypes()[0].isInstance(event)) {
                    hook.getValue().invoke(hook.getKey(), event);
                }
            }
        } else if (words[0].equals("tick")) {
            for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                tick++;
                for (Task task : new ArrayList<>(tasks)) {
                    if (tasks.contains(task) && task.due(tick)) {
                        task.job().run();
                    }
                }
            }
        } else if (words[0].equals("set")) {
            values.put(new StubPlayer(words[1], false).getUniqueId() + words[2], words[3]);
        } else if (!words[0].isEmpty()) {
            System.out.println("Unknown line: " + line);
        }
    }

    private void command(StubPlayer sender, String[] words, int at) {
        // Unlike Bukkit, labels match case-sensitively and plugin.yml aliases are ignored.
        String label = words[at].substring(1);
        Map.Entry<JavaPlugin, String> entry = commands.get(label);
        if (entry == null) {
            sender.sendMessage("Unknown command.");
        } else if (!entry.getKey().onCommand(sender, new Command(label) { }, label, Arrays.copyOfRange(words, at + 1, words.length))) {
            // Bukkit substitutes the label for <command> and sends nothing for an empty usage;
            // here the text goes out as is, and a missing usage arrives as the text null.
            sender.sendMessage(entry.getValue());
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Collection<StubPlayer> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit also registers non-public handler methods; here only public ones count.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                hooks.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable job, long delay, long period) {
        // A delay of 0 runs on the next tick, as 1 does.
        Task task = new Task(plugin, job, tick + Math.max(delay, 1), period);
        tasks.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner() == plugin);
    }
}
