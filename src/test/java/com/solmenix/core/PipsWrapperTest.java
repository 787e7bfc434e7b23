/*
 * Checks the position estimate of the wrapper fed with scans built from a known geometry and
 * path-loss model, using store 12's node config read from the test data files. Each test pushes
 * scan results for chosen nodes at a given time. The listener keeps only the latest update, so
 * assertions see the estimate after the last scan.
 */
package com.solmenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmenix.core.models.SirlNodeConfig;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.pips.PositionUpdate;
import com.solmenix.core.pips.SirlPipsWrapper;
import com.solmenix.core.sensors.BleScanResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The estimate of SirlPipsWrapper over store 12's node config (nodes at the corners of a 20 x 10 m
 * room, 3 m high, r = -59 at 1 m, w = -81 at 10 m).
 */
@RunWith(RobolectricTestRunner.class)
public class PipsWrapperTest {
    /**
     * Node x and y in metres; node i has the address ending in i + 1.
     */
    private static final double[][] NODES = {{0, 0}, {20, 0}, {0, 10}, {20, 10}};

    private final SirlPipsWrapper wrapper = new SirlPipsWrapper();
    /**
     * Overwritten by each update the wrapper reports, and still null when no estimate has been
     * made.
     */
    private PositionUpdate last;
    private SirlNodeConfig config;

    @Before
    public void setUp() throws Exception {
        config = SirlNodeConfig.fromJson(new String(Files.readAllBytes(Paths.get("stubs/backend-data/locations/12/nodeconfig.json"))));
        wrapper.setListener(update -> last = update);
    }

    /** What the nodes would be heard at from (x, y), by the path-loss model the nodes are calibrated with. */
    private void hear(double x, double y, long time, int... nodes) {
        for (int node : nodes) {
            // Straight-line distance with a fixed 1.8 offset added in quadrature; from (14, 4) to
            // node 0 at (0, 0) this is sqrt(196 + 16 + 3.24), about 14.67.
            double d = Math.sqrt(Math.pow(x - NODES[node][0], 2) + Math.pow(y - NODES[node][1], 2) + 1.8 * 1.8);
            // The slope 22 follows from the calibration, -59 at 1 m and -81 at 10 m, a 22 dB drop
            // per decade; for 14.67 this gives -59 - 25.66, rounded to -85.
            int rssi = (int) Math.round(-59 - 22 * Math.log10(d));
            wrapper.pushScanResult(new BleScanResult("C0:FF:EE:12:10:0" + (node + 1), rssi, 1, node + 1, 0, null, time));
        }
    }

    @Test
    public void estimatesThePositionTheNodesAreHeardFrom() {
        hear(14, 4, 1000, 0, 1, 2, 3);
        assertNull("no scan is used before the config", last);

        wrapper.setNodeConfig(config);
        hear(14, 4, 1000, 0, 1, 2, 3);
        assertEquals(14, last.getPosition()[0], 0.5);
        assertEquals(4, last.getPosition()[1], 0.5);
        // All four nodes heard gives 1.0, and three nodes below give 0.75, matching the share of
        // the four nodes heard.
        assertEquals(1.0, last.getConfidence(), 1e-9);

        // Six seconds later the earlier scans have expired; three nodes heard from (8, 6).
        hear(8, 6, 7000, 0, 2, 3);
        assertEquals(8, last.getPosition()[0], 0.5);
        assertEquals(6, last.getPosition()[1], 0.5);
        assertEquals(0.75, last.getConfidence(), 1e-9);
        // Both velocity entries match the move over six seconds: (8 - 14) / 6 = -1 in x and (6 -
        // 4) / 6 = 1/3 in y.
        assertEquals(-1.0, last.getVelocity()[2], 0.15);
        assertEquals(1.0 / 3, last.getVelocity()[5], 0.15);

        // reset forgets the scans: with one node heard since, there is no estimate.
        wrapper.reset();
        last = null;
        hear(8, 6, 7100, 1);
        assertNull(last);
    }

    @Test
    public void shelvesKeepThePositionOutOfTheirArea() {
        wrapper.setNodeConfig(config);
        wrapper.setShelves(Arrays.asList(new Shelf("Milk", 5, 3, 2, 1), new Shelf("Bread", 15, 7, 2, 1)));
        hear(5.2, 3.1, 1000, 0, 1, 2, 3);
        double x = last.getPosition()[0];
        double y = last.getPosition()[1];
        // The bounds 1 and 0.5 around (5, 3) are half the 2 and 1 given to the Milk shelf, so the
        // estimate must land outside that box yet within 1 of where the nodes were heard.
        assertFalse(Math.abs(x - 5) < 1 && Math.abs(y - 3) < 0.5);
        assertTrue(Math.abs(x - 5.2) < 1 && Math.abs(y - 3.1) < 1);
    }

    @Test
    public void aConfigNeedsThreeNodesWeakerAtTenMetres() throws Exception {
        assertTrue(config.isValid());
        // Node a is louder at 10 m (-60) than at 1 m (-80), which leaves two usable nodes, fewer
        // than the three required.
        assertFalse(SirlNodeConfig.fromJson("{\"nodes\":[{\"mac\":\"a\",\"x\":0,\"y\":0,\"r\":-80,\"w\":-60},"
                + "{\"mac\":\"b\",\"x\":1,\"y\":0,\"r\":-59,\"w\":-81},{\"mac\":\"c\",\"x\":0,\"y\":1,\"r\":-59,\"w\":-81}]}").isValid());
    }
}
