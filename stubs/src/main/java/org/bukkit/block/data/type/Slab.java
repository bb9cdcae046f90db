// Stand-in for the Paper API's Slab block data, written from the plugin's calls; not the real API.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    Type getType();

    enum Type {
        TOP,
        BOTTOM,
        DOUBLE
    }
}
