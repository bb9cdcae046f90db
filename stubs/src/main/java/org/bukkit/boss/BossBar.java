// Stand-in for the Paper API's BossBar, written from the plugin's calls; not the real API.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        // No range check here, unlike Paper, which throws IllegalArgumentException for progress
        // outside 0 to 1.
        this.progress = progress;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removeAll() {
        players.clear();
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
