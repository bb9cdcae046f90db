// Stand-in for the Paper API's Block, written from the plugin's calls; not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.util.BoundingBox;

/**
 * A block position; its type and data are read from the world on each call.
 */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public BlockData getBlockData() {
        Slab.Type half = world.getSlabType(x, y, z);
        if (half == null) {
            return new BlockData() {
            };
        }
        return (Slab) () -> half;
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * The collision box in world coordinates; a block without one gives an empty box at its corner.
     */
    public BoundingBox getBoundingBox() {
        double[] box = world.box(x, y, z);
        if (box.length == 0) {
            return new BoundingBox(x, y, z, x, y, z);
        }
        return new BoundingBox(x + box[0], y + box[1], z + box[2], x + box[3], y + box[4], z + box[5]);
    }
}
