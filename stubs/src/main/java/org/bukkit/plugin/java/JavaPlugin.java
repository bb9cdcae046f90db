// Stand-in for the Paper API's JavaPlugin and its loader, written from the plugin's calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private Server server;
    private URLClassLoader loader;
    private File dataFolder;
    private Map<?, ?> commands;
    private FileConfiguration config;

    /**
     * Loads a plugin jar as the server does: reads its plugin.yml, creates its main class and gives it
     * the data folder plugins/&lt;name&gt;/ beside the jar.
     */
    public static JavaPlugin load(Server server, File jar) throws ReflectiveOperationException, IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.loader = loader;
        plugin.dataFolder = new File(jar.getParentFile(), (String) description.get("name"));
        plugin.commands = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * The usage line plugin.yml gives the command, or null when the plugin does not declare it.
     */
    public final String commandUsage(String label) {
        if (!commands.containsKey(label)) {
            return null;
        }
        return commands.get(label) instanceof Map<?, ?> command && command.get("usage") instanceof String usage
                ? usage.replace("<command>", label) : "/" + label;
    }

    /**
     * Copies the jar's config.yml into the data folder when none is there.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + file, e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }
}
