/*
 * Immutable value pairing a block and face with two locations, hang and climb.
 */
package me.belvivo.ledgeclimb;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

record Ledge(Block block, BlockFace face, Location hangLocation, Location climbLocation) {
}
