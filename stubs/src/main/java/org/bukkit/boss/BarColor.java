// Stand-in for the Paper API's BarColor; not the real API.
package org.bukkit.boss;

public enum BarColor {
    YELLOW
}
