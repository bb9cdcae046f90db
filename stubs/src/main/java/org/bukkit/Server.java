// Stand-in for the Paper server: loads plugins, keeps one world and its players, runs the ticks.
// Not the real server: no network, no clients; time moves only when tick() is called.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;

public class Server {
    private final PrintStream out;
    private final World world;
    private final Location spawn;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(PrintStream out) {
        this.out = out;
        this.world = new World(out);
        this.spawn = new Location(world, 0.5, 1.0, 0.5);
        Bukkit.server = this;
    }

    /**
     * Loads and enables every plugin jar in the folder, in name order.
     */
    public void loadPlugins(File folder) throws ReflectiveOperationException, IOException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Each jar is enabled right after it loads, in file-name order, with no ordering by
        // declared dependencies. Paper loads every plugin first, orders them by their
        // dependencies, and then enables them.
        Arrays.sort(jars);
        for (File jar : jars) {
            JavaPlugin plugin = JavaPlugin.load(this, jar);
            plugins.add(plugin);
            plugin.onEnable();
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
    }

    /**
     * One server tick: the scheduled tasks, then every player's movement.
     */
    public void tick() {
        scheduler.tick();
        for (Player player : new ArrayList<>(players.values())) {
            player.tick();
        }
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public BossBar createBossBar(String title) {
        BossBar bar = new BossBar(title);
        bossBars.add(bar);
        return bar;
    }

    /**
     * The visible boss bars the player is shown.
     */
    public List<BossBar> bossBarsOf(Player player) {
        return bossBars.stream().filter(bar -> bar.isVisible() && bar.getPlayers().contains(player)).toList();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayer(String name) {
        // Only an exact, case-sensitive name matches here, unlike Paper, whose getPlayer(String)
        // also accepts a name prefix without regard to case.
        return players.get(name);
    }

    public Player join(String name) {
        return players.computeIfAbsent(name, key -> new Player(this, key, spawn));
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    public void respawn(Player player) {
        player.setHealth(20.0);
        player.setFallDistance(0.0f);
        player.setVelocity(new Vector(0, 0, 0));
        player.teleport(spawn);
        // The event fires after the player is already at spawn and carries no location to change,
        // unlike Paper, where listeners can set the respawn location before the player is placed.
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    /**
     * Runs a command line for the plugin that declares it; a false answer prints the usage.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : plugins) {
            String usage = plugin.commandUsage(label);
            if (usage != null) {
                if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage(usage);
                }
                return;
            }
        }
        sender.sendMessage("Unknown command: " + label);
    }

    public void print(String line) {
        out.println(line);
    }
}
