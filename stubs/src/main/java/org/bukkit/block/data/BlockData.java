// Stand-in for the Paper API's BlockData, written from the plugin's calls; not the real API.
package org.bukkit.block.data;

public interface BlockData {
}
