/*
 * Plays each movement mode on the shared wall scene and checks the result in Steve's status:
 * position to four decimal places, velocity, gravity, pose, and the action-bar prefix that marks
 * the active mode. A hang shows as gravity off with the HANGING prefix, and normal movement as
 * gravity on with the stamina prefix. Tests that need a hang start from jumpBeforeWall. Later
 * steps rely on the ticks between commands for a mode to start, run out or end.
 */
package me.belvivo.ledgeclimb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each movement mode as a player plays it on the stand-in server.
 */
class MovementIT {
    /**
     * This is the action-bar prefix taken as the sign of a ledge hang; only the start of the text
     * is compared.
     */
    private static final String HANGING = "Уступ";
    private StandIn server;

    @BeforeEach
    void start() throws Exception {
        server = StandIn.withWall();
    }

    /**
     * Fails with the full status in the message if the jump did not end in a hang, so no test goes
     * on from a wrong state.
     */
    private Map<String, String> hang() {
        server.jumpBeforeWall();
        Map<String, String> status = server.status("Steve");
        assertTrue(status.get("actionbar").startsWith(HANGING), status.toString());
        return status;
    }

    /**
     * Normal movement means gravity is back on and the action bar shows the stamina display again.
     */
    private void assertNormal(Map<String, String> status) {
        assertEquals("true", status.get("gravity"));
        assertTrue(status.get("actionbar").startsWith("Стамина"), status.toString());
    }

    @Test
    void aJumpInTheAirBeforeAWallGrabsItsLedge() {
        Map<String, String> status = hang();
        assertEquals("false", status.get("gravity"));
        // The ledge block is (0, 3, 2), with its top at y 4. x keeps Steve's 0.5, y is 4 less the
        // 1.62 eye height, and z is the column centre 2.5 less 0.5 + 0.3 + 0.05.
        assertEquals("0.5000", status.get("x"));
        assertEquals("2.3800", status.get("y"), "eyes at the top of the wall");
        assertEquals("1.6500", status.get("z"), "out from the face");
    }

    @Test
    void rightAndLeftMoveAlongTheLedgeUntilItsEnd() {
        hang();
        // Facing +Z, the right hand is -X.
        server.run("input Steve right", "tick 10");
        // Ten ticks of right carry him out of the column at x 0 and into the one at x -1.
        assertTrue(server.number("Steve", "x") < 0.0);
        server.run("input Steve left", "tick 60");
        // The wall's last column is x 2, so its end lies at x 3. Sixty ticks of left run him up to
        // that end, where he stops just short and keeps hanging.
        assertEquals(2.92, server.number("Steve", "x"), 0.03, "the last step inside the wall's end at x 3");
        assertEquals("false", server.status("Steve").get("gravity"));
    }

    @Test
    void jumpClimbsOntoTheTopAndCostsStamina() {
        hang();
        server.run("input Steve jump", "tick", "input Steve");
        // Read one tick after the press: the climb took 3 of the 30 stamina.
        assertTrue(server.status("Steve").get("actionbar").endsWith("27/30"));
        server.run("tick 20");
        Map<String, String> status = server.status("Steve");
        // His feet rest on the wall's top at y 4, and z is the centre 2.5 of the ledge's column.
        assertEquals("4.0000", status.get("y"));
        assertEquals("2.5000", status.get("z"));
        assertEquals("true", status.get("onGround"));
        assertNormal(status);
    }

    @Test
    void jumpLookingAwayWallJumpsAndTheSameLedgeWaitsItsCooldown() {
        hang();
        // Yaw 180 faces -Z, away from the wall, which turns jump into a wall jump.
        server.run("tp Steve 0.5 2.38 1.65 180 0", "input Steve jump", "tick", "input Steve");
        Map<String, String> status = server.status("Steve");
        assertNormal(status);
        assertTrue(Double.parseDouble(status.get("vz")) < -0.6, "pushed away from the wall");
        assertTrue(Double.parseDouble(status.get("vy")) > 0.5, "and up");

        // One tick after the wall jump he is put back before the same wall, facing it, and the
        // grab is still refused.
        server.run("tick", "tp Steve 0.5 2.5 1.65 0 0", "input Steve jump", "tick", "input Steve");
        assertNormal(server.status("Steve"));
        // Eight more ticks take him past the cooldown, so the same press now grabs.
        server.run("tick 8", "tp Steve 0.5 2.5 1.65 0 0", "input Steve jump", "tick", "input Steve");
        assertEquals("false", server.status("Steve").get("gravity"), "grabs once the cooldown is over");
    }

    @Test
    void sneakDropsWithAPushOutAndARemovedLedgeDropsWithout() {
        hang();
        // Sneak lets go with a push of more than 0.1 toward -Z.
        server.run("input Steve sneak", "tick", "input Steve");
        Map<String, String> status = server.status("Steve");
        assertNormal(status);
        assertTrue(Double.parseDouble(status.get("vz")) < -0.1, "pushed away from the wall");

        server.run("tick 20");
        hang();
        // Removing the ledge block ends the hang with no push: vz is exactly 0 and he falls.
        server.run("block 0 3 2 AIR", "tick");
        status = server.status("Steve");
        assertNormal(status);
        assertEquals("0.0000", status.get("vz"));
        assertTrue(Double.parseDouble(status.get("vy")) < 0.0);
    }

    @Test
    void fallingWhileFacingAWallSlidesAtTheCappedSpeed() {
        // The wall is raised to a top of y 10, and Steve starts at y 9 beside it; eight ticks let
        // his fall reach the cap.
        server.run("fill -2 4 2 2 9 2 STONE", "tp Steve 0.5 9 1.6 0 0", "tick 8");
        double before = server.number("Steve", "y");
        server.run("tick");
        Map<String, String> status = server.status("Steve");
        // The next single tick moves him by exactly the capped 0.16.
        assertEquals(0.16, before - Double.parseDouble(status.get("y")), 1e-9);
        assertTrue(status.get("actionbar").startsWith("Скольжение"));
    }

    @Test
    void jumpBesideAFenceClimbsItAndSneakOnTheGroundEndsIt() {
        // A fence three blocks high stands at z 5, and Steve is 0.1 short of its column, facing
        // it. He presses jump and climbs for ten ticks.
        server.run("fill 4 1 5 4 3 5 OAK_FENCE", "tp Steve 4.5 1 4.9 0 0", "tick 5", "input Steve jump", "tick 10");
        Map<String, String> status = server.status("Steve");
        assertEquals("false", status.get("gravity"));
        // This is the height after the ten ticks, which the message ties to 0.18 per tick after
        // the first.
        assertEquals(2.62, Double.parseDouble(status.get("y")), 1e-9, "0.18 a tick after the first");
        assertTrue(status.get("actionbar").startsWith("Лазание"));

        server.run("input Steve", "tick 5");
        // With no keys held, the climb keeps its height.
        assertEquals(2.62, server.number("Steve", "y"), 1e-9, "holds while idle");
        // Sneak lowers him to the ground, where the climb ends.
        server.run("input Steve sneak", "tick 30");
        status = server.status("Steve");
        assertEquals("true", status.get("onGround"));
        assertNormal(status);
    }

    @Test
    void sneakOrARightClickBeforeALowGapStartsACrawl() {
        // Stone at y 2 leaves a gap one block high: a 0.6 crawl body fits and a 1.8 standing body
        // does not. Steve faces the gap and looks 30 degrees down.
        server.run("fill 3 2 5 5 2 7 STONE", "tp Steve 4.5 1 4.3 0 30", "tick 6", "input Steve sneak", "tick");
        Map<String, String> status = server.status("Steve");
        // A crawl shows as the SWIMMING pose with the swimming flag on.
        assertEquals("SWIMMING", status.get("pose"));
        assertEquals("true", status.get("swimming"));
        assertTrue(status.get("actionbar").startsWith("Ползёшь"));

        // Away from the gap, at z 3.0, he stands again within 15 ticks.
        server.run("input Steve", "tp Steve 4.5 1 3.0 0 30", "tick 15");
        assertEquals("STANDING", server.status("Steve").get("pose"));
        server.run("tp Steve 4.5 1 4.3 0 30", "tick 6");
        // Clicking the gap's block from the north also starts the crawl, and the click is not
        // cancelled.
        assertEquals("click Steve cancelled=false\n", server.run("click Steve 4 2 5 NORTH"));
        assertEquals("SWIMMING", server.status("Steve").get("pose"));
    }

    @Test
    void aCrawlThatLeavesTheGapStandsUp() {
        server.run("fill 3 2 5 5 2 7 STONE", "tp Steve 4.5 1 4.3 0 30", "tick 6", "input Steve sneak", "tick",
                "input Steve", "tp Steve 4.5 1 5.5 0 30", "tick 15");
        Map<String, String> status = server.status("Steve");
        assertEquals("SWIMMING", status.get("pose"), "keeps crawling inside the gap");
        // Crawling inside the gap costs no health.
        assertEquals("20.00", status.get("health"));
        server.run("tp Steve 4.5 1 3.0 0 30", "tick");
        assertEquals("STANDING", server.status("Steve").get("pose"));
    }

    @Test
    void rightClickingASlabWithAnEmptyHandGrabsItButNotWithAnItemOrOnADoubleSlab() {
        // A top slab fills y 2.5 to 3 in the column ahead of Steve, and he holds stone.
        server.run("block 4 2 5 STONE_SLAB top", "tp Steve 4.5 1 4.3 0 0", "tick 5", "hand Steve STONE");
        // A held item refuses the grab, so the click is not cancelled.
        assertEquals("click Steve cancelled=false\n", server.run("click Steve 4 2 5 NORTH"));
        server.run("hand Steve AIR", "block 4 2 5 STONE_SLAB double");
        // A double slab is refused even with an empty hand.
        assertEquals("click Steve cancelled=false\n", server.run("click Steve 4 2 5 NORTH"));
        server.run("tick");
        // The slab at head height leaves a low gap, so the refused clicks start a crawl instead.
        Map<String, String> status = server.status("Steve");
        assertEquals("true", status.get("gravity"));
        assertFalse(status.get("actionbar").startsWith(HANGING));

        server.run("block 4 2 5 STONE_SLAB top");
        // With an empty hand and a top slab the click is cancelled and the slab is grabbed.
        assertEquals("click Steve cancelled=true\n", server.run("click Steve 4 2 5 NORTH"));
        server.run("tick");
        status = server.status("Steve");
        assertEquals("false", status.get("gravity"));
        // The feet are at 3 - 1.62 = 1.38 and z is 5.5 - 0.85 = 4.65, worked out the same way as
        // for the wall's ledge.
        assertEquals("1.3800", status.get("y"), "eyes at the slab's top");
        assertEquals("4.6500", status.get("z"));
    }

    @Test
    void besideALadderNoModeStarts() {
        // The ladder fills column z 1, where Steve's body stands before the wall, so neither the
        // grab nor any other mode starts.
        server.run("fill 0 1 1 0 3 1 LADDER");
        server.jumpBeforeWall();
        assertNormal(server.status("Steve"));
        // A vine in the column beside Steve's fall along the raised wall keeps the wall slide from
        // starting.
        server.run("fill -2 4 2 2 9 2 STONE", "tp Steve 0.5 9 1.6 0 0", "block 0 8 1 VINE", "tick 8");
        assertNormal(server.status("Steve"));
    }
}
