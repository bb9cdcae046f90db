/*
 * Runs parkour-style movement for each player as a small state machine: ledge hanging and
 * climbing, wall sliding, climbing thin blocks, crawling through low gaps, and grabbing slabs by
 * right-clicking them. An outside caller drives tick() once per server tick, and the Bukkit event
 * handlers cancel fall or suffocation damage during protection windows, start slab grabs and
 * crawls from clicks, and clear state on quit, death and respawn. All per-player state lives in a
 * lazily created PlayerRuntime keyed by UUID, and LedgeDetector answers the geometry questions.
 * Stamina is spent by climbs and slides, regenerates while standing still, and is shown on the
 * action bar and optionally a boss bar.
 */
package me.belvivo.ledgeclimb;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Slab;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Serves two entry points, Bukkit events and the tick() call, and both read and write the same
 * per-player maps. Every tunable value is read from the plugin config at the point of use with a
 * default, so config changes take effect on the next tick without rebuilding anything.
 */
final class LedgeController implements Listener {
    private final ParkouNoModsPlugin plugin;
    private final LedgeDetector detector;
    /**
     * One runtime per player UUID, created on first lookup by runtime() and removed only on quit
     * or by resetAll().
     */
    private final Map<UUID, PlayerRuntime> players = new HashMap<>();
    /**
     * Holds a boss bar only while stamina.display is "bossbar"; sendStamina and reset remove
     * entries otherwise.
     */
    private final Map<UUID, BossBar> staminaBars = new HashMap<>();

    LedgeController(ParkouNoModsPlugin plugin) {
        this.plugin = plugin;
        // The detector gets the plugin so it can read its own config values; this controller never
        // shares it.
        this.detector = new LedgeDetector(plugin);
    }

    /**
     * Visits every online player, creating a runtime for anyone seen for the first time, so a
     * player needs no join handling before their first tick.
     */
    void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            tickPlayer(player, runtime(player));
        }
    }

    @EventHandler
    void onMove(PlayerMoveEvent event) {
        PlayerRuntime runtime = runtime(event.getPlayer());
        // While the fall-immunity window is open, accumulated fall distance is zeroed on every
        // move, so a landing right after a grab, climb or slide computes no fall damage; onDamage
        // cancels any fall damage that still arrives.
        if (runtime.fallImmuneUntil >= plugin.serverTick()) {
            event.getPlayer().setFallDistance(0.0f);
        }
    }

    @EventHandler
    void onInteract(PlayerInteractEvent event) {
        // Only main-hand right-clicks on an actual block count; the off-hand copy of the same
        // click is ignored so one click acts once.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK ||
                event.getClickedBlock() == null ||
                event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Player player = event.getPlayer();
        PlayerRuntime runtime = runtime(player);

        // A slab grab wins over crawling, and cancelling the event keeps the click from also using
        // or placing onto the slab.
        if (tryManualSlabAction(player, runtime, event.getClickedBlock(), event.getBlockFace())) {
            event.setCancelled(true);
            return;
        }
        // The click path for starting a crawl checks only the config flag, ground contact and a
        // gap ahead, skipping the sneak, pitch, ground-time and cooldown checks that canStartCrawl
        // applies on the tick path.
        if (runtime.mode == Mode.NORMAL && !runtime.crawling && canStartCrawlFromInteract(player)) {
            startCrawling(player, runtime);
        }
    }

    @EventHandler
    void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        PlayerRuntime runtime = runtime(player);

        // The immunity check uses >=, so protection set to end at tick T still cancels fall damage
        // during tick T itself.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL &&
                runtime.fallImmuneUntil >= plugin.serverTick()) {
            event.setCancelled(true);
            player.setFallDistance(0.0f);
            return;
        }

        // Suffocation is cancelled for the whole crawl and for the short window after any crawl
        // start or stop, because the swimming pose lets the player's hitbox sit inside blocks that
        // would choke a standing player.
        if (event.getCause() == EntityDamageEvent.DamageCause.SUFFOCATION &&
                (runtime.crawling || runtime.crawlDamageImmuneUntil >= plugin.serverTick())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        // reset runs first so the player's gravity, walk speed, pose and boss bar are restored
        // while the runtime still exists; removing the map entry afterwards also drops the entry
        // reset would have created if none existed.
        reset(event.getPlayer());
        players.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    void onDeath(PlayerDeathEvent event) {
        reset(event.getEntity());
    }

    @EventHandler
    void onRespawn(PlayerRespawnEvent event) {
        // Scheduled onto the next server tick instead of running inside the event, so the reset
        // applies to the respawned player rather than during respawn handling.
        Bukkit.getScheduler().runTask(plugin, () -> reset(event.getPlayer()));
    }

    /**
     * Restores every online player, then drops all runtimes and detaches any boss bars still held,
     * including bars belonging to players who are no longer online.
     */
    void resetAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            reset(player);
        }
        players.clear();
        for (BossBar bar : staminaBars.values()) {
            bar.removeAll();
        }
        staminaBars.clear();
    }

    /**
     * Order per tick: air counters, then input (read exactly once, because it updates the
     * rising-edge state), then mode logic, then standing, regeneration and display. Disabling the
     * plugin still shows stamina but tears down an active mode or crawl once.
     */
    private void tickPlayer(Player player, PlayerRuntime runtime) {
        if (!plugin.getConfig().getBoolean("general.enabled", true)) {
            if (runtime.mode != Mode.NORMAL || runtime.crawling) {
                resetMovement(player, runtime);
            }
            sendStamina(player, runtime);
            return;
        }

        // Air and ground counters update before anything reads them, so canGrab, tryStartWallSlide
        // and canStartCrawl all see this tick's values.
        updateAirTicks(player, runtime);
        InputFrame input = readInput(player, runtime);

        // Next to a vanilla climbable block all custom modes are skipped so the game's own
        // climbing takes over; a player already in a mode or crawl is fully reset, while an idle
        // player with gravity only gets walk speed and gravity normalised.
        if (detector.isNearVanillaClimbable(player)) {
            if (runtime.mode == Mode.NORMAL && !runtime.crawling && player.hasGravity()) {
                restorePassiveState(player);
            } else {
                resetMovement(player, runtime);
            }
            updateStanding(player, runtime);
            regenerateStamina(player, runtime);
            sendStamina(player, runtime);
            return;
        }

        // In NORMAL mode a thin-climb start has priority; the crawl logic only runs when no thin
        // climb began this tick.
        if (runtime.mode == Mode.NORMAL) {
            restorePassiveState(player);
            // restorePassiveState above repairs gravity and walk speed left over from a finished
            // action before any new action may start.
            if (!tryStartThinClimb(player, runtime, input)) {
                tickCrawl(player, runtime, input);
            }
            // Hanging needs a fresh jump press, and wall sliding is only tried on ticks without
            // one, so a single tick never attempts both.
            if (!runtime.crawling && runtime.mode == Mode.NORMAL) {
                if (input.jumpPressed()) {
                    tryStartHang(player, runtime);
                } else {
                    tryStartWallSlide(player, runtime);
                }
            }
        } else {
            // Any active mode ends a crawl first, so crawling and a non-NORMAL mode never run
            // together past this point.
            if (runtime.crawling) {
                stopCrawling(player, runtime);
            }
            tickActiveState(player, runtime, input);
        }

        updateStanding(player, runtime);
        regenerateStamina(player, runtime);
        sendStamina(player, runtime);
    }

    private void tickActiveState(Player player, PlayerRuntime runtime, InputFrame input) {
        // Each mode has its own tick handler; NORMAL has none here because tickPlayer handles it
        // before reaching this method.
        if (runtime.mode == Mode.HANGING) {
            tickHanging(player, runtime, input);
        } else if (runtime.mode == Mode.CLIMBING) {
            tickClimbing(player, runtime);
        } else if (runtime.mode == Mode.SLIDING) {
            tickWallSlide(player, runtime, input);
        } else if (runtime.mode == Mode.THIN_CLIMBING) {
            tickThinClimb(player, runtime, input);
        }
    }

    private void tickHanging(Player player, PlayerRuntime runtime, InputFrame input) {
        Ledge ledge = runtime.ledge;
        // If the ledge block stopped being climbable (for example it was broken), the player drops
        // straight down with no outward push.
        if (ledge == null || !detector.isClimbableBlock(ledge.block())) {
            drop(player, runtime, false);
            return;
        }

        // Sneak lets go with an outward push away from the wall, and the same-ledge cooldown in
        // drop stops an instant regrab.
        if (input.sneak()) {
            drop(player, runtime, true);
            return;
        }

        if (input.jumpPressed()) {
            // Jumping while looking away from the wall, or on a slab ledge whose climb spot is
            // blocked, becomes a wall jump; otherwise a climb is attempted, and if beginClimb
            // refuses (disabled, blocked or out of stamina) the player simply keeps hanging.
            if (shouldWallJump(player, ledge) || shouldJumpAwayFromSlab(ledge)) {
                wallJump(player, runtime);
            } else {
                beginClimb(player, runtime);
            }
            return;
        }

        // Side steps may replace runtime.ledge with a shifted ledge, so nothing above this line
        // should be read again from the old ledge.
        moveAlongLedge(player, runtime, input);

        // The ledge may have shifted sideways above, so read it again
        Location hold = preserveView(player, runtime.ledge.hangLocation());
        player.setFallDistance(0.0f);
        // The anchor is the shifted hang point, or the animated hop point during a slab side hop;
        // pullToAnchor steers by velocity and only teleports when the player has drifted far from
        // it.
        pullToAnchor(player, animatedHangAnchor(runtime, hold),
                plugin.getConfig().getDouble("hang.anchor-smoothing", 0.46),
                plugin.getConfig().getDouble("hang.anchor-snap-distance", 0.04));
    }

    private boolean moveAlongLedge(Player player, PlayerRuntime runtime, InputFrame input) {
        // +1 for right, -1 for left, and 0 when both or neither are held, so holding both keys
        // never moves the player.
        int direction = (input.right() ? 1 : 0) - (input.left() ? 1 : 0);
        if (direction == 0 || runtime.ledge == null) {
            return false;
        }

        // The cooldown is clamped to at least one tick; with the default of 3, holding a key
        // produces at most one 0.22-block step every 3 ticks.
        long cooldown = Math.max(1L, plugin.getConfig().getLong("hang.side-step-ticks", 3L));
        if (plugin.serverTick() - runtime.lastSideMoveTick < cooldown) {
            return false;
        }

        Ledge current = runtime.ledge;
        Vector side = ledgeTangent(player, current);
        double distance = plugin.getConfig().getDouble("hang.side-step-distance", 0.22);
        // Hang and climb points move by the same offset, e.g. direction -1 with distance 0.22
        // shifts both 0.22 blocks against the tangent, so the pair stays aligned.
        Location hang = current.hangLocation().clone().add(side.clone().multiply(direction * distance));
        Location climb = current.climbLocation().clone().add(side.clone().multiply(direction * distance));
        if (!validShiftedLedge(current, hang, climb)) {
            return false;
        }

        // The new ledge keeps the old face and takes its block from the shifted climb point's
        // column at the old block's height.
        Ledge next = new Ledge(blockBelowLedge(climb, current.block()), current.face(), hang, climb);
        // Only slab ledges record a side-hop animation; other ledges move straight to the new
        // anchor.
        if (isSlabLedge(current)) {
            runtime.sideHopStartTick = plugin.serverTick();
            runtime.sideHopDirection = direction;
            runtime.sideHopOrigin = current.hangLocation().clone();
            runtime.sideHopTarget = next.hangLocation().clone();
            runtime.sideHopTangent = side.clone();
        }
        // The step time is stamped only on success, so a rejected step does not start the cooldown
        // and is retried on the next tick.
        runtime.ledge = next;
        runtime.lastSideMoveTick = plugin.serverTick();
        spawnConfiguredParticles(player, "ledge-step", Particle.POOF, 5, 0.16, 0.12, 0.16, 0.01);
        return true;
    }

    // Slab side hop: a short counter-movement away from the target, then an eased move onto it
    private Location animatedHangAnchor(PlayerRuntime runtime, Location fallback) {
        // Without an active hop (start tick 0 or any hop field missing) the plain anchor is used
        // unchanged.
        if (fallback == null || runtime.sideHopStartTick <= 0L || runtime.sideHopOrigin == null ||
                runtime.sideHopTarget == null || runtime.sideHopTangent == null) {
            return fallback;
        }

        // The hop plays out over `total` ticks; once age exceeds it the hop fields are left as
        // they are but ignored, and the plain anchor takes over.
        long age = plugin.serverTick() - runtime.sideHopStartTick;
        int total = Math.max(1, plugin.getConfig().getInt("slab-climb.side-hop-ticks", 4));
        if (age > total) {
            return fallback;
        }

        int counterTicks = Math.max(1, plugin.getConfig().getInt("slab-climb.side-hop-counter-ticks", 1));
        double counterDistance = plugin.getConfig().getDouble("slab-climb.side-hop-counter-offset", 0.08);
        // The counter point sits on the side opposite the hop, e.g. a rightward hop (direction +1)
        // with offset 0.08 first moves 0.08 blocks toward the left.
        Location counter = runtime.sideHopOrigin.clone()
                .add(runtime.sideHopTangent.clone().multiply(-runtime.sideHopDirection * counterDistance));

        // Phase one eases from the origin to the counter point; with the default single counter
        // tick, age 1 gives smooth(1.0) = 1, landing exactly on the counter point.
        if (age <= counterTicks) {
            double progress = smooth((double) age / counterTicks);
            return interpolate(runtime.sideHopOrigin, counter, progress);
        }

        // Phase two eases from the counter point to the target; with total 4 and one counter tick,
        // age 3 gives progress 2/3 and smooth(2/3) ≈ 0.74 of the way.
        double progress = (double) (age - counterTicks) / Math.max(1, total - counterTicks);
        return interpolate(counter, runtime.sideHopTarget, smooth(Math.min(1.0, progress)));
    }

    private Vector ledgeTangent(Player player, Ledge ledge) {
        // The side axis is the away direction turned a quarter turn in the horizontal plane, e.g.
        // away = EAST (1, 0, 0) gives (0, 0, 1).
        BlockFace away = ledge.face().getOppositeFace();
        Vector side = new Vector(-away.getModZ(), 0, away.getModX());
        Vector look = horizontalLook(player.getLocation());
        if (look.lengthSquared() > 0.0) {
            // (-lookZ, 0, lookX) is the camera's sideways axis; flipping the ledge axis to agree
            // with it makes a positive step direction follow the camera's side rather than a fixed
            // world axis, whichever way the player looks.
            Vector cameraSide = new Vector(-look.getZ(), 0.0, look.getX());
            if (side.dot(cameraSide) < 0.0) {
                side.multiply(-1);
            }
        }
        // The axis is already unit length for the four horizontal faces; the guard only avoids
        // normalizing a zero vector.
        if (side.lengthSquared() > 0.0) {
            side.normalize();
        }
        return side;
    }

    private boolean validShiftedLedge(Ledge current, Location hang, Location climb) {
        // The shifted hang point must have room for the player's body before the block under the
        // new climb point is even considered.
        if (!detector.playerSpaceClear(hang)) {
            return false;
        }

        Block climbBlock = blockBelowLedge(climb, current.block());
        if (!detector.isClimbableBlock(climbBlock)) {
            return false;
        }

        // The surface must be at least 0.45 tall and 0.45 wide on both horizontal axes by default,
        // which rules out thin shapes such as panes and fences.
        BoundingBox box = climbBlock.getBoundingBox();
        double minThickness = plugin.getConfig().getDouble("hang.side-min-surface-height", 0.45);
        double minWidth = plugin.getConfig().getDouble("hang.side-min-surface-width", 0.45);
        if (box.getHeight() < minThickness || box.getWidthX() < minWidth || box.getWidthZ() < minWidth) {
            return false;
        }

        double topTolerance = plugin.getConfig().getDouble("hang.side-top-y-tolerance", 0.18);
        // The new top must be within 0.18 of the current ledge top, so a step cannot slide the
        // grip onto a noticeably higher or lower block.
        if (Math.abs(detector.topY(climbBlock) - detector.topY(current.block())) > topTolerance) {
            return false;
        }

        // A bottom slab is accepted even when its climb point is blocked, because hanging on slabs
        // handles a blocked climb spot by jumping away instead.
        return detector.playerSpaceClear(climb) || isBottomSlab(climbBlock);
    }

    private Block blockBelowLedge(Location climbLocation, Block fallback) {
        // X and Z come from the climb point floored to block coordinates, while Y stays at the
        // fallback block's row, so the lookup never changes height.
        return climbLocation.getWorld().getBlockAt(
                (int) Math.floor(climbLocation.getX()),
                fallback.getY(),
                (int) Math.floor(climbLocation.getZ())
        );
    }

    private boolean isBottomSlab(Block block) {
        // Only a bottom-half slab counts; top and double slabs return false.
        return block.getBlockData() instanceof Slab slab && slab.getType() == Slab.Type.BOTTOM;
    }

    private boolean isSlabLedge(Ledge ledge) {
        // Any slab type, including double, counts as a slab ledge here.
        return ledge != null && ledge.block().getBlockData() instanceof Slab;
    }

    private boolean shouldJumpAwayFromSlab(Ledge ledge) {
        // A slab ledge with no room to stand on top turns jump into a push away from the wall
        // instead of a climb.
        return isSlabLedge(ledge) && !detector.playerSpaceClear(ledge.climbLocation());
    }

    private void beginClimb(Player player, PlayerRuntime runtime) {
        // Guards run in order so stamina is only charged once the climb spot is known to be free;
        // a blocked climb costs nothing.
        if (!plugin.getConfig().getBoolean("climb.enabled", true) || runtime.ledge == null) {
            return;
        }
        if (!detector.playerSpaceClear(runtime.ledge.climbLocation())) {
            return;
        }
        // A failed charge leaves the player hanging, but consumeStamina has already emptied
        // stamina and applied exhaustion.
        if (!consumeStamina(player, runtime, plugin.getConfig().getDouble("climb.stamina-cost", 3.0))) {
            return;
        }

        runtime.mode = Mode.CLIMBING;
        runtime.stateStartedTick = plugin.serverTick();
        // Start and target are stored as snapshots so the eased path stays fixed even if the ledge
        // object is later cleared.
        runtime.climbStart = player.getLocation().clone();
        runtime.climbTarget = runtime.ledge.climbLocation().clone();
        runtime.lastClimbParticleTick = 0L;
        // Gravity stays off for the climb; movement comes entirely from the per-tick velocity set
        // in tickClimbing.
        player.setGravity(false);
        // Restores the walk speed saved when the hang began, undoing the slower hang speed for the
        // climb itself.
        player.setWalkSpeed(runtime.previousWalkSpeed);
        protectFall(player, runtime, plugin.getConfig().getLong("fall-damage.protect-on-climb-ticks", 14L));
        spawnConfiguredParticles(player, "climb-start", Particle.CRIT, 7, 0.18, 0.18, 0.18, 0.02);
    }

    private void tickClimbing(Player player, PlayerRuntime runtime) {
        // Missing path points end the climb without a teleport, restoring the gravity and walk
        // speed saved on entry.
        if (runtime.climbStart == null || runtime.climbTarget == null) {
            exitToNormal(player, runtime, true);
            return;
        }

        int duration = Math.max(1, plugin.getConfig().getInt("climb.duration-ticks", 13));
        // Progress is elapsed ticks over duration, capped at 1, e.g. 6 of 13 ticks gives about
        // 0.46, which smoothstep turns into about 0.44.
        double progress = Math.min(1.0, (double) (plugin.serverTick() - runtime.stateStartedTick) / duration);
        if (progress >= 1.0) {
            double snapDistance = plugin.getConfig().getDouble("climb.finish-snap-distance", 0.14);
            // After the nominal duration the player may still be short of the target; for up to
            // climb.finish-extra-ticks more ticks (default 5, so up to tick 18) a firmer pull
            // keeps going until they are within the snap distance (default 0.14), then the climb
            // finishes either way.
            if (player.getLocation().distanceSquared(runtime.climbTarget) > snapDistance * snapDistance &&
                    plugin.serverTick() - runtime.stateStartedTick <= duration + plugin.getConfig().getLong("climb.finish-extra-ticks", 5L)) {
                pullToAnchor(player, preserveView(player, runtime.climbTarget),
                        plugin.getConfig().getDouble("climb.finish-smoothing", 0.62), 0.02);
                return;
            }
            finishClimb(player, runtime);
            return;
        }

        double eased = smooth(progress);
        // The eased point lies on the straight line from start to target; the velocity covers 55%
        // of the gap to it by default, so the player trails the path slightly instead of jumping
        // along it.
        Location target = interpolate(runtime.climbStart, runtime.climbTarget, eased);
        Vector pull = target.toVector().subtract(player.getLocation().toVector())
                .multiply(plugin.getConfig().getDouble("climb.velocity-smoothing", 0.55));
        player.setFallDistance(0.0f);
        player.setVelocity(pull);
        spawnIntervalParticles(player, "climb-loop", Particle.CLOUD, 2, 0.12, 0.16, 0.12, 0.0, 5L,
                runtime.lastClimbParticleTick, tick -> runtime.lastClimbParticleTick = tick);
    }

    private void finishClimb(Player player, PlayerRuntime runtime) {
        // The target is copied before exitToNormal, which nulls climbTarget; reading it afterwards
        // would yield null.
        Location target = preserveView(player, runtime.climbTarget);
        exitToNormal(player, runtime, true);
        // The final teleport happens only when the target still has room, otherwise the player
        // stays where the pull left them.
        if (target != null && detector.playerSpaceClear(target)) {
            player.teleport(target);
        }
        // Velocity is replaced with a purely vertical value (0 by default), cancelling any
        // leftover pull so the player does not overshoot the ledge.
        player.setVelocity(new Vector(0.0, plugin.getConfig().getDouble("climb.finish-upward-velocity", 0.0), 0.0));
        player.setFallDistance(0.0f);
        protectFall(player, runtime, plugin.getConfig().getLong("fall-damage.protect-on-climb-finish-ticks", 8L));
        spawnConfiguredParticles(player, "climb-finish", Particle.POOF, 4, 0.14, 0.08, 0.14, 0.0);
    }

    private void tryStartHang(Player player, PlayerRuntime runtime) {
        // canGrab runs before the detector search, so the ray work is skipped for ineligible
        // players.
        if (!canGrab(player, runtime)) {
            return;
        }
        Optional<Ledge> detected = detector.findLookedLedge(player);
        // A recently released ledge (same world and block) cannot be grabbed again until its
        // cooldown ends, while a different ledge can be grabbed at once.
        if (detected.isEmpty() || isCoolingDown(runtime, detected.get())) {
            return;
        }
        enterHanging(player, runtime, detected.get());
    }

    private boolean canGrab(Player player, PlayerRuntime runtime) {
        // Only survival or adventure players who are not crawling, swimming, gliding or riding may
        // grab.
        if (!isSurvivalPlayer(player) || runtime.crawling || player.isSwimming() || player.isGliding() || player.isInsideVehicle()) {
            return false;
        }
        // Grabbing requires being airborne and not sneaking, since sneak is the release key while
        // hanging.
        if (player.isOnGround() || player.isSneaking()) {
            return false;
        }
        // Requiring a few air ticks (default 4) stops a jump from grabbing a ledge in the very
        // tick it leaves the ground.
        if (runtime.airTicks < plugin.getConfig().getInt("hang.min-air-ticks-before-grab", 4)) {
            return false;
        }
        double pitch = player.getLocation().getPitch();
        // The camera pitch must lie between -35 and 65 degrees by default, so looking steeply up
        // or down does not grab.
        if (pitch < plugin.getConfig().getDouble("detector.min-look-pitch", -35.0) ||
                pitch > plugin.getConfig().getDouble("detector.max-look-pitch", 65.0)) {
            return false;
        }
        // A fast fall (vertical speed below -1.25 by default) is too fast to catch a ledge.
        return player.getVelocity().getY() >= plugin.getConfig().getDouble("detector.min-vertical-velocity", -1.25);
    }

    private void enterHanging(Player player, PlayerRuntime runtime, Ledge ledge) {
        runtime.mode = Mode.HANGING;
        runtime.ledge = ledge;
        // Gravity and walk speed are saved before being changed, so exitToNormal can restore
        // gravity and beginClimb the walk speed.
        runtime.previousGravity = player.hasGravity();
        runtime.previousWalkSpeed = player.getWalkSpeed();
        runtime.stateStartedTick = plugin.serverTick();
        runtime.climbStart = null;
        runtime.climbTarget = null;
        // Ends any crawl first so the swimming pose does not carry into the hang.
        stopCrawling(player, runtime);
        protectFall(player, runtime, plugin.getConfig().getLong("fall-damage.protect-on-grab-ticks", 16L));
        player.setGravity(false);
        player.setWalkSpeed((float) plugin.getConfig().getDouble("hang.walk-speed", 0.08));
        // Velocity is zeroed before the teleport so no momentum moves the player off the hang
        // point.
        player.setVelocity(new Vector(0, 0, 0));
        // The player is placed on the hang point but keeps their current yaw and pitch.
        player.teleport(preserveView(player, ledge.hangLocation()));
        spawnConfiguredParticles(player, "grab", Particle.CRIT, 6, 0.14, 0.18, 0.14, 0.02);
    }

    private void tryStartWallSlide(Player player, PlayerRuntime runtime) {
        // A slide starts only after some air time, while falling or near the jump's peak (vertical
        // speed at most 0.05 by default), and while facing a full-size climbable wall.
        if (!plugin.getConfig().getBoolean("wall-slide.enabled", true) ||
                !isSurvivalPlayer(player) ||
                runtime.airTicks < plugin.getConfig().getInt("wall-slide.min-air-ticks", 3) ||
                player.isOnGround() ||
                player.isSwimming() ||
                player.isSneaking() ||
                player.isGliding() ||
                player.isInsideVehicle() ||
                player.getVelocity().getY() > plugin.getConfig().getDouble("wall-slide.start-max-y-velocity", 0.05) ||
                !isFacingSlideWall(player)) {
            return;
        }

        runtime.mode = Mode.SLIDING;
        runtime.previousGravity = player.hasGravity();
        runtime.previousWalkSpeed = player.getWalkSpeed();
        runtime.stateStartedTick = plugin.serverTick();
        // The slide's stamina baseline is the Y position at entry; paySlideStamina charges per
        // whole block dropped below it.
        runtime.slideLastCostY = player.getLocation().getY();
        runtime.lastSlideParticleTick = 0L;
        // Gravity stays on during a slide; tickWallSlide only caps the fall speed.
        player.setGravity(true);
        protectFall(player, runtime, plugin.getConfig().getLong("wall-slide.protect-fall-ticks", 6L));
        spawnConfiguredParticles(player, "wall-slide-start", Particle.POOF, 5, 0.16, 0.2, 0.16, 0.0);
    }

    private void tickWallSlide(Player player, PlayerRuntime runtime, InputFrame input) {
        // Landing, sneaking, turning away from the wall or disabling the feature ends the slide.
        if (!plugin.getConfig().getBoolean("wall-slide.enabled", true) ||
                player.isOnGround() ||
                input.sneak() ||
                !isFacingSlideWall(player)) {
            exitToNormal(player, runtime, true);
            return;
        }

        // Jump ends the slide and immediately tries a ledge grab in the same tick.
        if (input.jumpPressed()) {
            exitToNormal(player, runtime, true);
            tryStartHang(player, runtime);
            return;
        }

        // Running out of stamina ends the slide and applies exhaustion a second time on top of the
        // one consumeStamina applied.
        if (!paySlideStamina(player, runtime)) {
            exitToNormal(player, runtime, true);
            exhaust(player, runtime);
            return;
        }

        Vector velocity = player.getVelocity();
        double descent = -Math.abs(plugin.getConfig().getDouble("wall-slide.downward-speed", 0.16));
        // Only falls faster than the cap are slowed, e.g. -0.5 becomes -0.16 while -0.1 is left
        // alone; upward motion is never changed.
        if (velocity.getY() < descent) {
            velocity.setY(descent);
        }
        double damping = plugin.getConfig().getDouble("wall-slide.horizontal-damping", 0.62);
        // Horizontal speed shrinks by the damping factor each tick (x0.62 by default), keeping the
        // player pressed near the wall.
        velocity.setX(velocity.getX() * damping);
        velocity.setZ(velocity.getZ() * damping);
        player.setVelocity(velocity);
        player.setFallDistance(0.0f);
        // The fall window is refreshed on every slide tick, so protection lasts until a few ticks
        // after the slide ends.
        protectFall(player, runtime, plugin.getConfig().getLong("wall-slide.protect-fall-ticks", 6L));
        spawnIntervalParticles(player, "wall-slide-loop", Particle.CLOUD, 1, 0.1, 0.2, 0.1, 0.0, 7L,
                runtime.lastSlideParticleTick, tick -> runtime.lastSlideParticleTick = tick);
    }

    private boolean tryStartThinClimb(Player player, PlayerRuntime runtime, InputFrame input) {
        if (!plugin.getConfig().getBoolean("thin-climb.enabled", true) ||
                !isSurvivalPlayer(player) ||
                runtime.crawling ||
                player.isSwimming() ||
                player.isGliding() ||
                player.isInsideVehicle()) {
            return false;
        }

        boolean requireJump = plugin.getConfig().getBoolean("thin-climb.require-jump-to-start", true);
        // By default holding jump is needed to start; with require-jump-to-start off, holding
        // forward also starts a climb.
        boolean wantsClimb = requireJump ? input.jump() : (input.jump() || input.forward());
        if (!wantsClimb) {
            return false;
        }

        // The start check passes true to the detector and the per-tick check in tickThinClimb
        // passes false; both return the block to climb.
        Optional<Block> candidate = detector.findThinClimbable(player, true);
        if (candidate.isEmpty()) {
            return false;
        }

        enterThinClimb(player, runtime, candidate.get());
        return true;
    }

    private void enterThinClimb(Player player, PlayerRuntime runtime, Block block) {
        runtime.mode = Mode.THIN_CLIMBING;
        // The stored block is only a starting value; tickThinClimb replaces it each tick with
        // whatever the detector finds.
        runtime.thinClimbBlock = block;
        runtime.previousGravity = player.hasGravity();
        runtime.previousWalkSpeed = player.getWalkSpeed();
        runtime.stateStartedTick = plugin.serverTick();
        runtime.lastThinClimbParticleTick = 0L;
        stopCrawling(player, runtime);
        // Gravity is switched off, so vertical movement during the climb comes only from the
        // velocity tickThinClimb sets.
        player.setGravity(false);
        player.setFallDistance(0.0f);
        spawnConfiguredParticles(player, "thin-climb-start", Particle.CRIT, 4, 0.12, 0.18, 0.12, 0.0);
    }

    private void tickThinClimb(Player player, PlayerRuntime runtime, InputFrame input) {
        if (!plugin.getConfig().getBoolean("thin-climb.enabled", true)) {
            exitToNormal(player, runtime, true);
            return;
        }

        Optional<Block> detected = detector.findThinClimbable(player, false);
        // The climb ends as soon as no thin climbable block is found near the player; the found
        // block is used for this tick's centering pull.
        if (detected.isEmpty() || !detector.isThinClimbableBlock(detected.get())) {
            exitToNormal(player, runtime, true);
            return;
        }

        Block block = detected.get();
        runtime.thinClimbBlock = block;
        // Sneaking while standing on the ground with no up input steps off, while sneaking in the
        // air climbs down instead.
        if (input.sneak() && player.isOnGround() && !input.jump() && !input.forward()) {
            exitToNormal(player, runtime, true);
            return;
        }

        // Vertical speed priority: up input, then down input, then idle; idle keeps hold-velocity
        // (0 by default, so the player stays put) unless hold-when-idle is off, which gives a slow
        // slide down.
        double speed = plugin.getConfig().getDouble("thin-climb.hold-velocity", 0.0);
        if (input.jump() || input.forward()) {
            speed = plugin.getConfig().getDouble("thin-climb.up-speed", 0.18);
        } else if (input.sneak() || input.backward()) {
            speed = -Math.abs(plugin.getConfig().getDouble("thin-climb.down-speed", 0.14));
        } else if (!plugin.getConfig().getBoolean("thin-climb.hold-when-idle", true)) {
            speed = -Math.abs(plugin.getConfig().getDouble("thin-climb.idle-slide-speed", 0.04));
        }

        Vector velocity = player.getVelocity();
        double damping = plugin.getConfig().getDouble("thin-climb.horizontal-damping", 0.55);
        // Horizontal speed is damped (x0.55 by default) and then nudged toward the block's centre,
        // while the vertical part is replaced outright by the chosen speed.
        Vector horizontal = new Vector(velocity.getX() * damping, 0.0, velocity.getZ() * damping);
        horizontal.add(thinClimbPull(player, block));
        player.setVelocity(new Vector(horizontal.getX(), speed, horizontal.getZ()));
        player.setFallDistance(0.0f);
        protectFall(player, runtime, plugin.getConfig().getLong("thin-climb.protect-fall-ticks", 8L));
        spawnIntervalParticles(player, "thin-climb-loop", Particle.POOF, 1, 0.08, 0.12, 0.08, 0.0, 8L,
                runtime.lastThinClimbParticleTick, tick -> runtime.lastThinClimbParticleTick = tick);
    }

    private Vector thinClimbPull(Player player, Block block) {
        // Offset from the player's feet to the centre of the block's column, ignoring height.
        Vector toBlock = new Vector(
                block.getX() + 0.5 - player.getLocation().getX(),
                0.0,
                block.getZ() + 0.5 - player.getLocation().getZ()
        );
        double distance = toBlock.length();
        double deadZone = plugin.getConfig().getDouble("thin-climb.center-pull-distance", 0.48);
        // Inside the dead zone no pull applies, e.g. with the default 0.48 a player 0.3 blocks
        // from centre is left alone.
        if (distance <= deadZone || distance <= 0.0001) {
            return new Vector(0, 0, 0);
        }
        // The pull grows with the distance beyond the dead zone up to a cap, e.g. 0.5 blocks away
        // gives min(0.045, 0.02) = 0.02 and 0.6 gives 0.045.
        double strength = Math.min(plugin.getConfig().getDouble("thin-climb.center-pull-speed", 0.045),
                distance - deadZone);
        return toBlock.normalize().multiply(strength);
    }

    private boolean paySlideStamina(Player player, PlayerRuntime runtime) {
        double perBlock = plugin.getConfig().getDouble("wall-slide.stamina-cost-per-block", 1.0);
        // A zero or negative per-block cost makes sliding free.
        if (perBlock <= 0.0) {
            return true;
        }
        double y = player.getLocation().getY();
        // Nothing is charged until at least one whole block has been fallen since the last charge.
        if (runtime.slideLastCostY - y < 1.0) {
            return true;
        }
        // Only whole blocks are charged and the remainder carries over, e.g. baseline 70.0 and Y
        // 67.6 charge 2 blocks and move the baseline to 68.0.
        int blocks = (int) Math.floor(runtime.slideLastCostY - y);
        runtime.slideLastCostY -= blocks;
        return consumeStamina(player, runtime, perBlock * blocks);
    }

    private boolean isFacingSlideWall(Player player) {
        Location feet = player.getLocation();
        Vector look = horizontalLook(feet);
        // A camera pointing straight up or down has no horizontal direction, so no wall counts as
        // faced.
        if (look.lengthSquared() == 0.0) {
            return false;
        }

        double distance = plugin.getConfig().getDouble("wall-slide.probe-distance", 0.7);
        Location ahead = feet.clone().add(look.clone().multiply(distance));
        // Checks the block at feet height and the one above it, 0.7 blocks ahead by default, so a
        // wall that exists only at head height also counts.
        for (int y = feet.getBlockY(); y <= feet.getBlockY() + 1; y++) {
            Block block = ahead.getWorld().getBlockAt(ahead.getBlockX(), y, ahead.getBlockZ());
            // A block must be both climbable and full-size to slide on.
            if (!detector.isClimbableBlock(block) || !isWallSlideSurface(block)) {
                continue;
            }
            // The player must be looking at the block with a dot product of at least 0.72 by
            // default, roughly within 44 degrees.
            if (detector.isPlayerLookingAt(feet, block, plugin.getConfig().getDouble("wall-slide.min-look-dot", 0.72))) {
                return true;
            }
        }
        return false;
    }

    private boolean isWallSlideSurface(Block block) {
        BoundingBox box = block.getBoundingBox();
        double minThickness = plugin.getConfig().getDouble("wall-slide.min-surface-height", 0.9);
        double minWidth = plugin.getConfig().getDouble("wall-slide.min-surface-width", 0.9);
        // All three box sizes must reach 0.9 by default, so slabs, stairs' thin parts and fences
        // are rejected.
        return box.getHeight() >= minThickness
                && box.getWidthX() >= minWidth
                && box.getWidthZ() >= minWidth;
    }

    private boolean shouldWallJump(Player player, Ledge ledge) {
        if (!plugin.getConfig().getBoolean("wall-jump.enabled", true)) {
            return false;
        }
        Vector look = horizontalLook(player.getLocation());
        if (look.lengthSquared() == 0.0) {
            return false;
        }
        // `away` points out from the wall, opposite the ledge face.
        Vector away = new Vector(ledge.face().getOppositeFace().getModX(), 0, ledge.face().getOppositeFace().getModZ()).normalize();
        // A dot of at least 0.72 means the camera points within about 44 degrees of straight away
        // from the wall.
        return look.dot(away) >= plugin.getConfig().getDouble("wall-jump.look-away-threshold", 0.72);
    }

    private void wallJump(Player player, PlayerRuntime runtime) {
        // The ledge is captured before exitToNormal clears it; it supplies both the cooldown block
        // and the push direction.
        Ledge ledge = runtime.ledge;
        exitToNormal(player, runtime, true);
        if (ledge == null) {
            return;
        }
        // The cooldown stops tryStartHang from regrabbing this same ledge for 8 ticks by default.
        rememberCooldown(runtime, ledge, plugin.getConfig().getLong("wall-jump.cooldown-same-ledge-ticks", 8L));
        Vector away = new Vector(ledge.face().getOppositeFace().getModX(), 0, ledge.face().getOppositeFace().getModZ()).normalize();
        double horizontal = plugin.getConfig().getDouble("wall-jump.horizontal-strength", 0.72);
        double vertical = plugin.getConfig().getDouble("wall-jump.upward-strength", 0.62);
        // Launch velocity is horizontal strength along the away direction plus a fixed upward
        // part, e.g. facing away east gives (0.72, 0.62, 0).
        player.setVelocity(new Vector(away.getX() * horizontal, vertical, away.getZ() * horizontal));
        protectFall(player, runtime, plugin.getConfig().getLong("fall-damage.protect-on-wall-jump-ticks", 20L));
        spawnConfiguredParticles(player, "wall-jump", Particle.SWEEP_ATTACK, 1, 0.1, 0.1, 0.1, 0.0);
    }

    private void drop(Player player, PlayerRuntime runtime, boolean pushOut) {
        // The ledge is captured before exitToNormal clears it.
        Ledge ledge = runtime.ledge;
        exitToNormal(player, runtime, true);
        if (ledge != null) {
            rememberCooldown(runtime, ledge, plugin.getConfig().getLong("hang.cooldown-same-ledge-ticks", 10L));
        }
        // A small downward velocity makes the release visible instead of hovering in place for a
        // tick.
        Vector velocity = new Vector(0.0, plugin.getConfig().getDouble("drop.downward-velocity", -0.18), 0.0);
        if (pushOut && ledge != null) {
            double push = plugin.getConfig().getDouble("drop.outward-velocity", 0.12);
            // With push, the release gets an outward component along the away direction, 0.12 by
            // default.
            velocity.add(new Vector(ledge.face().getOppositeFace().getModX() * push, 0.0, ledge.face().getOppositeFace().getModZ() * push));
        }
        player.setVelocity(velocity);
        // The particle config key differs for push and non-push releases, so each can be tuned
        // separately.
        spawnConfiguredParticles(player, pushOut ? "drop-push" : "drop", Particle.POOF, 4, 0.12, 0.12, 0.12, 0.0);
    }

    private void tickCrawl(Player player, PlayerRuntime runtime, InputFrame input) {
        // When not crawling this tick only checks whether to start; the crawl logic below runs
        // from the next tick.
        if (!runtime.crawling) {
            if (canStartCrawl(player, runtime, input)) {
                startCrawling(player, runtime);
            }
            return;
        }

        if (!plugin.getConfig().getBoolean("crawl.enabled", true)) {
            stopCrawling(player, runtime);
            return;
        }

        // Short hops are tolerated: for up to 8 airborne ticks by default the crawl continues, and
        // after that it ends unless the player is still in a crawl-height space.
        if (!player.isOnGround()) {
            runtime.crawlAirTicks++;
            int maxAirTicks = plugin.getConfig().getInt("crawl.max-air-ticks", 8);
            if (runtime.crawlAirTicks > maxAirTicks && !detector.crawlSpaceAt(player.getLocation())) {
                stopCrawling(player, runtime);
            } else {
                applyCrawlPose(player);
            }
            return;
        }
        runtime.crawlAirTicks = 0;

        // Jump stands the player up only where there is standing room; in a tight tunnel jump does
        // nothing.
        if (input.jumpPressed() && detector.playerSpaceClear(player.getLocation())) {
            stopCrawling(player, runtime);
            return;
        }

        // Left the crawl space: standing up is allowed once past the entry grace (10 ticks by
        // default), unless the player holds sneak while another gap lies ahead.
        if (!detector.crawlSpaceAt(player.getLocation())) {
            boolean canStand = detector.playerSpaceClear(player.getLocation());
            long age = plugin.serverTick() - runtime.crawlStartedTick;
            if (canStand && age > plugin.getConfig().getLong("crawl.entry-grace-ticks", 10L) &&
                    (!input.sneak() || !crawlGapAhead(player))) {
                stopCrawling(player, runtime);
                return;
            }
            // Within the grace period, or when held down by sneak, the pose is kept even though
            // standing would fit.
            if (canStand) {
                applyCrawlPose(player);
                return;
            }
            // No crawl space and no room to stand means the player is wedged, which aborts the
            // crawl.
            abortCrawl(player, runtime);
            return;
        }

        // Every tick spent inside crawl space records a fallback position for abortCrawl and
        // recoverCrawl.
        runtime.lastSafeCrawlLocation = player.getLocation().clone();
        updateCrawlProgress(player, runtime, input);
        applyCrawlPose(player);
    }

    private boolean canStartCrawl(Player player, PlayerRuntime runtime, InputFrame input) {
        // With require-fresh-sneak on (the default) only the tick sneak goes down counts, so
        // holding sneak does not keep retrying; with it off, holding sneak is enough.
        boolean wantsCrawl = plugin.getConfig().getBoolean("crawl.require-fresh-sneak", true)
                ? input.sneakPressed()
                : input.sneak();
        // Starting also needs the abort cooldown to have ended, no jump, ground contact for 4+
        // ticks, a downward look of at least 5 degrees pitch and a reachable gap.
        return plugin.getConfig().getBoolean("crawl.enabled", true) &&
                wantsCrawl &&
                runtime.crawlCooldownUntil < plugin.serverTick() &&
                !input.jump() &&
                player.isOnGround() &&
                runtime.groundTicks >= plugin.getConfig().getInt("crawl.min-ground-ticks-before-start", 4) &&
                player.getLocation().getPitch() >= plugin.getConfig().getDouble("crawl.min-look-pitch", 5.0) &&
                crawlGapAhead(player);
    }

    private boolean canStartCrawlFromInteract(Player player) {
        return plugin.getConfig().getBoolean("crawl.enabled", true) &&
                player.isOnGround() &&
                crawlGapAhead(player);
    }

    private boolean crawlGapAhead(Player player) {
        Location feet = player.getLocation();
        Vector look = horizontalLook(feet);
        if (look.lengthSquared() == 0.0) {
            return false;
        }
        double distance = plugin.getConfig().getDouble("crawl.probe-distance", 1.15);
        double step = Math.max(0.1, plugin.getConfig().getDouble("crawl.probe-step", 0.2));
        boolean requireStraightEntry = plugin.getConfig().getBoolean("crawl.require-straight-entry", true);
        // Probes step along the horizontal look up to the probe distance, e.g. step 0.2 and
        // distance 1.15 test 0.2, 0.4, 0.6, 0.8 and 1.0; the 0.0001 margin stops rounding in the
        // repeated sums from dropping the last probe.
        for (double ahead = step; ahead <= distance + 0.0001; ahead += step) {
            Location probe = feet.clone().add(look.clone().multiply(ahead));
            if (detector.crawlSpaceAt(probe)) {
                // The first probe that finds crawl space decides the result; with straight entry
                // required, the body path up to that point must also be clear.
                return !requireStraightEntry || crawlEntryPathClear(feet, look, ahead);
            }
        }
        return false;
    }

    private boolean crawlEntryPathClear(Location feet, Vector look, double targetDistance) {
        double step = Math.max(0.08, plugin.getConfig().getDouble("crawl.entry-check-step", 0.14));
        double halfWidth = plugin.getConfig().getDouble("crawl.entry-check-half-width", 0.18);
        // Checks a body-width corridor (0.18 half-width by default) every 0.14 blocks up to the
        // gap, so a crawl never starts across a block the body would clip.
        for (double ahead = step; ahead <= targetDistance + 0.0001; ahead += step) {
            Location probe = feet.clone().add(look.clone().multiply(ahead));
            if (!detector.crawlBodyClear(probe, halfWidth)) {
                return false;
            }
        }
        return true;
    }

    private void startCrawling(Player player, PlayerRuntime runtime) {
        runtime.crawling = true;
        // The start position is the first safe fallback and the first progress reference.
        runtime.lastSafeCrawlLocation = player.getLocation().clone();
        runtime.lastCrawlProgressLocation = player.getLocation().clone();
        runtime.crawlStartedTick = plugin.serverTick();
        runtime.crawlStillTicks = 0;
        runtime.crawlAirTicks = 0;
        // Opens the short suffocation-immunity window for the pose change.
        protectCrawlTransition(player, runtime);
        runtime.lastCrawlParticleTick = 0L;
        applyCrawlPose(player);
        spawnConfiguredParticles(player, "crawl-start", Particle.POOF, 4, 0.14, 0.08, 0.14, 0.0);
    }

    private void applyCrawlPose(Player player) {
        // Called every crawl tick, not just at start, so the pose is reasserted each tick while
        // crawling.
        player.setPose(Pose.SWIMMING, true);
        player.setSwimming(true);
    }

    private void stopCrawling(Player player, PlayerRuntime runtime) {
        runtime.crawling = false;
        // Clearing the fallback positions means abortCrawl must read its safe location before
        // calling this.
        runtime.lastSafeCrawlLocation = null;
        runtime.lastCrawlProgressLocation = null;
        runtime.crawlStartedTick = 0L;
        runtime.crawlStillTicks = 0;
        runtime.crawlAirTicks = 0;
        // Stopping also opens an immunity window, covering the tick where the hitbox grows back
        // while the head may still be inside a block.
        protectCrawlTransition(player, runtime);
        // Swimming is cleared before the pose changes to STANDING.
        player.setSwimming(false);
        player.setPose(Pose.STANDING, false);
    }

    private void protectCrawlTransition(Player player, PlayerRuntime runtime) {
        long ticks = plugin.getConfig().getLong("crawl.transition-damage-protect-ticks", 12L);
        // Negative config values clamp to 0, giving immunity only through the current tick.
        runtime.crawlDamageImmuneUntil = plugin.serverTick() + Math.max(0L, ticks);
        player.setFallDistance(0.0f);
    }

    private void abortCrawl(Player player, PlayerRuntime runtime) {
        // The safe location is copied before stopCrawling clears it.
        Location safe = runtime.lastSafeCrawlLocation == null ? null : runtime.lastSafeCrawlLocation.clone();
        stopCrawling(player, runtime);
        // A cooldown (12 ticks by default) blocks an immediate restart from the tick path; the
        // click path in onInteract does not check it.
        runtime.crawlCooldownUntil = plugin.serverTick() + plugin.getConfig().getLong("crawl.abort-cooldown-ticks", 12L);
        // The player returns to the last safe crawl spot only when it is in the same world and now
        // has standing room.
        if (safe != null && safe.getWorld() == player.getWorld() && detector.playerSpaceClear(safe)) {
            player.teleport(preserveView(player, safe));
            player.setVelocity(new Vector(0, 0, 0));
            return;
        }
        Vector look = horizontalLook(player.getLocation());
        // Without a usable safe spot, the player is pushed back against their horizontal look
        // direction instead.
        Vector back = look.multiply(-plugin.getConfig().getDouble("crawl.abort-push-back", 0.12));
        player.setVelocity(back);
    }

    private void updateCrawlProgress(Player player, PlayerRuntime runtime, InputFrame input) {
        Location current = player.getLocation();
        double stuckDistance = plugin.getConfig().getDouble("crawl.stuck-move-threshold", 0.035);
        // Progress is measured from the last point where real movement was seen, not from the
        // previous tick, so a very slow creep still builds up enough distance to reset the
        // counter.
        if (runtime.lastCrawlProgressLocation == null ||
                runtime.lastCrawlProgressLocation.getWorld() != current.getWorld() ||
                horizontalDistance(runtime.lastCrawlProgressLocation, current) > stuckDistance) {
            runtime.lastCrawlProgressLocation = current.clone();
            runtime.crawlStillTicks = 0;
            spawnIntervalParticles(player, "crawl-step", Particle.POOF, 2, 0.1, 0.04, 0.1, 0.0, 7L,
                    runtime.lastCrawlParticleTick, tick -> runtime.lastCrawlParticleTick = tick);
            return;
        }

        // After 16 still ticks by default the counter resets and recovery runs, so recovery
        // repeats at most once per 16 still ticks.
        runtime.crawlStillTicks++;
        int stuckTicks = plugin.getConfig().getInt("crawl.stuck-ticks", 16);
        if (runtime.crawlStillTicks < stuckTicks) {
            return;
        }
        runtime.crawlStillTicks = 0;
        recoverCrawl(player, runtime, input);
    }

    private void recoverCrawl(Player player, PlayerRuntime runtime, InputFrame input) {
        // Standing room with no gap ahead means the crawl is no longer needed, so it ends.
        if (detector.playerSpaceClear(player.getLocation()) && !crawlGapAhead(player)) {
            stopCrawling(player, runtime);
            return;
        }

        // Recovery first tries moving the way the player is pressing, if the body fits 0.28 blocks
        // that way by default.
        Vector direction = crawlInputDirection(player, input);
        if (direction.lengthSquared() > 0.0) {
            Location candidate = player.getLocation().clone().add(direction.clone()
                    .multiply(plugin.getConfig().getDouble("crawl.unstuck-probe-distance", 0.28)));
            if (detector.crawlBodyClear(candidate)) {
                player.setVelocity(direction.multiply(plugin.getConfig().getDouble("crawl.unstuck-velocity", 0.12)));
                return;
            }
        }

        // Otherwise the player goes back to the last safe crawl position if it is more than 0.2
        // blocks away (0.04 squared), which stops repeated teleports onto the spot they already
        // occupy.
        if (runtime.lastSafeCrawlLocation != null &&
                runtime.lastSafeCrawlLocation.getWorld() == player.getWorld() &&
                player.getLocation().distanceSquared(runtime.lastSafeCrawlLocation) > 0.04) {
            player.teleport(preserveView(player, runtime.lastSafeCrawlLocation));
        }
    }

    private Vector crawlInputDirection(Player player, InputFrame input) {
        Vector forward = horizontalLook(player.getLocation());
        // The sideways axis is the look turned a quarter turn horizontally, matching the
        // camera-side vector used in ledgeTangent.
        Vector right = new Vector(-forward.getZ(), 0.0, forward.getX());
        Vector movement = new Vector(0, 0, 0);
        if (input.forward()) movement.add(forward);
        if (input.backward()) movement.subtract(forward);
        if (input.right()) movement.add(right);
        if (input.left()) movement.subtract(right);
        // Diagonal input is normalized, so forward plus right gives the same total strength as
        // forward alone.
        if (movement.lengthSquared() > 0.0) {
            movement.normalize();
        }
        return movement;
    }

    private boolean tryManualSlabAction(Player player, PlayerRuntime runtime, Block block, BlockFace clickedFace) {
        // Grabs are refused for players not in NORMAL or SLIDING mode, outside survival or
        // adventure, or clicking a block that is not a single (top or bottom) slab.
        if (!plugin.getConfig().getBoolean("slab-climb.enabled", true) ||
                (runtime.mode != Mode.NORMAL && runtime.mode != Mode.SLIDING) ||
                !isSurvivalPlayer(player) ||
                !(block.getBlockData() instanceof Slab slab) ||
                slab.getType() == Slab.Type.DOUBLE) {
            return false;
        }
        // By default the hand must be empty, so clicking a slab while holding a block still places
        // normally.
        if (plugin.getConfig().getBoolean("slab-climb.require-empty-hand", true) &&
                player.getInventory().getItemInMainHand().getType() != Material.AIR) {
            return false;
        }

        double maxDistance = plugin.getConfig().getDouble("slab-climb.max-distance", 2.0);
        // Distance is measured to the slab's block centre and compared squared, e.g. the default
        // 2.0 allows a squared distance up to 4.0.
        if (player.getLocation().distanceSquared(block.getLocation().add(0.5, 0.5, 0.5)) > maxDistance * maxDistance) {
            return false;
        }
        // From the air any clicked face is accepted; on the ground the face and slab height rules
        // below also apply.
        boolean airAttachment = !player.isOnGround();
        if (!airAttachment &&
                plugin.getConfig().getBoolean("slab-climb.side-click-only", true) &&
                !isValidGroundSlabClick(player, block, clickedFace)) {
            return false;
        }
        if (!airAttachment && !canGroundGrabSlab(player, block)) {
            return false;
        }

        // The look requirement is looser in the air (dot 0.25) than on the ground (0.68), since
        // mid-air clicks are harder to aim.
        double minLookDot = airAttachment
                ? plugin.getConfig().getDouble("slab-climb.air-min-look-dot", 0.25)
                : plugin.getConfig().getDouble("slab-climb.min-look-dot", 0.68);
        if (!detector.isPlayerLookingAt(player.getLocation(), block, minLookDot)) {
            return false;
        }

        // A slide is closed so enterHanging saves the player's normal gravity and speed rather
        // than slide values.
        if (runtime.mode == Mode.SLIDING) {
            exitToNormal(player, runtime, true);
        }

        // The detector builds a ledge for this slab from the player's position; it is only used if
        // its hang point has room.
        Ledge manual = detector.manualSlabLedge(player, block);
        if (!detector.playerSpaceClear(manual.hangLocation())) {
            return false;
        }

        enterHanging(player, runtime, manual);
        return true;
    }

    private boolean isValidGroundSlabClick(Player player, Block block, BlockFace clickedFace) {
        // Clicks on the slab's side faces are always accepted.
        if (isHorizontalFace(clickedFace)) {
            return true;
        }

        // Clicks on the top or bottom face are accepted only if enabled and the slab's edge facing
        // the player is open.
        return plugin.getConfig().getBoolean("slab-climb.allow-platform-clicks", true) &&
                hasOpenSlabEdgeTowardPlayer(player, block);
    }

    private boolean hasOpenSlabEdgeTowardPlayer(Player player, Block block) {
        // The neighbour is taken on the slab's side nearest the player.
        BlockFace away = sideFromBlockToPlayer(block, player.getLocation());
        Block neighbor = block.getRelative(away);
        // A non-solid neighbour leaves the edge open.
        if (!neighbor.getType().isSolid()) {
            return true;
        }

        double tolerance = plugin.getConfig().getDouble("slab-climb.edge-open-top-tolerance", 0.08);
        // A solid neighbour still leaves the edge open if its top is more than 0.08 below the
        // slab's top, e.g. a full block beside a top slab of the same row.
        return detector.topY(neighbor) < detector.topY(block) - tolerance;
    }

    static BlockFace sideFromBlockToPlayer(Block block, Location playerLocation) {
        double centerX = block.getX() + 0.5;
        double centerZ = block.getZ() + 0.5;
        double dx = playerLocation.getX() - centerX;
        double dz = playerLocation.getZ() - centerZ;
        // The larger horizontal offset from the block's centre picks the axis, e.g. block at x=10,
        // z=20 and player at 12.3, 20.9 give dx 1.8 and dz 0.4, so EAST; equal offsets fall
        // through to the Z axis.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx >= 0.0 ? BlockFace.EAST : BlockFace.WEST;
        }
        return dz >= 0.0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    private boolean canGroundGrabSlab(Player player, Block block) {
        BoundingBox box = block.getBoundingBox();
        double feetY = player.getLocation().getY();
        double eyeY = player.getEyeLocation().getY();
        double topAboveFeet = plugin.getConfig().getDouble("slab-climb.ground-min-top-above-feet", 0.35);
        double maxHeadDistance = plugin.getConfig().getDouble("slab-climb.ground-head-window", 0.55);
        // Accepted if the slab's top is at least 0.35 above the feet, or if the slab overlaps the
        // window 0.55 above and below eye height; e.g. a bottom slab at the feet's row tops out
        // 0.5 above the feet and passes the first test.
        boolean topAboveFeetEnough = box.getMaxY() >= feetY + topAboveFeet;
        boolean topNearHead = box.getMaxY() >= eyeY - maxHeadDistance
                && box.getMinY() <= eyeY + maxHeadDistance;
        return topAboveFeetEnough || topNearHead;
    }

    private void updateAirTicks(Player player, PlayerRuntime runtime) {
        if (player.isOnGround()) {
            // Exactly one of the two counters grows each tick while the other resets to 0.
            runtime.airTicks = 0;
            runtime.groundTicks++;
        } else {
            runtime.airTicks++;
            runtime.groundTicks = 0;
        }
    }

    private InputFrame readInput(Player player, PlayerRuntime runtime) {
        boolean forward = player.getCurrentInput().isForward();
        boolean backward = player.getCurrentInput().isBackward();
        boolean left = player.getCurrentInput().isLeft();
        boolean right = player.getCurrentInput().isRight();
        boolean jump = player.getCurrentInput().isJump();
        boolean sneak = player.getCurrentInput().isSneak();
        // The rising edge compares with last tick's raw state, so holding jump gives jumpPressed
        // on the first tick only.
        boolean jumpPressed = jump && !runtime.lastJump;
        boolean sneakPressed = sneak && !runtime.lastSneak;
        runtime.lastJump = jump;
        runtime.lastSneak = sneak;
        return new InputFrame(forward, backward, left, right, jump, sneak, jumpPressed, sneakPressed);
    }

    private void updateStanding(Player player, PlayerRuntime runtime) {
        // Standing time only accrues on the ground in NORMAL mode without crawling; anything else
        // restarts it.
        if (!player.isOnGround() || runtime.mode != Mode.NORMAL || runtime.crawling) {
            runtime.standingSince = 0L;
            runtime.lastStandingLocation = null;
            return;
        }

        Location current = player.getLocation();
        double maxStillDistance = plugin.getConfig().getDouble("stamina.standing-move-threshold", 0.08);
        // The clock restarts whenever the player moves more than 0.08 blocks horizontally since
        // the previous tick, a world change, or the first standing tick.
        if (runtime.lastStandingLocation == null ||
                runtime.lastStandingLocation.getWorld() != current.getWorld() ||
                horizontalDistance(runtime.lastStandingLocation, current) > maxStillDistance) {
            runtime.standingSince = plugin.serverTick();
        }
        runtime.lastStandingLocation = current.clone();
    }

    private void regenerateStamina(Player player, PlayerRuntime runtime) {
        // standingSince of 0 means not standing, so no regeneration.
        if (!plugin.getConfig().getBoolean("stamina.enabled", true) || runtime.standingSince <= 0L) {
            return;
        }
        long ticksStanding = plugin.serverTick() - runtime.standingSince;
        long delayTicks = plugin.getConfig().getLong("stamina.standing-delay-ticks", 0L);
        if (ticksStanding < delayTicks) {
            return;
        }

        double max = staminaMax();
        double startPerSecond = plugin.getConfig().getDouble("stamina.regenerate-start-per-second", 1.4);
        double rampPerSecond = plugin.getConfig().getDouble("stamina.regenerate-ramp-per-second", 0.7);
        double maxPerSecond = plugin.getConfig().getDouble("stamina.regenerate-max-per-second", 4.0);
        long rampEveryTicks = Math.max(1L, plugin.getConfig().getLong("stamina.regenerate-ramp-every-ticks", 40L));
        // The rate ramps with standing time, e.g. 80 ticks with the defaults gives 1.4 + (80/40) x
        // 0.7 = 2.8 per second, 0.14 per tick; the 4.0 cap is reached after about 149 ticks.
        double perSecond = startPerSecond + ((double) (ticksStanding - delayTicks) / rampEveryTicks) * rampPerSecond;
        perSecond = Math.min(maxPerSecond, perSecond);
        // Calling stamina() here turns the unset -1 value into a full bar before adding.
        runtime.stamina = Math.min(max, stamina(player, runtime) + perSecond / 20.0);
        double clearAtRatio = plugin.getConfig().getDouble("stamina.clear-exhaustion-at-ratio", 0.35);
        // Exhaustion effects lift early once stamina is back to 35% of max by default.
        if (runtime.stamina / max >= clearAtRatio) {
            clearExhaustionEffects(player, runtime);
        }
    }

    private boolean consumeStamina(Player player, PlayerRuntime runtime, double amount) {
        // Disabled stamina or a zero or negative cost always succeeds without changing stamina.
        if (!plugin.getConfig().getBoolean("stamina.enabled", true) || amount <= 0.0) {
            return true;
        }
        // A cost larger than the remaining stamina empties it entirely and exhausts the player,
        // rather than charging what is left.
        if (stamina(player, runtime) < amount) {
            runtime.stamina = 0.0;
            exhaust(player, runtime);
            return false;
        }
        runtime.stamina -= amount;
        // A successful spend also lifts active exhaustion effects.
        clearExhaustionEffects(player, runtime);
        return true;
    }

    private double stamina(Player player, PlayerRuntime runtime) {
        // A negative value means stamina was never set, so the first read fills it to max.
        if (runtime.stamina < 0.0) {
            runtime.stamina = staminaMax();
        }
        return runtime.stamina;
    }

    private double staminaMax() {
        // Clamped to at least 1, so ratios like current / max never divide by zero.
        return Math.max(1.0, plugin.getConfig().getDouble("stamina.max", 30.0));
    }

    private void sendStamina(Player player, PlayerRuntime runtime) {
        if (!plugin.getConfig().getBoolean("stamina.enabled", true)) {
            return;
        }
        double max = staminaMax();
        // The shown value is clamped to [0, max], e.g. when stamina.max is lowered below a
        // player's stored value.
        double current = Math.max(0.0, Math.min(max, stamina(player, runtime)));
        player.sendActionBar(actionBarComponent(runtime, current, max));

        // The action bar is sent every tick; the boss bar is extra and only kept when display is
        // "bossbar", any other value detaching an existing one.
        String display = plugin.getConfig().getString("stamina.display", "resourcepack");
        if (!display.equalsIgnoreCase("bossbar")) {
            BossBar oldBar = staminaBars.remove(player.getUniqueId());
            if (oldBar != null) {
                oldBar.removeAll();
            }
            return;
        }

        // Bars are created on demand and the player is re-added if they were dropped from it, so a
        // bar removed by reset comes back on the next display tick.
        BossBar bar = staminaBars.computeIfAbsent(player.getUniqueId(), ignored -> {
            BossBar created = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SEGMENTED_20);
            created.addPlayer(player);
            return created;
        });
        if (!bar.getPlayers().contains(player)) {
            bar.addPlayer(player);
        }
        bar.setVisible(true);
        // Title and progress use the same clamped value, e.g. 15 of 30 shows "Stamina: 15/30" by
        // default and half progress.
        bar.setTitle(plugin.getConfig().getString("stamina.bossbar-title", "Stamina") + ": " + Math.round(current) + "/" + Math.round(max));
        bar.setProgress(Math.max(0.0, Math.min(1.0, current / max)));
    }

    private Component actionBarComponent(PlayerRuntime runtime, double current, double max) {
        String status = statusMessage(runtime);
        TextComponent stamina = Component.text("Стамина ", NamedTextColor.GOLD)
                .append(Component.text(staminaBar(current, max), NamedTextColor.YELLOW))
                .append(Component.text(" " + Math.round(current) + "/" + Math.round(max), NamedTextColor.YELLOW));
        // The mode status, when any, is placed before the stamina text, separated by two spaces.
        if (!status.isBlank()) {
            return Component.text(status + "  ", NamedTextColor.AQUA).append(stamina);
        }
        return stamina;
    }

    private String statusMessage(PlayerRuntime runtime) {
        // One fixed status line per mode, with crawling checked only after every mode; NORMAL
        // without crawling shows no status.
        if (runtime.mode == Mode.HANGING) {
            return "Уступ: A/D двигаться, Space залезть/отпрыгнуть, Shift отпустить";
        }
        if (runtime.mode == Mode.SLIDING) {
            return "Скольжение";
        }
        if (runtime.mode == Mode.CLIMBING) {
            return "Залезаешь";
        }
        if (runtime.mode == Mode.THIN_CLIMBING) {
            return "Лазание";
        }
        if (runtime.crawling) {
            return "Ползёшь";
        }
        return "";
    }

    private String staminaBar(double current, double max) {
        int segments = Math.max(1, plugin.getConfig().getInt("stamina.actionbar.segments", 18));
        // Filled segments are the stamina ratio scaled and rounded, e.g. 15 of 30 with 18 segments
        // fills 9, drawn as nine '|' then nine '.' inside brackets.
        int filled = (int) Math.round((current / max) * segments);
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; i < segments; i++) {
            builder.append(i < filled ? '|' : '.');
        }
        builder.append(']');
        return builder.toString();
    }

    private void exhaust(Player player, PlayerRuntime runtime) {
        // Seconds convert to ticks at 20 per second, e.g. 3 seconds gives 60 ticks, with a floor
        // of 1 tick.
        int ticks = Math.max(1, plugin.getConfig().getInt("stamina.exhausted-seconds", 3) * 20);
        runtime.exhaustedUntil = plugin.serverTick() + ticks;
        // Both effects last the exhaustion period and take their amplifiers from config;
        // exhaustedUntil records when they run out so clearExhaustionEffects can tell whether they
        // are still active.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks,
                plugin.getConfig().getInt("stamina.exhausted-slowness-amplifier", 2), false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, ticks,
                plugin.getConfig().getInt("stamina.exhausted-jump-boost-amplifier", -5), false, false, true));
    }

    /**
     * Only effects that exhaust gave and that have not run out are removed; slowness or jump boost
     * from elsewhere stays.
     */
    private void clearExhaustionEffects(Player player, PlayerRuntime runtime) {
        if (runtime.exhaustedUntil < plugin.serverTick() ||
                !plugin.getConfig().getBoolean("stamina.clear-exhaustion-effects", true)) {
            return;
        }
        // Zeroing the end tick makes later calls return early until the next exhaustion.
        runtime.exhaustedUntil = 0L;
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
    }

    private void reset(Player player) {
        PlayerRuntime runtime = runtime(player);
        // resetMovement also stops any crawl and clears the mode, ledge and climb targets.
        resetMovement(player, runtime);
        // Timers, edge-detection memory, cooldowns, hop animation and crawl tracking all go back
        // to their start values; the stamina value itself is kept.
        runtime.fallImmuneUntil = 0L;
        runtime.cooldownUntil = 0L;
        runtime.standingSince = 0L;
        runtime.lastStandingLocation = null;
        runtime.airTicks = 0;
        runtime.groundTicks = 0;
        runtime.lastJump = false;
        runtime.lastSneak = false;
        runtime.lastSideMoveTick = 0L;
        runtime.lastClimbParticleTick = 0L;
        runtime.lastSlideParticleTick = 0L;
        runtime.lastCrawlParticleTick = 0L;
        runtime.sideHopStartTick = 0L;
        runtime.sideHopOrigin = null;
        runtime.sideHopTarget = null;
        runtime.sideHopTangent = null;
        runtime.crawlAirTicks = 0;
        runtime.crawlStillTicks = 0;
        runtime.crawlStartedTick = 0L;
        runtime.crawlCooldownUntil = 0L;
        runtime.crawlDamageImmuneUntil = 0L;
        runtime.lastCrawlProgressLocation = null;
        runtime.thinClimbBlock = null;
        runtime.lastThinClimbParticleTick = 0L;
        clearExhaustionEffects(player, runtime);
        // The boss bar is detached here; sendStamina creates a new one on the next tick if the
        // display still calls for it.
        BossBar bar = staminaBars.remove(player.getUniqueId());
        if (bar != null) {
            bar.removeAll();
        }
    }

    private void resetMovement(Player player, PlayerRuntime runtime) {
        // Unlike exitToNormal, this forces gravity on and ignores the saved previous values, so it
        // also recovers from a broken state.
        stopCrawling(player, runtime);
        runtime.mode = Mode.NORMAL;
        runtime.ledge = null;
        runtime.climbStart = null;
        runtime.climbTarget = null;
        runtime.thinClimbBlock = null;
        player.setGravity(true);
        // Walk speed is only forced for survival and adventure players.
        if (isSurvivalPlayer(player) || player.getGameMode() == GameMode.ADVENTURE) {
            player.setWalkSpeed((float) plugin.getConfig().getDouble("general.default-walk-speed", 0.2));
        }
        player.setFallDistance(0.0f);
    }

    private void exitToNormal(Player player, PlayerRuntime runtime, boolean restoreWalkSpeed) {
        // Gravity returns to the value saved when the mode began.
        player.setGravity(runtime.previousGravity);
        player.setWalkSpeed(restoreWalkSpeed ? (float) plugin.getConfig().getDouble("general.default-walk-speed", 0.2) : runtime.previousWalkSpeed);
        runtime.mode = Mode.NORMAL;
        runtime.ledge = null;
        runtime.climbStart = null;
        runtime.climbTarget = null;
        runtime.thinClimbBlock = null;
    }

    private void restorePassiveState(Player player) {
        // Creative and spectator players and flying players are left untouched.
        if (!isSurvivalPlayer(player) || player.isFlying()) {
            return;
        }
        if (!player.hasGravity()) {
            player.setGravity(true);
        }
        // Walk speed is only rewritten when it differs from the default by more than 0.001, so an
        // unchanged speed is not set again every tick.
        if (plugin.getConfig().getBoolean("general.force-default-walk-speed-after-action", true) &&
                Math.abs(player.getWalkSpeed() - (float) plugin.getConfig().getDouble("general.default-walk-speed", 0.2)) > 0.001) {
            player.setWalkSpeed((float) plugin.getConfig().getDouble("general.default-walk-speed", 0.2));
        }
    }

    private void protectFall(Player player, PlayerRuntime runtime, long ticks) {
        player.setFallDistance(0.0f);
        // Each call replaces the window end, so a shorter protection granted later can end an
        // earlier longer one.
        runtime.fallImmuneUntil = plugin.serverTick() + Math.max(0L, ticks);
    }

    private void pullToAnchor(Player player, Location anchor, double smoothing, double snapDistance) {
        if (anchor == null) {
            return;
        }

        // Farther than 0.85 blocks by default, the player is teleported onto the anchor and
        // stopped.
        double correctionDistance = plugin.getConfig().getDouble("hang.anchor-correction-distance", 0.85);
        if (player.getLocation().distanceSquared(anchor) > correctionDistance * correctionDistance) {
            player.teleport(anchor);
            player.setVelocity(new Vector(0, 0, 0));
            return;
        }

        Vector pull = anchor.toVector().subtract(player.getLocation().toVector());
        // Within the snap distance velocity is zeroed, so the player rests there instead of
        // shaking around the anchor.
        if (pull.lengthSquared() <= snapDistance * snapDistance) {
            player.setVelocity(new Vector(0, 0, 0));
            return;
        }
        // The pull fraction is clamped to [0.05, 0.95], so it always moves toward the anchor and
        // never overshoots in one tick.
        double clamped = Math.max(0.05, Math.min(0.95, smoothing));
        player.setVelocity(pull.multiply(clamped));
    }

    private void spawnConfiguredParticles(Player player, String key, Particle fallback, int fallbackCount,
                                          double offsetX, double offsetY, double offsetZ, double speed) {
        // A global switch and a per-key switch can each silence an effect; each effect's particle
        // type, count and height offset can also be set per key.
        if (!plugin.getConfig().getBoolean("particles.enabled", true)) {
            return;
        }
        String path = "particles." + key;
        if (!plugin.getConfig().getBoolean(path + ".enabled", true)) {
            return;
        }

        Particle particle = particle(path, fallback);
        int count = Math.max(0, plugin.getConfig().getInt(path + ".count", fallbackCount));
        if (count <= 0) {
            return;
        }

        // Particles appear at the feet plus a configurable height, 0.55 by default, spread by the
        // given offsets.
        Location location = player.getLocation().clone().add(0.0, plugin.getConfig().getDouble(path + ".y-offset", 0.55), 0.0);
        player.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed);
    }

    private Particle particle(String path, Particle fallback) {
        String id = plugin.getConfig().getString(path + ".particle", fallback.name());
        if (id == null || id.isBlank()) {
            return fallback;
        }
        try {
            // Configured names are trimmed and uppercased before lookup, and an unknown name falls
            // back to the default particle.
            return Particle.valueOf(id.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private void spawnIntervalParticles(Player player, String key, Particle fallback, int fallbackCount,
                                        double offsetX, double offsetY, double offsetZ, double speed,
                                        long fallbackInterval, long lastTick, LongConsumer rememberTick) {
        // The interval is clamped to at least one tick, e.g. 5 ticks for the climb loop.
        long interval = Math.max(1L, plugin.getConfig().getLong("particles." + key + ".interval-ticks", fallbackInterval));
        long currentTick = plugin.serverTick();
        // The last emission tick comes in by value and is written back through the callback,
        // because the caller's long field cannot be updated by reference; start methods set it to
        // 0, so the first loop tick emits once the server tick count reaches the interval.
        if (currentTick - lastTick < interval) {
            return;
        }
        spawnConfiguredParticles(player, key, fallback, fallbackCount, offsetX, offsetY, offsetZ, speed);
        rememberTick.accept(currentTick);
    }

    private boolean isCoolingDown(PlayerRuntime runtime, Ledge ledge) {
        // An expired cooldown matches no ledge.
        if (runtime.cooldownUntil < plugin.serverTick()) {
            return false;
        }
        Location loc = ledge.block().getLocation();
        // Matches only the same world and the exact block coordinates of the ledge block.
        return runtime.cooldownWorld == loc.getWorld()
                && runtime.cooldownX == loc.getBlockX()
                && runtime.cooldownY == loc.getBlockY()
                && runtime.cooldownZ == loc.getBlockZ();
    }

    private void rememberCooldown(PlayerRuntime runtime, Ledge ledge, long ticks) {
        // Zero or negative ticks leave any existing cooldown untouched.
        if (ticks <= 0L) {
            return;
        }
        // Coordinates are stored as plain integers rather than keeping the Block.
        Location loc = ledge.block().getLocation();
        runtime.cooldownWorld = loc.getWorld();
        runtime.cooldownX = loc.getBlockX();
        runtime.cooldownY = loc.getBlockY();
        runtime.cooldownZ = loc.getBlockZ();
        runtime.cooldownUntil = plugin.serverTick() + ticks;
    }

    private PlayerRuntime runtime(Player player) {
        // Creates a fresh runtime with default values the first time a UUID is seen.
        return players.computeIfAbsent(player.getUniqueId(), ignored -> new PlayerRuntime());
    }

    private boolean isSurvivalPlayer(Player player) {
        GameMode mode = player.getGameMode();
        // Adventure counts alongside survival; creative and spectator players get no custom
        // movement.
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    private boolean isHorizontalFace(BlockFace face) {
        // Only the four compass faces count; UP, DOWN and the diagonal faces do not.
        return face == BlockFace.NORTH || face == BlockFace.SOUTH
                || face == BlockFace.EAST || face == BlockFace.WEST;
    }

    private Vector horizontalLook(Location location) {
        // Pitch is dropped and the rest normalized; looking straight up or down leaves a zero
        // vector, which callers check for.
        Vector direction = location.getDirection().setY(0);
        if (direction.lengthSquared() > 0.0) {
            direction.normalize();
        }
        return direction;
    }

    private Location preserveView(Player player, Location target) {
        if (target == null) {
            return null;
        }
        // The copy takes the target's position but the player's current yaw and pitch, so
        // teleports and pulls do not turn the camera.
        Location result = target.clone();
        result.setYaw(player.getLocation().getYaw());
        result.setPitch(player.getLocation().getPitch());
        return result;
    }

    private Location interpolate(Location start, Location end, double progress) {
        // Linear blend per axis, keeping the start's world and rotation; e.g. progress 0.5 between
        // x 10 and 12 gives 11.
        return new Location(
                start.getWorld(),
                start.getX() + (end.getX() - start.getX()) * progress,
                start.getY() + (end.getY() - start.getY()) * progress,
                start.getZ() + (end.getZ() - start.getZ()) * progress,
                start.getYaw(),
                start.getPitch()
        );
    }

    // Smoothstep easing for values in [0, 1]
    private double smooth(double value) {
        // Input 0 and 1 map to themselves, with 0.25 becoming 0.15625 and 0.5 staying 0.5, so
        // motion starts and ends slowly.
        return value * value * (3.0 - 2.0 * value);
    }

    private double horizontalDistance(Location first, Location second) {
        // Height is ignored, so falling or stepping up does not count as horizontal movement.
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * NORMAL means no custom mode is running; crawling is tracked by a separate flag and only
     * happens alongside NORMAL.
     */
    private enum Mode {
        NORMAL,
        HANGING,
        CLIMBING,
        SLIDING,
        THIN_CLIMBING
    }

    /**
     * jump and sneak are held states; jumpPressed and sneakPressed are true only on the tick the
     * key went down.
     */
    private record InputFrame(boolean forward, boolean backward, boolean left, boolean right,
                              boolean jump, boolean sneak, boolean jumpPressed, boolean sneakPressed) {
    }

    /**
     * All mutable per-player state, changed only by this controller; tick fields hold server tick
     * numbers, where 0 means never or inactive.
     */
    private static final class PlayerRuntime {
        private Mode mode = Mode.NORMAL;
        private Ledge ledge;
        /**
         * Values saved when a mode starts, restored by exitToNormal (gravity) and beginClimb (walk
         * speed).
         */
        private boolean previousGravity = true;
        private float previousWalkSpeed = 0.2f;
        private Location climbStart;
        private Location climbTarget;
        /**
         * Tick the current mode began; the climb progress is measured from it.
         */
        private long stateStartedTick;
        private long fallImmuneUntil;
        private int airTicks;
        private int groundTicks;
        private boolean lastJump;
        private boolean lastSneak;
        private long lastSideMoveTick;
        private long lastClimbParticleTick;
        private long lastSlideParticleTick;
        private long lastCrawlParticleTick;
        private long lastThinClimbParticleTick;
        /**
         * Side-hop animation data; a start tick of 0 means no hop is animating.
         */
        private long sideHopStartTick;
        private int sideHopDirection;
        private Location sideHopOrigin;
        private Location sideHopTarget;
        private Vector sideHopTangent;
        private Block thinClimbBlock;
        private boolean crawling;
        private Location lastSafeCrawlLocation;
        private Location lastCrawlProgressLocation;
        private long crawlStartedTick;
        private long crawlCooldownUntil;
        private long crawlDamageImmuneUntil;
        private int crawlStillTicks;
        private int crawlAirTicks;
        private Location lastStandingLocation;
        private long standingSince;
        /**
         * -1 marks stamina as not yet set; stamina() replaces it with the maximum on first read.
         */
        private double stamina = -1.0;
        private long exhaustedUntil;
        /**
         * Y position from which the next whole block of slide descent is charged.
         */
        private double slideLastCostY;
        /**
         * Identifies the one ledge block under a regrab cooldown, valid until cooldownUntil.
         */
        private World cooldownWorld;
        private int cooldownX;
        private int cooldownY;
        private int cooldownZ;
        private long cooldownUntil;
    }

}
