// Stand-in for the Paper API's Material: only what the code, the tests and the README use; not the real API.
package org.bukkit;

public enum Material {
    AIR(),
    STONE(0, 0, 0, 1, 1, 1),
    // A slab's box follows its Slab.Type; this is the bottom half.
    STONE_SLAB(0, 0, 0, 1, 0.5, 1),
    OAK_FENCE(0.375, 0, 0.375, 0.625, 1.5, 0.625),
    IRON_BARS(0.4375, 0, 0.4375, 0.5625, 1, 0.5625),
    // A ladder on the north face of its block space.
    LADDER(0, 0, 0, 1, 1, 0.1875),
    VINE();

    private final double[] box;

    Material(double... box) {
        this.box = box;
    }

    /**
     * True for blocks with a collision box.
     */
    public boolean isSolid() {
        return box.length > 0;
    }

    /**
     * The collision box inside the block space, {minX, minY, minZ, maxX, maxY, maxZ}, or empty.
     */
    double[] box() {
        return box;
    }
}
