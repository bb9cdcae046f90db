// Stand-in for the Paper API's Tag, written from the plugin's calls; not the real API.
package org.bukkit;

public interface Tag<T> {
    /**
     * Blocks the game itself lets players climb.
     */
    Tag<Material> CLIMBABLE = material -> material == Material.LADDER || material == Material.VINE;

    boolean isTagged(T item);
}
