// Stand-in for the Paper API's Pose; not the real API.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    SWIMMING
}
