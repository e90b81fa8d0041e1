/*
 * Integration tests that load the built plugin jar, drive it through text commands on a Console
 * and check what those commands print. Each test gets a new Console and a freshly loaded plugin in
 * start(), and stop() shuts the plugin down. A block query prints the block id, its interaction
 * state and a trailing number, and report lists sent messages, damage lines and packet counts by
 * type. Waits are set around the 4 s countdown and the 2 s scan delay.
 */
package de.fenmenex.tnt;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Console;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// =========================================================
// The built jar, loaded through the stand-in server's loader, with one player acting through the
// stand-in console. A countdown is 4 s; the bluestone scan starts 2 s after start().
// =========================================================
class FenmenexTNTIT {

    private Console console;
    private JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        console = new Console();
        // The plugin.jar system property must name the built jar; load throws when that jar has no
        // manifest.json or no Main entry, so the test fails before its body runs.
        plugin = PluginLoader.load(Path.of(System.getProperty("plugin.jar")));
    }

    @AfterEach
    void stop() {
        PluginLoader.unload(plugin);
    }

    // Runs the commands and gives what the last one printed
    private String run(String... commands) throws InterruptedException {
        // With no commands this stays empty, and each earlier output is overwritten.
        String out = "";
        for (String command : commands) out = console.run(command);
        return out;
    }

    @Test
    void manifestMainLoadsAndShutdownStopsBluestone() throws Exception {
        assertEquals("de.fenmenex.tnt.FenmenexTNT", plugin.getClass().getName());
        run("place 0 61 0 FenmenexTNT_Small");
        // Unloading before the 2 s scan starts means the Open signal below is never read, so after
        // 2.5 s the block still shows Open rather than default.
        PluginLoader.unload(plugin);
        assertEquals("FenmenexTNT_Small Open 0", run("signal 0 61 0 Open", "wait 2500", "block 0 61 0"));
    }

    @Test
    void emptyHandIgnitesForFourSeconds() throws Exception {
        // 3.5 s is short of the 4 s countdown, so the TNT still stands; the further 1 s below
        // takes it past the end.
        run("place 0 61 0 FenmenexTNT_Small", "use 0 61 0", "wait 3500");
        assertEquals("FenmenexTNT_Small default 0", run("block 0 61 0"));
        String report = run("report");
        assertTrue(report.startsWith("message: TNT activated! 4 seconds to detonation!\n"), report);
        assertFalse(report.contains("DisplayDebug=0"), report);
        assertEquals("Empty default 0", run("wait 1000", "block 0 61 0"));
    }

    @Test
    void sphereCarvesItsRadiusSparesBedrockAndDamagesWithinRadiusPlusFive() throws Exception {
        run("fill -12 49 -12 12 73 12 Rock_Stone", "fill 0 65 0 0 65 0 Bedrock", "place 0 61 0 FenmenexTNT_Small",
            "npc 0 61 14", "npc 0 61 16", "player 0 61 40", "use 0 61 0", "wait 4500");
        // Radius 10 traced: (10,61,0) is 10 away and (6,69,0) is sqrt(36+64)=10 away, so both are
        // carved; (11,61,0) at 11 and (7,69,0) at sqrt(113)≈10.6 stay, as does bedrock 4 above.
        assertEquals("Empty default 0", run("block 10 61 0"));
        assertEquals("Empty default 0", run("block 6 69 0"));
        assertEquals("Rock_Stone default 0", run("block 11 61 0"));
        assertEquals("Rock_Stone default 0", run("block 7 69 0"));
        assertEquals("Bedrock default 0", run("block 0 65 0"));
        String report = run("report");
        // npc1, 14 away, is within 10+5 and takes ENVIRONMENT damage; npc2, 16 away, is past that
        // range.
        assertTrue(report.contains("damage: npc1 ENVIRONMENT"), report);
        assertFalse(report.contains("npc2"), report);
    }

    @Test
    void tunnelBoresTwentyOneDiscsAlongItsRotationOrUpwards() throws Exception {
        run("player 0 61 -20", "fill -2 61 0 22 61 0 Rock_Stone", "place 0 61 0 FenmenexTunnel_Short 3",
            "fill 40 60 0 40 82 0 Rock_Stone", "place 40 61 0 FenmenexTunnel_ShortUp",
            "use 0 61 0", "use 40 61 0", "wait 4500");
        // Nothing behind the start is cut; the 21 discs span offsets 0 to 20, so x=20 and y=81
        // (61+20) are carved while x=21 and y=82 are not.
        assertEquals("Rock_Stone default 0", run("block -1 61 0"));
        assertEquals("Empty default 0", run("block 20 61 0"));
        assertEquals("Rock_Stone default 0", run("block 21 61 0"));
        assertEquals("Rock_Stone default 0", run("block 40 60 0"));
        assertEquals("Empty default 0", run("block 40 81 0"));
        assertEquals("Rock_Stone default 0", run("block 40 82 0"));
    }

    @Test
    void tunnelPlacedAboveOrBelowTheFeetTurnsUpOrDownAndEveryPlacedTNTIsTracked() throws Exception {
        // With the feet at y=61, a tunnel placed 2 above (63) turns Up, one placed 3 below (58)
        // turns Down, and one 1 above or 2 below keeps its placed id.
        String[] ys = {"63", "62", "59", "58"};
        String[] ids = {"FenmenexTunnel_ShortUp", "FenmenexTunnel_Short", "FenmenexTunnel_Short", "FenmenexTunnel_ShortDown"};
        run("player 0 61 0");
        for (String y : ys) run("place 0 " + y + " 5 FenmenexTunnel_Short");
        run("wait 200");
        for (String y : ys) run("signal 0 " + y + " 5 Open");
        run("wait 2500");
        for (int i = 0; i < ys.length; i++) {
            // the scan reset the signal: the TNT is counting
            assertEquals(ids[i] + " default 0", run("block 0 " + ys[i] + " 5"));
            // Breaking each one stops its countdown after the check.
            run("break 0 " + ys[i] + " 5");
        }
    }

    @Test
    void breakingACountingTNTStopsItAndANewOneThereWaitsItsFullCountdown() throws Exception {
        // First TNT used at 0 s and broken at 1 s; the new one is used at 2.5 s and checked at 4.5
        // s, past the first countdown's end but before its own ends at 6.5 s.
        run("fill -2 60 -2 2 62 2 Rock_Stone", "place 0 61 0 FenmenexTNT_Small", "use 0 61 0", "wait 1000",
            "break 0 61 0", "place 0 61 0 FenmenexTNT_Small", "wait 1500", "use 0 61 0", "wait 2000");
        assertEquals("FenmenexTNT_Small default 0", run("block 0 61 0"));
        // 75 is every cell of the 5 by 3 by 5 box, so nothing in it was carved.
        assertEquals("75", run("count -2 60 -2 2 62 2"));
        assertEquals("Empty default 0", run("wait 2500", "block 0 61 0"));
    }

    @Test
    void bluestoneSignalIgnitesTrackedTNTWithASecondWorldPresent() throws Exception {
        // The signal goes in at 2.3 s, after the scan has started, and 0.5 s later the state is
        // back to default, so the scan picked it up.
        run("world plots", "world default", "place 0 61 0 FenmenexTNT_Small", "wait 2300", "signal 0 61 0 Open", "wait 500");
        assertEquals("FenmenexTNT_Small default 0", run("block 0 61 0"));
        assertEquals("Empty default 0", run("wait 4200", "block 0 61 0"));
    }

    @Test
    void blastInThePlotWorldStaysInItsPlotAndElsewhereDoesNot() throws Exception {
        // countdowns are keyed by position alone, so the second blast stands at another z
        run("plots default", "fill 26 60 5 36 60 5 Rock_Stone", "place 30 61 5 FenmenexTNT_Small", "npc 33 61 5", "use 30 61 5");
        run("world other", "fill 26 60 9 36 60 9 Rock_Stone", "place 30 61 9 FenmenexTNT_Small", "npc 33 61 9", "use 30 61 9");
        // In the other world the blast carves (33,60,9), 3 blocks from the TNT.
        assertEquals("Empty default 0", run("wait 4500", "block 33 60 9"));
        run("world default");
        assertEquals("Empty default 0", run("block 31 60 5"));
        // In the plot world (31,60,5) is carved, but (32,60,5), only sqrt(5) from the TNT and well
        // within radius 10, stays, and npc1 at x=33 is spared.
        assertEquals("Rock_Stone default 0", run("block 32 60 5"));
        String report = run("report");
        assertFalse(report.contains("damage: npc1"), report);
        assertTrue(report.contains("damage: npc2"), report);
    }

    @Test
    void heldItemOrSecondUseStartsNoCountdownAndOpenAirBlastSendsNoParticles() throws Exception {
        // The TNT at z=20 is used with Rock_Stone in hand; the one at z=0 is used empty-handed at
        // 0 s and again at 2 s, and is gone by 4.5 s.
        run("place 0 72 0 FenmenexTNT_Small", "place 0 72 20 FenmenexTNT_Small", "use 0 72 20 Rock_Stone",
            "use 0 72 0", "wait 2000", "use 0 72 0", "wait 2500");
        assertEquals("Empty default 0", run("block 0 72 0"));
        // a second countdown from the second use would blow up this new TNT at 6 s
        assertEquals("FenmenexTNT_Small default 0", run("place 0 72 0 FenmenexTNT_Small", "wait 2000", "block 0 72 0"));
        assertEquals("FenmenexTNT_Small default 0", run("block 0 72 20"));
        // The one blast, at y=72 with nothing placed around it, sent no particle packet.
        assertTrue(run("report").contains("SpawnParticleSystem=0"));
    }
}
