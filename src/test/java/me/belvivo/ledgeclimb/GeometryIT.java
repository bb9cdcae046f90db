/*
 * Drives the wall scene through console lines and reads each outcome from Steve's gravity flag or
 * pose: gravity false means he holds a ledge or a thin block, true means normal movement. Each
 * test pairs a case that passes one detector rule with a case that fails it.
 */
package me.belvivo.ledgeclimb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The detector's geometry rules, through the moves that rest on them: the grab window, room for
 * the body, low gaps and thin blocks.
 */
class GeometryIT {
    private StandIn server;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.withWall();
    }

    private String gravity() {
        return server.status("Steve").get("gravity");
    }

    /**
     * Steve slides down the wall from the height given and presses jump once he has been in the air
     * long enough to grab.
     */
    private String pressJumpFallingFrom(double y) {
        // The teleport puts him at z 1.6 facing +Z, so his body, 0.3 wide on each side, ends 0.1
        // short of the wall face at z 2. Jump is held for one tick, then every key is released.
        server.run("tp Steve 0.5 " + y + " 1.6 0 0", "tick 5", "input Steve jump", "tick", "input Steve");
        return gravity();
    }

    @Test
    void theLedgeTopMustLieInTheWindowAroundTheEyes() {
        // The grab window is 0.45 below to 0.7 above the eyes, so a top 0.55 under them misses it
        // and gravity stays on.
        assertEquals("true", pressJumpFallingFrom(3.8), "the top 0.55 under the eyes");
        server.run("tick 30");
        // At 0.3 under the eyes the top is inside the window, and he grabs.
        assertEquals("false", pressJumpFallingFrom(3.3), "the top 0.3 under the eyes");

        // Sneak lets go of the ledge, and the extra row raises the wall's top to y 5.
        server.run("input Steve sneak", "tick", "input Steve", "tick 30", "fill -2 4 2 2 4 2 STONE");
        server.jumpBeforeWall();
        assertEquals("true", gravity(), "a top more than 0.7 over the eyes");
    }

    @Test
    void hangingAndClimbingNeedRoomForTheBody() {
        // A hang puts the feet at 4 - 1.62 = 2.38 and z at 2.5 - (0.5 + 0.3 + 0.05) = 1.65. The
        // body then spans y 2.38 to 4.18 and z 1.35 to 1.95, which meets this block, so the ledge
        // is refused.
        server.run("block 0 4 1 STONE");
        server.jumpBeforeWall();
        assertEquals("true", gravity(), "a block where the body would hang");

        server.run("block 0 4 1 AIR", "tick 30");
        server.jumpBeforeWall();
        // The stone sits on the climb point at x 0.5, y 4, z 2.5, so a standing body there would
        // overlap it.
        server.run("block 0 5 2 STONE", "input Steve jump", "tick 20");
        Map<String, String> status = server.status("Steve");
        assertEquals("false", status.get("gravity"), "no room to stand on the top keeps him hanging");
        assertEquals("2.3800", status.get("y"));
    }

    @Test
    void aCrawlStartsOnlyBeforeAGapLowerThanTheBodyAndHighEnoughToCrawl() {
        // A top slab fills y 1.5 to 2, so the gap above the floor is 0.5 and the 0.6 crawl body
        // does not fit.
        server.run("fill 3 1 5 5 1 7 STONE_SLAB top", "tp Steve 4.5 1 4.3 0 30", "tick 6", "input Steve sneak", "tick");
        assertEquals("STANDING", server.status("Steve").get("pose"), "a gap of half a block");

        // Stone at y 3 leaves two blocks of room, where a 1.8 standing body fits, so this is no
        // low gap.
        server.run("fill 3 1 5 5 1 7 AIR", "fill 3 3 5 5 3 7 STONE", "input Steve", "tick", "input Steve sneak", "tick");
        assertEquals("STANDING", server.status("Steve").get("pose"), "a gap two blocks high");
    }

    @Test
    void onlyNarrowBlocksAreClimbedByJumping() {
        // Iron bars count as thin, so jump starts a climb and gravity goes off.
        server.run("fill 4 1 5 4 3 5 IRON_BARS", "tp Steve 4.5 1 4.9 0 0", "tick 5", "input Steve jump", "tick 2");
        assertEquals("false", gravity(), "iron bars");

        // A stone column is a full block wide on both axes, over the 0.5 default, so no thin climb
        // starts. At z 4.6 his body reaches only z 4.9 and stays clear of the stone.
        server.run("input Steve", "fill 4 1 5 4 3 5 STONE", "tp Steve 4.5 1 4.6 0 0", "tick 5", "input Steve jump", "tick 2");
        assertEquals("true", gravity(), "a stone pillar");
    }
}
