/*
 * Turns each accepted scan into at most one PositionUpdate. pushScanResult filters and records the
 * scan under the instance lock, then estimate builds the result: it averages each node's RSSI over
 * the window, converts the averages to distances in the plane, starts at the weighted centroid,
 * refines with fit and moves the point out of shelves. It then derives speed and confidence.
 * setNodeConfig has to come first, because without it every scan is dropped. The sample window and
 * the last and base positions are shared between calls and guarded by the instance lock, while the
 * listener is called after the lock is released.
 */
package com.solmenix.core.pips;

import com.solmenix.core.models.SirlNodeConfig;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.sensors.BleScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own positioning from the RSSI of the store's PIPS nodes.
 *
 * <ol>
 *     <li>Scans of nodes in the node config are kept for {@link #WINDOW_MILLIS}; each node's RSSI
 *     is the mean of its kept scans. Scans of other senders, and all scans before a node config
 *     is set, are dropped.</li>
 *     <li>Distance from a log-distance path-loss model through the node's two reference values:
 *     rssi(d) = r - 10 n log10(d) with r heard at 1 m and w at 10 m, so n = (r - w) / 10 and
 *     d = 10 ^ ((r - rssi) / (r - w)). The height difference between the node and a phone held
 *     at {@link #PHONE_HEIGHT} is taken out, leaving the distance in the plane.</li>
 *     <li>Weighted fit: the point minimising sum w_i (|p - node_i| - d_i)^2 with w_i = 1 / d_i^2
 *     (near nodes are trusted more), by Gauss-Newton from the weighted centroid of the nodes.
 *     A position in the plane needs three distances, so there is no estimate until at least
 *     {@link #MIN_NODES} nodes are heard.</li>
 *     <li>A position inside a shelf is moved to the nearest edge of that shelf.</li>
 *     <li>Speed per axis from the previous estimate; confidence is the share of the config's
 *     nodes heard.</li>
 * </ol>
 */
public class SirlPipsWrapper implements PipsWrapper {
    /**
     * Window length in milliseconds: a scan at 12,000 removes scans stamped before 7,000.
     */
    public static final long WINDOW_MILLIS = 5000L;
    /**
     * Used both to remove the height difference from distances and as the reported z.
     */
    public static final double PHONE_HEIGHT = 1.2;
    public static final int MIN_NODES = 3;
    /**
     * Lower bound used only for the weights, so a node heard at 0 m weighs 1 / 0.25 = 4 instead of
     * infinity; the distance itself keeps its value.
     */
    private static final double MIN_DISTANCE = 0.5;
    private static final int MAX_ITERATIONS = 30;

    /**
     * The listener is not guarded by the lock; it is read in pushScanResult after the lock is
     * released.
     */
    private PositionUpdateListener listener;
    private SirlNodeConfig nodeConfig;
    private List<Shelf> shelves = new ArrayList<>();
    private final LinkedList<Sample> samples = new LinkedList<>();
    /**
     * Estimate of the most recent scan time, together with that time.
     */
    private double[] lastPosition;
    private long lastTimeMillis;
    /**
     * The position that speeds are measured against. It lags behind lastPosition so that several
     * scans with one timestamp all compare with the same earlier estimate.
     */
    private double[] basePosition;
    private long baseTimeMillis;

    public void setListener(PositionUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the store's nodes; scans kept for an earlier config are forgotten.
     */
    public synchronized void setNodeConfig(SirlNodeConfig config) {
        nodeConfig = config;
        samples.clear();
        lastPosition = null;
        basePosition = null;
    }

    public synchronized void setShelves(List<Shelf> shelves) {
        // The list is copied so that later changes to the caller's list do not reach estimates
        // running under the lock.
        this.shelves = shelves == null ? new ArrayList<>() : new ArrayList<>(shelves);
    }

    @Override
    public synchronized void reset() {
        // Keeps the node config and shelves; only the window and the speed history are dropped.
        samples.clear();
        lastPosition = null;
        basePosition = null;
    }

    @Override
    public void pushScanResult(BleScanResult result) {
        PositionUpdate update;
        synchronized (this) {
            if (nodeConfig == null || result == null) {
                return;
            }
            PipsAiNodeInfo node = nodeConfig.getNode(result.getMacAddress());
            // A scan whose address has no node in the config is dropped without an update.
            if (node == null) {
                return;
            }
            // The window is measured from this scan's own timestamp, not from the device clock.
            long now = result.getTimestampMillis();
            samples.add(new Sample(node, result.getRssi(), now));
            Iterator<Sample> it = samples.iterator();
            while (it.hasNext()) {
                // Only scans strictly older than the window start are removed: at now = 12,000, a
                // scan at exactly 7,000 stays.
                if (it.next().timeMillis < now - WINDOW_MILLIS) {
                    it.remove();
                }
            }
            // Runs for every kept scan, so each scan from a known node can produce an update.
            update = estimate(now);
        }
        // The update is delivered outside the lock, so a slow listener does not hold up scans
        // pushed from other threads.
        if (update != null && listener != null) {
            listener.onUpdate(update);
        }
    }

    private PositionUpdate estimate(long now) {
        // Each value holds {sum of RSSI, sample count}. The LinkedHashMap keeps nodes in
        // first-heard order, and the arrays below follow that order.
        Map<PipsAiNodeInfo, double[]> rssiSums = new LinkedHashMap<>();
        for (Sample sample : samples) {
            double[] sum = rssiSums.computeIfAbsent(sample.node, k -> new double[2]);
            sum[0] += sample.rssi;
            sum[1]++;
        }
        int count = rssiSums.size();
        // This counts distinct nodes, not scans: ten scans from two nodes still give no estimate.
        if (count < MIN_NODES) {
            return null;
        }
        double[][] nodes = new double[count][];
        double[] distances = new double[count];
        double[] weights = new double[count];
        int i = 0;
        for (Map.Entry<PipsAiNodeInfo, double[]> entry : rssiSums.entrySet()) {
            PipsAiNodeInfo node = entry.getKey();
            double rssi = entry.getValue()[0] / entry.getValue()[1];
            // With r = -60, w = -80 and a mean RSSI of -70, the distance is 10^(10 / 20) = 10^0.5
            // ≈ 3.16 m; a mean equal to r gives exactly 1 m.
            double distance = Math.pow(10, (node.r - rssi) / (node.r - node.w));
            double dz = node.nodeZ - PHONE_HEIGHT;
            nodes[i] = new double[]{node.nodeX, node.nodeY};
            // When the height difference exceeds the range, the result is clamped to 0 instead of
            // NaN. A range of 3.16 m to a node at 3.2 m (dz 2.0) gives sqrt(10 - 4) ≈ 2.45 m.
            distances[i] = Math.sqrt(Math.max(distance * distance - dz * dz, 0));
            double d = Math.max(distances[i], MIN_DISTANCE);
            weights[i] = 1 / (d * d);
            i++;
        }

        // The centroid starting point leans toward the nodes with the largest weights, which are
        // those with the shortest distances.
        double[] p = weightedCentroid(nodes, weights);
        fit(p, nodes, distances, weights);
        // This runs after the fit, so the reported point can sit on a shelf edge even when the
        // fit's optimum lies inside the shelf.
        keepOutOfShelves(p);

        // Speeds are taken against the last estimate of an earlier scan time, so scans heard at
        // the same moment do not read as standing still.
        if (lastPosition != null && now > lastTimeMillis) {
            basePosition = lastPosition;
            baseTimeMillis = lastTimeMillis;
        }
        // All zero for the first estimate after setNodeConfig or reset, when no base exists yet.
        double[] velocity = new double[6];
        if (basePosition != null) {
            // dt is in seconds: a move of 1.5 m in x over 3000 ms gives velocity[0..2] = {1.5,
            // 3.0, 0.5}.
            double dt = (now - baseTimeMillis) / 1000.0;
            velocity[0] = p[0] - basePosition[0];
            velocity[1] = dt;
            velocity[2] = velocity[0] / dt;
            velocity[3] = p[1] - basePosition[1];
            velocity[4] = dt;
            velocity[5] = velocity[3] / dt;
        }
        lastPosition = p;
        lastTimeMillis = now;

        // Nodes heard in the window divided by all nodes in the config: 4 of 8 gives 0.5.
        double confidence = (double) count / nodeConfig.getNodes().size();
        // Only x and y are estimated; z is always PHONE_HEIGHT.
        return new PositionUpdate(new double[]{p[0], p[1], PHONE_HEIGHT}, velocity, confidence);
    }

    /**
     * Nodes at (0,0) with weight 4 and (10,0) with weight 1 give (10 / 5, 0) = (2, 0).
     */
    private static double[] weightedCentroid(double[][] nodes, double[] weights) {
        double x = 0, y = 0, total = 0;
        for (int i = 0; i < nodes.length; i++) {
            x += weights[i] * nodes[i][0];
            y += weights[i] * nodes[i][1];
            total += weights[i];
        }
        return new double[]{x / total, y / total};
    }

    /**
     * Gauss-Newton on the weighted squared range errors, starting from p, which is updated in
     * place. Stops when a step no longer lowers the cost or becomes tiny.
     */
    private static void fit(double[] p, double[][] nodes, double[] distances, double[] weights) {
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // These accumulate JᵀWJ (a11, a12, a22) and -JᵀW·residual (b1, b2). The tiny diagonal
            // terms keep the determinant from being exactly zero when all unit vectors are
            // parallel, and the check below still stops on a near-singular system.
            double a11 = 1e-9, a12 = 0, a22 = 1e-9, b1 = 0, b2 = 0;
            for (int i = 0; i < nodes.length; i++) {
                double dx = p[0] - nodes[i][0];
                double dy = p[1] - nodes[i][1];
                // The range has a floor of 1e-6 so that a point lying exactly on a node does not
                // divide by zero.
                double range = Math.max(Math.hypot(dx, dy), 1e-6);
                // jx and jy form the unit vector from the node to p, which is the derivative of
                // the range with respect to p.
                double jx = dx / range;
                double jy = dy / range;
                double residual = range - distances[i];
                a11 += weights[i] * jx * jx;
                a12 += weights[i] * jx * jy;
                a22 += weights[i] * jy * jy;
                b1 -= weights[i] * jx * residual;
                b2 -= weights[i] * jy * residual;
            }
            double det = a11 * a22 - a12 * a12;
            if (Math.abs(det) < 1e-12) {
                return;
            }
            // Solves the 2x2 system [a11 a12; a12 a22]·step = [b1; b2] by Cramer's rule.
            double stepX = (a22 * b1 - a12 * b2) / det;
            double stepY = (a11 * b2 - a12 * b1) / det;
            // The step is halved until it lowers the cost; near a node heard at almost no
            // distance a full step can overshoot back and forth.
            double cost = cost(p[0], p[1], nodes, distances, weights);
            boolean improved = false;
            // At most 20 halvings, which shrinks the step to about one millionth (2^-20) of the
            // full step.
            for (int halving = 0; halving < 20 && !improved; halving++) {
                if (cost(p[0] + stepX, p[1] + stepY, nodes, distances, weights) < cost) {
                    p[0] += stepX;
                    p[1] += stepY;
                    improved = true;
                } else {
                    stepX /= 2;
                    stepY /= 2;
                }
            }
            // Stops when no shortened step lowered the cost, or when the accepted step moved less
            // than 0.1 mm.
            if (!improved || Math.hypot(stepX, stepY) < 1e-4) {
                return;
            }
        }
    }

    /**
     * The weighted sum of squared range errors, the quantity the steps in fit are tested against.
     */
    private static double cost(double x, double y, double[][] nodes, double[] distances, double[] weights) {
        double cost = 0;
        for (int i = 0; i < nodes.length; i++) {
            double residual = Math.hypot(x - nodes[i][0], y - nodes[i][1]) - distances[i];
            cost += weights[i] * residual * residual;
        }
        return cost;
    }

    /**
     * Shelves are checked in list order. A point pushed out of one shelf can land in a later shelf
     * and be moved again, but it is never rechecked against an earlier one.
     */
    private void keepOutOfShelves(double[] p) {
        for (Shelf shelf : shelves) {
            double halfWidth = shelf.getWidth() / 2;
            double halfHeight = shelf.getHeight() / 2;
            double dx = p[0] - shelf.getX();
            double dy = p[1] - shelf.getY();
            // The strict test treats a point lying exactly on an edge as outside, so such a point
            // is left where it is.
            if (Math.abs(dx) >= halfWidth || Math.abs(dy) >= halfHeight) {
                continue;
            }
            // Out through the nearest edge.
            if (halfWidth - Math.abs(dx) < halfHeight - Math.abs(dy)) {
                // A point with dx of exactly 0 goes to the positive edge.
                p[0] = shelf.getX() + (dx < 0 ? -halfWidth : halfWidth);
            } else {
                p[1] = shelf.getY() + (dy < 0 ? -halfHeight : halfHeight);
            }
        }
    }

    /**
     * One kept scan. Its node reference is the key that estimate uses to group samples per node.
     */
    private static class Sample {
        final PipsAiNodeInfo node;
        final int rssi;
        final long timeMillis;

        Sample(PipsAiNodeInfo node, int rssi, long timeMillis) {
            this.node = node;
            this.rssi = rssi;
            this.timeMillis = timeMillis;
        }
    }
}
