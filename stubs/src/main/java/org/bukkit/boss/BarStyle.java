// Stand-in for the Paper API's BarStyle; not the real API.
package org.bukkit.boss;

public enum BarStyle {
    SEGMENTED_20
}
