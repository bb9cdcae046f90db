// Stand-in for the Paper API's World: one world, every block AIR until set; not the real API.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.type.Slab;

public class World {
    private final Map<String, Material> types = new HashMap<>();
    private final Map<String, Slab.Type> slabs = new HashMap<>();
    private final PrintStream out;

    World(PrintStream out) {
        this.out = out;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double speed) {
        out.printf(Locale.ROOT, "particle %s %d %.2f %.2f %.2f%n", particle, count, location.getX(), location.getY(), location.getZ());
    }

    /**
     * Sets a block; a slab takes the half given, BOTTOM when none is.
     */
    public void setBlock(int x, int y, int z, Material material, Slab.Type half) {
        String key = key(x, y, z);
        types.put(key, material);
        slabs.remove(key);
        if (material.name().endsWith("_SLAB")) {
            slabs.put(key, half == null ? Slab.Type.BOTTOM : half);
        }
    }

    public Material getType(int x, int y, int z) {
        return types.getOrDefault(key(x, y, z), Material.AIR);
    }

    public Slab.Type getSlabType(int x, int y, int z) {
        return slabs.get(key(x, y, z));
    }

    /**
     * The collision box inside the block space, {minX, minY, minZ, maxX, maxY, maxZ}, or empty.
     */
    public double[] box(int x, int y, int z) {
        Slab.Type half = getSlabType(x, y, z);
        if (half == Slab.Type.TOP) {
            return new double[]{0, 0.5, 0, 1, 1, 1};
        }
        if (half == Slab.Type.DOUBLE) {
            return Material.STONE.box();
        }
        return getType(x, y, z).box();
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }
}
