package me.belvivo.ledgeclimb;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Block geometry the controller asks about: collision boxes, room for a standing or crawling body,
 * and the ledges and thin blocks a player can hold on to.
 */
final class LedgeDetector {
    private static final double BODY_HALF_WIDTH = 0.3;
    private static final double BODY_HEIGHT = 1.8;
    private static final double CRAWL_HEIGHT = 0.6;
    private static final double EYE_HEIGHT = 1.62;
    // Boxes closer than this touch rather than overlap, so rounding in positions is not a collision.
    private static final double EPSILON = 1.0E-6;

    private final ParkouNoModsPlugin plugin;

    LedgeDetector(ParkouNoModsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The world Y of the top of the block's collision box, or the block's own Y when it has none.
     */
    double topY(Block block) {
        return hasCollision(block) ? block.getBoundingBox().getMaxY() : block.getY();
    }

    boolean isClimbableBlock(Block block) {
        return block.getType().isSolid() && hasCollision(block);
    }

    /**
     * Fence posts, walls, bars and the like: narrow in at least one horizontal axis.
     */
    boolean isThinClimbableBlock(Block block) {
        if (!isClimbableBlock(block)) {
            return false;
        }
        BoundingBox box = block.getBoundingBox();
        return Math.min(box.getWidthX(), box.getWidthZ()) <= plugin.getConfig().getDouble("detector.thin-max-width", 0.5);
    }

    /**
     * A ladder, vine or other block the game climbs itself, in the spaces the body reaches within
     * the margin.
     */
    boolean isNearVanillaClimbable(Player player) {
        double margin = plugin.getConfig().getDouble("detector.vanilla-climbable-margin", 0.2);
        Location feet = player.getLocation();
        for (Block block : blocksIn(feet.getWorld(), body(feet, BODY_HALF_WIDTH + margin, BODY_HEIGHT), 0)) {
            if (Tag.CLIMBABLE.isTagged(block.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Room for a standing body with its feet at the location; touching a face is not a collision.
     */
    boolean playerSpaceClear(Location feet) {
        return bodyClear(feet, BODY_HALF_WIDTH, BODY_HEIGHT);
    }

    boolean crawlBodyClear(Location feet) {
        return crawlBodyClear(feet, BODY_HALF_WIDTH);
    }

    boolean crawlBodyClear(Location feet, double halfWidth) {
        return bodyClear(feet, halfWidth, CRAWL_HEIGHT);
    }

    /**
     * A low gap: a crawling body fits and a standing one does not.
     */
    boolean crawlSpaceAt(Location feet) {
        return crawlBodyClear(feet) && !playerSpaceClear(feet);
    }

    /**
     * Compares the horizontal look with the horizontal direction to the block's centre; false when
     * either has no horizontal length.
     */
    boolean isPlayerLookingAt(Location from, Block block, double minDot) {
        Vector look = from.getDirection().setY(0);
        Vector toBlock = new Vector(block.getX() + 0.5 - from.getX(), 0.0, block.getZ() + 0.5 - from.getZ());
        if (look.lengthSquared() == 0.0 || toBlock.lengthSquared() == 0.0) {
            return false;
        }
        return look.normalize().dot(toBlock.normalize()) >= minDot;
    }

    /**
     * Probes along the horizontal look from the body out to the reach, in the rows from the waist to
     * above the head. The first climbable, not thin block with free space above whose top lies in
     * the grab window around the eyes is the ledge, kept only if there is room to hang on it.
     */
    Optional<Ledge> findLookedLedge(Player player) {
        Location feet = player.getLocation();
        Vector look = feet.getDirection().setY(0);
        if (look.lengthSquared() == 0.0) {
            return Optional.empty();
        }
        look.normalize();
        double eyeY = player.getEyeLocation().getY();
        double reach = plugin.getConfig().getDouble("detector.reach", 1.0);
        double below = plugin.getConfig().getDouble("detector.grab-below-eyes", 0.45);
        double above = plugin.getConfig().getDouble("detector.grab-above-eyes", 0.7);
        for (double ahead = BODY_HALF_WIDTH; ahead <= reach + 0.0001; ahead += 0.1) {
            Location probe = feet.clone().add(look.clone().multiply(ahead));
            for (int y = (int) Math.floor(feet.getY() + 0.9); y <= (int) Math.floor(eyeY + above); y++) {
                Block block = feet.getWorld().getBlockAt(probe.getBlockX(), y, probe.getBlockZ());
                double top = topY(block);
                if (isClimbableBlock(block) && !isThinClimbableBlock(block) &&
                        top >= eyeY - below && top <= eyeY + above &&
                        !hasCollision(block.getRelative(BlockFace.UP))) {
                    Ledge ledge = ledge(block, feet);
                    return playerSpaceClear(ledge.hangLocation()) ? Optional.of(ledge) : Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    Ledge manualSlabLedge(Player player, Block slab) {
        return ledge(slab, player.getLocation());
    }

    /**
     * The nearest thin climbable block whose box comes within the reach of the body at a height the
     * body spans; to start a climb the player must also look at it.
     */
    Optional<Block> findThinClimbable(Player player, boolean starting) {
        Location feet = player.getLocation();
        BoundingBox near = body(feet, BODY_HALF_WIDTH + plugin.getConfig().getDouble("detector.thin-reach", 0.5), BODY_HEIGHT);
        double minDot = plugin.getConfig().getDouble("detector.thin-min-look-dot", 0.5);
        return blocksIn(feet.getWorld(), near, 1).stream()
                .filter(block -> isThinClimbableBlock(block) && block.getBoundingBox().overlaps(near))
                .filter(block -> !starting || isPlayerLookingAt(feet, block, minDot))
                .min(Comparator.comparingDouble(block -> Math.hypot(block.getX() + 0.5 - feet.getX(), block.getZ() + 0.5 - feet.getZ())));
    }

    /**
     * The ledge on the block's side that faces the player, so its face points from the player into
     * the block. Along the edge both points keep the player's coordinate inside the block's column;
     * the climb point stands on the top at the column's centre, and the hang point is out from the
     * face by half a body and the gap, with the eyes at the top.
     */
    private Ledge ledge(Block block, Location player) {
        BlockFace out = LedgeController.sideFromBlockToPlayer(block, player);
        double centreX = block.getX() + 0.5;
        double centreZ = block.getZ() + 0.5;
        double alongX = out.getModZ() != 0 ? Math.max(-0.49, Math.min(0.49, player.getX() - centreX)) : 0.0;
        double alongZ = out.getModX() != 0 ? Math.max(-0.49, Math.min(0.49, player.getZ() - centreZ)) : 0.0;
        Location climb = new Location(player.getWorld(), centreX + alongX, topY(block), centreZ + alongZ);
        double outward = 0.5 + BODY_HALF_WIDTH + plugin.getConfig().getDouble("detector.hang-wall-gap", 0.05);
        Location hang = climb.clone().add(out.getModX() * outward, -EYE_HEIGHT, out.getModZ() * outward);
        return new Ledge(block, out.getOppositeFace(), hang, climb);
    }

    private boolean bodyClear(Location feet, double halfWidth, double height) {
        BoundingBox body = body(feet.clone().add(0.0, EPSILON, 0.0), halfWidth - EPSILON, height - 2 * EPSILON);
        for (Block block : blocksIn(feet.getWorld(), body, 1)) {
            if (hasCollision(block) && block.getBoundingBox().overlaps(body)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasCollision(Block block) {
        return block.getBoundingBox().getVolume() > 0.0;
    }

    private static BoundingBox body(Location feet, double halfWidth, double height) {
        return new BoundingBox(feet.getX() - halfWidth, feet.getY(), feet.getZ() - halfWidth,
                feet.getX() + halfWidth, feet.getY() + height, feet.getZ() + halfWidth);
    }

    /**
     * The blocks whose spaces the area reaches, and rowsBelow more rows under it: a fence's box
     * reaches half a block above its own space.
     */
    private static List<Block> blocksIn(World world, BoundingBox area, int rowsBelow) {
        List<Block> blocks = new ArrayList<>();
        for (int x = (int) Math.floor(area.getMinX()); x <= (int) Math.floor(area.getMaxX()); x++) {
            for (int y = (int) Math.floor(area.getMinY()) - rowsBelow; y <= (int) Math.floor(area.getMaxY()); y++) {
                for (int z = (int) Math.floor(area.getMinZ()); z <= (int) Math.floor(area.getMaxZ()); z++) {
                    blocks.add(world.getBlockAt(x, y, z));
                }
            }
        }
        return blocks;
    }
}
