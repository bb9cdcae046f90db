// Stand-in for the Paper API's Player, with the host's movement and damage for it; not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Player implements Entity, CommandSender, Audience {
    private static final double HALF_WIDTH = 0.3;
    // Rounding slack: boxes closer than this count as touching, not overlapping.
    private static final double EPSILON = 1.0E-7;

    private final Server server;
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean onGround;
    private boolean gravity = true;
    private float walkSpeed = 0.2f;
    private float fallDistance;
    private double health = 20.0;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private Pose pose = Pose.STANDING;
    private boolean swimming;
    private Input input = new Input(Set.of());
    private Component actionBar = Component.empty();

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location.clone();
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        // Derived from the bare name bytes, so it matches neither an account's UUID nor the
        // offline-mode one, which hashes "OfflinePlayer:" plus the name.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public Location getEyeLocation() {
        return getLocation().add(0, pose == Pose.SWIMMING ? 0.4 : 1.62, 0);
    }

    public boolean teleport(Location target) {
        // Fires no PlayerTeleportEvent and always succeeds, unlike Paper, where a listener can
        // cancel the teleport and the call then returns false.
        location = target.clone();
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Health reaching 0 kills the player and fires PlayerDeathEvent.
     */
    public void setHealth(double health) {
        boolean alive = this.health > 0;
        // Values below 0 are clamped and there is no upper limit, unlike Paper, which throws
        // IllegalArgumentException for health outside 0 to the maximum.
        this.health = Math.max(0.0, health);
        if (alive && this.health <= 0) {
            server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        }
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose, boolean fixed) {
        // The fixed flag is ignored here; in Paper it keeps the game from resetting the pose.
        this.pose = pose;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public Input getCurrentInput() {
        return input;
    }

    public void setInput(Input input) {
        this.input = input;
    }

    public boolean isSneaking() {
        return input.isSneak();
    }

    public boolean isFlying() {
        // Always false here, as are isGliding and isInsideVehicle, while a real player can fly,
        // glide or ride.
        return false;
    }

    public boolean isGliding() {
        return false;
    }

    public boolean isInsideVehicle() {
        return false;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public List<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public void sendActionBar(Component message) {
        actionBar = message;
    }

    public Component lastActionBar() {
        return actionBar;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * One tick of the host's movement: the body moves by its velocity, stopped by block boxes axis
     * by axis; then gravity and drag apply, a landing after more than 3 blocks of fall and eyes
     * inside a block cause damage, and a move fires PlayerMoveEvent. The dead do not move.
     */
    public void tick() {
        effects.replaceAll((type, effect) -> effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
        if (health <= 0) {
            return;
        }
        Location from = location.clone();
        double[] body = {location.getX() - HALF_WIDTH, location.getY(), location.getZ() - HALF_WIDTH,
                location.getX() + HALF_WIDTH, location.getY() + (pose == Pose.SWIMMING ? 0.6 : 1.8), location.getZ() + HALF_WIDTH};
        double dy = move(body, 1, velocity.getY());
        double dx = move(body, 0, velocity.getX());
        double dz = move(body, 2, velocity.getZ());
        location.add(dx, dy, dz);

        onGround = dy <= 0 && clip(body, 1, -0.001) > -0.001;
        double drag = onGround ? 0.546 : 0.91;
        velocity = new Vector(dx == velocity.getX() ? velocity.getX() * drag : 0.0, velocity.getY(),
                dz == velocity.getZ() ? velocity.getZ() * drag : 0.0);
        if (onGround || dy != velocity.getY()) {
            velocity.setY(0.0);
        } else if (gravity) {
            velocity.setY((velocity.getY() - 0.08) * 0.98);
        }

        if (!onGround && dy < 0) {
            fallDistance -= (float) dy;
        }
        if (onGround) {
            if (fallDistance > 3.0f) {
                // The amount keeps its fraction here, while the game rounds fall damage up: a
                // 4.5-block fall gives 1.5 here but 2 in the game.
                damage(EntityDamageEvent.DamageCause.FALL, fallDistance - 3.0);
            }
            fallDistance = 0.0f;
        }
        if (from.distanceSquared(location) > 0) {
            server.getPluginManager().callEvent(new PlayerMoveEvent(this));
        }
        Location eye = getEyeLocation();
        BoundingBox eyeBlock = getWorld().getBlockAt(eye.getBlockX(), eye.getBlockY(), eye.getBlockZ()).getBoundingBox();
        if (eyeBlock.contains(eye.getX(), eye.getY(), eye.getZ())) {
            damage(EntityDamageEvent.DamageCause.SUFFOCATION, 1.0);
        }
    }

    private void damage(EntityDamageEvent.DamageCause cause, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, cause);
        server.getPluginManager().callEvent(event);
        server.print(String.format(Locale.ROOT, "damage %s %s %.2f cancelled=%s", name, cause, amount, event.isCancelled()));
        if (!event.isCancelled()) {
            setHealth(health - amount);
        }
    }

    /**
     * Moves the body box {minX, minY, minZ, maxX, maxY, maxZ} along one axis (0 x, 1 y, 2 z) as far
     * as the blocks let it; returns the distance moved.
     */
    private double move(double[] body, int axis, double distance) {
        double moved = clip(body, axis, distance);
        body[axis] += moved;
        body[axis + 3] += moved;
        return moved;
    }

    private double clip(double[] body, int axis, double distance) {
        double[] reach = body.clone();
        reach[distance < 0 ? axis : axis + 3] += distance;
        // One row lower too: a fence's box reaches half a block above its own space.
        for (int x = floor(reach[0]); x <= floor(reach[3]); x++) {
            for (int y = floor(reach[1]) - 1; y <= floor(reach[4]); y++) {
                for (int z = floor(reach[2]); z <= floor(reach[5]); z++) {
                    BoundingBox box = getWorld().getBlockAt(x, y, z).getBoundingBox();
                    double[] block = {box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ()};
                    if (box.getVolume() <= 0 || !overlapsBeside(body, block, axis)) {
                        continue;
                    }
                    if (distance > 0 && block[axis] >= body[axis + 3] - EPSILON) {
                        distance = Math.min(distance, block[axis] - body[axis + 3]);
                    } else if (distance < 0 && block[axis + 3] <= body[axis] + EPSILON) {
                        distance = Math.max(distance, block[axis + 3] - body[axis]);
                    }
                }
            }
        }
        return distance;
    }

    private static boolean overlapsBeside(double[] body, double[] block, int axis) {
        for (int other = 0; other < 3; other++) {
            if (other != axis && (block[other] >= body[other + 3] - EPSILON || block[other + 3] <= body[other] + EPSILON)) {
                return false;
            }
        }
        return true;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
