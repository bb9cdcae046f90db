// Console of the stand-in Paper server (not the real server): loads the plugin jars in plugins/
// as the server does, then plays players tick by tick from the lines it is given.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Slab;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public final class Console {
    private final Server server;
    private final PrintStream out;

    /**
     * Starts a server in the folder and loads the plugin jars in its plugins/ folder.
     */
    public Console(File folder, PrintStream out) throws ReflectiveOperationException, IOException {
        this.out = out;
        this.server = new Server(out);
        server.loadPlugins(new File(folder, "plugins"));
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Console console = new Console(new File("."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (console.execute(line == null ? "stop" : line));
    }

    /**
     * Runs one line; stop disables the plugins and answers false. Blank lines and # lines are skipped.
     */
    public boolean execute(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return true;
        }
        switch (w[0]) {
            case "stop" -> {
                server.stop();
                return false;
            }
            case "block" -> fill(w[1], w[2], w[3], w[1], w[2], w[3], w[4], w.length > 5 ? w[5] : null);
            case "fill" -> fill(w[1], w[2], w[3], w[4], w[5], w[6], w[7], w.length > 8 ? w[8] : null);
            case "join" -> server.join(w[1]);
            // A bare tick line runs one tick and "tick 20" runs twenty back to back with no
            // waiting between them, so one second of game time passes at once rather than over one
            // real second as on a real server.
            case "tick" -> {
                int ticks = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                }
            }
            case "as" -> server.dispatchCommand(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            default -> {
                if (w.length > 1 && server.getPlayer(w[1]) != null && playerCommand(w, server.getPlayer(w[1]))) {
                    return true;
                }
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
        return true;
    }

    /**
     * The commands that act on a player; false for any other line.
     */
    private boolean playerCommand(String[] w, Player player) {
        switch (w[0]) {
            case "op" -> player.setOp(true);
            case "perm" -> player.addPermission(w[2]);
            case "gamemode" -> player.setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "quit" -> server.quit(player);
            case "die" -> player.setHealth(0.0);
            case "respawn" -> server.respawn(player);
            case "tp" -> player.teleport(new Location(server.getWorld(), num(w[2]), num(w[3]), num(w[4]),
                    w.length > 6 ? (float) num(w[5]) : player.getLocation().getYaw(),
                    w.length > 6 ? (float) num(w[6]) : player.getLocation().getPitch()));
            case "velocity" -> player.setVelocity(new Vector(num(w[2]), num(w[3]), num(w[4])));
            case "input" -> player.setInput(new Input(new HashSet<>(Arrays.asList(w).subList(2, w.length))));
            case "hand" -> player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT))));
            case "click" -> click(player, w);
            case "status" -> status(player);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void click(Player player, String[] w) {
        Block block = server.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block,
                BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)), EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        out.println("click " + player.getName() + " cancelled=" + event.isCancelled());
    }

    private void status(Player player) {
        Location at = player.getLocation();
        Vector velocity = player.getVelocity();
        out.printf(Locale.ROOT, "status %s x=%.4f y=%.4f z=%.4f yaw=%.1f pitch=%.1f vx=%.4f vy=%.4f vz=%.4f onGround=%s gravity=%s"
                        + " walkSpeed=%.2f pose=%s swimming=%s sneaking=%s fallDistance=%.2f health=%.2f gameMode=%s%n",
                player.getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(),
                velocity.getX(), velocity.getY(), velocity.getZ(), player.isOnGround(), player.hasGravity(),
                player.getWalkSpeed(), player.getPose(), player.isSwimming(), player.isSneaking(),
                player.getFallDistance(), player.getHealth(), player.getGameMode());
        for (PotionEffect effect : player.getActivePotionEffects()) {
            out.println("effect " + effect.getType() + " amplifier=" + effect.getAmplifier() + " ticks=" + effect.getDuration());
        }
        out.println("actionbar " + PlainTextComponentSerializer.plainText().serialize(player.lastActionBar()));
        for (BossBar bar : server.bossBarsOf(player)) {
            out.printf(Locale.ROOT, "bossbar %s progress=%.2f%n", bar.getTitle(), bar.getProgress());
        }
    }

    private void fill(String x1, String y1, String z1, String x2, String y2, String z2, String material, String half) {
        Material type = Material.valueOf(material.toUpperCase(Locale.ROOT));
        Slab.Type slab = half == null ? null : Slab.Type.valueOf(half.toUpperCase(Locale.ROOT));
        int[] from = {Integer.parseInt(x1), Integer.parseInt(y1), Integer.parseInt(z1)};
        int[] to = {Integer.parseInt(x2), Integer.parseInt(y2), Integer.parseInt(z2)};
        for (int x = Math.min(from[0], to[0]); x <= Math.max(from[0], to[0]); x++) {
            for (int y = Math.min(from[1], to[1]); y <= Math.max(from[1], to[1]); y++) {
                for (int z = Math.min(from[2], to[2]); z <= Math.max(from[2], to[2]); z++) {
                    server.getWorld().setBlock(x, y, z, type, slab);
                }
            }
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name);
        }
        return player;
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }
}
