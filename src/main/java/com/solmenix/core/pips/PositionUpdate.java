/*
 * Holds one estimate as built by SirlPipsWrapper. The arrays are kept and returned by reference,
 * so a caller that changes them changes what every holder of this update sees.
 */
package com.solmenix.core.pips;

/**
 * One position estimate.
 * <ul>
 *     <li>position: x, y, z in metres;</li>
 *     <li>velocity: per axis, x then y, the displacement since the previous estimate (m), the
 *     time between the two (s) and the speed (m/s): {dx, dt, vx, dy, dt, vy};</li>
 *     <li>confidence: 0 to 1, the share of the store's nodes heard.</li>
 * </ul>
 */
public class PositionUpdate {
    private final double[] position;
    /**
     * Six entries, all zero when there is no earlier estimate to compare with.
     */
    private final double[] velocity;
    private final double confidence;

    public PositionUpdate(double[] position, double[] velocity, double confidence) {
        this.position = position;
        this.velocity = velocity;
        this.confidence = confidence;
    }

    public double[] getPosition() {
        return position;
    }

    public double[] getVelocity() {
        return velocity;
    }

    public double getConfidence() {
        return confidence;
    }
}
