package me.belvivo.ledgeclimb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import standin.Console;

/**
 * The stand-in server in a fresh folder, with the packaged plugin jar in plugins/, played by console lines.
 */
final class StandIn {
    final Path config;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console;

    StandIn() throws Exception {
        Path folder = Files.createTempDirectory("standin");
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.copy(jar, Files.createDirectories(folder.resolve("plugins")).resolve(jar.getFileName()));
        console = new Console(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        config = folder.resolve("plugins/Parkou-NoMods/config.yml");
    }

    /**
     * A stone floor, a wall three blocks high along x -2..2 at z 2 (its top at y 4), and Steve.
     */
    static StandIn withWall() throws Exception {
        StandIn server = new StandIn();
        server.run("fill -4 0 -4 6 0 8 STONE", "fill -2 1 2 2 3 2 STONE", "join Steve");
        return server;
    }

    /**
     * Steve stands before the wall facing it, jumps, and presses jump again in the air.
     */
    String jumpBeforeWall() {
        return run("tp Steve 0.5 1 1.6 0 0", "tick 5", "velocity Steve 0 0.42 0", "tick 5",
                "input Steve jump", "tick", "input Steve", "tick");
    }

    /**
     * Runs the lines and returns what they printed, particles left out.
     */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            console.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8).replaceAll("(?m)^particle .*\n", "");
    }

    /**
     * The status pairs of a player, with the action bar text under "actionbar" and the boss bar
     * line, if any, under "bossbar".
     */
    Map<String, String> status(String name) {
        Map<String, String> values = new HashMap<>();
        for (String line : run("status " + name).split("\n")) {
            String[] words = line.split(" ", 2);
            if (words[0].equals("status")) {
                for (String pair : words[1].split(" ")) {
                    String[] keyValue = pair.split("=");
                    if (keyValue.length == 2) {
                        values.put(keyValue[0], keyValue[1]);
                    }
                }
            } else if (words.length == 2) {
                values.put(words[0], words[1]);
            }
        }
        return values;
    }

    double number(String name, String key) {
        return Double.parseDouble(status(name).get(key));
    }

    /**
     * Replaces a line of the data folder's config.yml and reloads it.
     */
    String reconfigure(String from, String to) throws IOException {
        String text = Files.readString(config);
        if (!text.contains(from)) {
            throw new IllegalArgumentException("config.yml has no " + from);
        }
        Files.writeString(config, text.replace(from, to));
        return run("climbing reload");
    }
}
