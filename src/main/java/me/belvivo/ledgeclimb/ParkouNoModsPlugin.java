/*
 * Starts ledge climbing on enable: writes the default config, builds one LedgeController,
 * registers it for events and drives its tick method once per server tick from a repeating task.
 * The same task advances a counter that the controller can read through serverTick. The climbing
 * command offers reload and reset, and both clear all controller state first; reload then rereads
 * the config. Each action is allowed under either of two permission prefixes.
 */
package me.belvivo.ledgeclimb;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public final class ParkouNoModsPlugin extends JavaPlugin {
    private LedgeController controller;
    /**
     * Counts scheduler runs since enable, and is incremented before controller.tick so the
     * controller reads the current value.
     */
    private long tick;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        controller = new LedgeController(this);
        getServer().getPluginManager().registerEvents(controller, this);
        // A delay of 1 and a period of 1 run the task on every server tick, starting with the next
        // one.
        getServer().getScheduler().runTaskTimer(this, () -> {
            tick++;
            controller.tick();
        }, 1L, 1L);
    }

    @Override
    public void onDisable() {
        // The controller stays null if enable never reached its creation.
        if (controller != null) {
            controller.resetAll();
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!command.getName().equalsIgnoreCase("climbing")) {
            return false;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!hasParkourPermission(sender, "reload")) {
                sender.sendMessage("You do not have permission to use this command.");
                return true;
            }
            // State is cleared before the config is reread, so nothing built from old settings
            // survives the reload.
            if (controller != null) {
                controller.resetAll();
            }
            reloadConfig();
            sender.sendMessage(getConfig().getString("messages.reloaded", "Parkou-NoMods config reloaded"));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reset")) {
            if (!hasParkourPermission(sender, "reset")) {
                sender.sendMessage("You do not have permission to use this command.");
                return true;
            }
            if (controller != null) {
                controller.resetAll();
            }
            sender.sendMessage(getConfig().getString("messages.reset", "Parkou-NoMods reset all online players"));
            return true;
        }
        // Any other argument count or word lands here; returning true stops Bukkit from printing
        // its own usage text.
        sender.sendMessage("Usage: /" + label + " <reload|reset>");
        return true;
    }

    private boolean hasParkourPermission(CommandSender sender, String action) {
        // For action "reset", either parkounomods.reset or ledgeclimb.reset grants access.
        return sender.hasPermission("parkounomods." + action) || sender.hasPermission("ledgeclimb." + action);
    }

    long serverTick() {
        return tick;
    }
}
