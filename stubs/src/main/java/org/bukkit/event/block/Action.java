// Stand-in for the Paper API's block Action; not the real API.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
