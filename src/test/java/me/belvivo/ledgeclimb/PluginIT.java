/*
 * Checks the plugin as loaded: its config file on disk, the climbing command with its permissions
 * and usage, and the resets on reset, death, respawn, quit and stop. It also covers the stamina
 * display in each mode, fall protection after a grab, and slowness from other sources. Config
 * changes go through reconfigure, which edits config.yml as text and then reloads, so these tests
 * depend on the exact lines of the default file. Player state is read from the console status, and
 * in two tests straight from the Bukkit player object.
 */
package me.belvivo.ledgeclimb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Loading, commands, resets, the stamina display and fall protection, through the plugin as the
 * stand-in server loads it.
 */
class PluginIT {
    private StandIn server;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.withWall();
    }

    /**
     * Asserts the hang, so later steps never start from a failed grab.
     */
    private void hang() {
        server.jumpBeforeWall();
        assertEquals("false", server.status("Steve").get("gravity"));
    }

    /**
     * A reset player moves normally: gravity on, walk speed 0.20 and no boss bar.
     */
    private static void assertReset(Map<String, String> status) {
        assertEquals("true", status.get("gravity"));
        assertEquals("0.20", status.get("walkSpeed"));
        assertFalse(status.containsKey("bossbar"), status.toString());
    }

    @Test
    void enablingWritesTheDefaultConfig() throws Exception {
        // Enabling writes the default file, which selects the resource-pack display.
        assertTrue(Files.readString(server.config).contains("display: resourcepack"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        // Changing the reload message proves the reload read the edited file, since the answer is
        // the new text.
        assertEquals("Reloaded!\n", server.reconfigure("reloaded: Parkou-NoMods config reloaded", "reloaded: Reloaded!"));
        // One tick later the display shows the new maximum of 50.
        server.reconfigure("max: 30.0", "max: 50.0");
        server.run("tick");
        assertTrue(server.status("Steve").get("actionbar").endsWith("50/50"));
    }

    @Test
    void resetAnswersAndClearsAHangingPlayer() {
        hang();
        assertEquals("Parkou-NoMods reset all online players\n", server.run("climbing reset"));
        assertEquals("true", server.status("Steve").get("gravity"));
        server.run("tick 20");
        // Twenty ticks after the reset he is back on the floor at y 1.
        assertEquals(1.0, server.number("Steve", "y"), "fell after the reset");
    }

    @Test
    void commandsNeedAPermission() {
        String refused = "[Steve] You do not have permission to use this command.\n";
        // Run as Steve with no permissions, both subcommands are refused.
        assertEquals(refused, server.run("as Steve climbing reset"));
        assertEquals(refused, server.run("as Steve climbing reload"));
        // Each subcommand needs its own node: ledgeclimb.reset for reset and parkounomods.reload
        // for reload. Holding one does not grant the other.
        server.run("perm Steve ledgeclimb.reset");
        assertEquals("[Steve] Parkou-NoMods reset all online players\n", server.run("as Steve climbing reset"));
        assertEquals(refused, server.run("as Steve climbing reload"));
        server.run("perm Steve parkounomods.reload");
        assertEquals("[Steve] Parkou-NoMods config reloaded\n", server.run("as Steve climbing reload"));
    }

    @Test
    void otherArgumentsPrintTheUsage() {
        // No argument and an unknown argument both print the usage.
        assertEquals("Usage: /climbing <reload|reset>\n", server.run("climbing"));
        assertEquals("Usage: /climbing <reload|reset>\n", server.run("climbing jump"));
    }

    @Test
    void deathRespawnQuitAndDisableResetAPlayer() throws Exception {
        // The boss-bar display is switched on so the tests can check that a reset removes the bar.
        server.reconfigure("display: resourcepack", "display: bossbar");
        hang();
        server.run("die Steve");
        assertReset(server.status("Steve"));

        server.run("respawn Steve");
        hang();
        // A second respawn while he hangs resets him as well.
        server.run("respawn Steve", "tick");
        assertReset(server.status("Steve"));

        hang();
        // Stopping the server disables the plugin, and the disable resets him too.
        server.run("stop");
        assertReset(server.status("Steve"));
    }

    @Test
    void quitResetsAPlayer() {
        hang();
        // The Player object is taken before the quit and read directly afterwards.
        Player steve = Bukkit.getOnlinePlayers().iterator().next();
        server.run("quit Steve");
        assertTrue(steve.hasGravity());
        assertEquals(0.2f, steve.getWalkSpeed());
    }

    @Test
    void staminaShowsInTheActionBarAndInABossBarOnlyWhenConfigured() throws Exception {
        server.run("tick");
        Map<String, String> status = server.status("Steve");
        // With the default resource-pack display, stamina shows only in the action bar.
        assertEquals("Стамина [||||||||||||||||||] 30/30", status.get("actionbar"));
        assertFalse(status.containsKey("bossbar"));

        server.reconfigure("display: resourcepack", "display: bossbar");
        server.run("tick");
        // The boss bar shows full progress, 1.00, at 30/30.
        assertEquals("Stamina: 30/30 progress=1.00", server.status("Steve").get("bossbar"));

        server.reconfigure("display: bossbar", "display: resourcepack");
        server.run("tick");
        // Switching back removes the boss bar at the next tick.
        assertFalse(server.status("Steve").containsKey("bossbar"));
    }

    @Test
    void fallDamageIsCancelledInsideTheProtectionWindowOnly() throws Exception {
        // A slide down the wall would protect the fall too.
        server.reconfigure("wall-slide:\n  enabled: true", "wall-slide:\n  enabled: false");
        // Dropped one tick into the hang, the landing four blocks down does no damage. After 20
        // ticks the window is over and the same landing hurts.
        assertEquals(20.0, dropIntoPit(1), "landed inside the grab's window");
        assertTrue(dropIntoPit(20) < 20.0, "landed after it");
    }

    /**
     * Steve grabs the ledge, the floor under and before him opens into a pit 4 deep, and he drops after
     * hanging for the ticks given; answers his health after the landing.
     */
    private double dropIntoPit(int hangTicks) {
        // The floor row at x 0, z -2 to 1 is set to stone before the hang, so it can be emptied
        // once he holds the ledge.
        server.run("fill 0 0 -2 0 0 1 STONE");
        hang();
        // The pit runs from y 0 down to -3 over that row, with stone at -4, so Steve lands with
        // his feet at -3.
        server.run("fill 0 -3 -2 0 0 1 AIR", "fill 0 -4 -2 0 -4 1 STONE", "tick " + hangTicks,
                "input Steve sneak", "tick", "input Steve", "tick 30");
        assertEquals(-3.0, server.number("Steve", "y"));
        return server.number("Steve", "health");
    }

    @Test
    void disablingForcesNormalMovement() throws Exception {
        // Turns off the enabled key that comes just before default-walk-speed; the indent and the
        // next key pick out that one line.
        server.reconfigure("  enabled: true\n  default-walk-speed", "  enabled: false\n  default-walk-speed");
        server.jumpBeforeWall();
        Map<String, String> status = server.status("Steve");
        // While disabled, no grab happens and the stamina display stays full.
        assertEquals("true", status.get("gravity"));
        assertEquals("Стамина [||||||||||||||||||] 30/30", status.get("actionbar"));
        // A fall of seven blocks at z -2, away from the wall, still hurts.
        server.run("tp Steve 0.5 8 -2", "tick 40");
        assertTrue(server.number("Steve", "health") < 20.0, "a fall while disabled still hurts");
    }

    @Test
    void regenerationLeavesSlownessFromElsewhere() throws Exception {
        server.run("tick 5");
        Bukkit.getOnlinePlayers().iterator().next()
                .addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, true, true));
        server.run("tick 5");
        // Slowness from outside the plugin survives the plugin's ticks.
        assertTrue(server.run("status Steve").contains("effect SLOWNESS amplifier=0"));

        // A climb without the stamina exhausts; that slowness runs out while Steve hangs on.
        server.reconfigure("max: 30.0", "max: 2.0");
        hang();
        // Seventy ticks outlast the exhaustion, then sneak drops him and ten more ticks let
        // regeneration run.
        server.run("input Steve jump", "tick", "input Steve", "tick 70",
                "input Steve sneak", "tick", "input Steve", "tick 10");
        assertFalse(server.run("status Steve").contains("effect SLOWNESS"));
        Bukkit.getOnlinePlayers().iterator().next()
                .addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, true, true));
        // Twenty ticks after the exhaustion, the new slowness from outside is still in place.
        server.run("tick 20");
        assertTrue(server.run("status Steve").contains("effect SLOWNESS amplifier=0"));
    }
}
