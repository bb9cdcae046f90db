// Stand-in for the Paper API's Input (the keys a player holds), written from the plugin's calls; not the real API.
package org.bukkit;

import java.util.Set;

public class Input {
    private final Set<String> keys;

    /**
     * Keys by name: forward, backward, left, right, jump, sneak.
     */
    public Input(Set<String> keys) {
        this.keys = keys;
    }

    public boolean isForward() {
        return keys.contains("forward");
    }

    public boolean isBackward() {
        return keys.contains("backward");
    }

    public boolean isLeft() {
        return keys.contains("left");
    }

    public boolean isRight() {
        return keys.contains("right");
    }

    public boolean isJump() {
        return keys.contains("jump");
    }

    public boolean isSneak() {
        return keys.contains("sneak");
    }
}
