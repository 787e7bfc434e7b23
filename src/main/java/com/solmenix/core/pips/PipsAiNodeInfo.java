/*
 * Holds one node record (ids, position, three rotation angles with their rotation order, two pairs
 * of horizontal and vertical angles, and signal values) and renders it as a single comma-separated
 * line. setValues must run before toString, because it is the only place the two angle arrays are
 * created; calling toString first throws NullPointerException.
 */
package com.solmenix.core.pips;

import java.util.Locale;

public class PipsAiNodeInfo {
    /**
     * FLOAT_ENTRY ends with a comma so each formatted value carries its own separator, while
     * FLOAT_ENTRY_LAST omits it so the line has no trailing comma.
     */
    public static final String FLOAT_ENTRY = "%.4f,";
    public static final String FLOAT_ENTRY_LAST = "%.4f";
    int custId;
    int appId;
    int locId;
    int bldId;
    int roomId;
    int nodeId;
    double nodeX;
    double nodeY;
    double nodeZ;
    double xAngle;
    double yAngle;
    double zAngle;
    int rotationOrder;
    double[] horizontalAngle;
    double[] verticalAngle;
    double rss0;
    double rss1;
    double rssiFinal;
    double r;
    double w;

    public void setValues(int custId, int appId, int locId, int bldId, int roomId, int nodeId, double nodeX, double nodeY, double nodeZ, double xAngle, double yAngle, double zAngle, int rotationOrder, double horizontalAngle0, double horizontalAngle1, double verticalAngle0, double verticalAngle1, double
            rss0, double rss1, double rssiFinal, double r, double w) {
        this.custId = custId;
        this.appId = appId;
        this.locId = locId;
        this.bldId = bldId;
        this.roomId = roomId;
        this.nodeId = nodeId;
        this.nodeX = nodeX;
        this.nodeY = nodeY;
        this.nodeZ = nodeZ;
        this.xAngle = xAngle;
        this.yAngle = yAngle;
        this.zAngle = zAngle;
        this.rotationOrder = rotationOrder;
        // The two horizontal and two vertical angles are packed into new two-element arrays, which
        // toString reads at index 0 and 1.
        this.horizontalAngle = new double[] {horizontalAngle0, horizontalAngle1};
        this.verticalAngle = new double[] {verticalAngle0, verticalAngle1};
        this.rss0 = rss0;
        this.rss1 = rss1;
        this.rssiFinal = rssiFinal;
        this.r = r;
        this.w = w;
    }

    @Override
    public String toString() {
        // Emits 22 values in field order. Locale.US keeps a dot as the decimal mark whatever the
        // default locale, so a decimal comma can never split one value into two columns.
        StringBuilder builder = new StringBuilder();

        builder.append(custId).append(",");
        builder.append(appId).append(",");
        builder.append(locId).append(",");
        builder.append(bldId).append(",");
        builder.append(roomId).append(",");
        builder.append(nodeId).append(",");
        // Formatted entries are rounded to four decimals, e.g. nodeX 1.5 becomes "1.5000," and
        // 2.123456 becomes "2.1235,".
        builder.append(String.format(Locale.US, FLOAT_ENTRY, nodeX));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, nodeY));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, nodeZ));
        // The rotation angles and rss0/rss1 use Java's default double text instead, so 90.0 prints
        // as "90.0" and the number of digits varies from value to value.
        builder.append(xAngle).append(",");
        builder.append(yAngle).append(",");
        builder.append(zAngle).append(",");
        builder.append(rotationOrder).append(",");
        builder.append(String.format(Locale.US, FLOAT_ENTRY, horizontalAngle[0]));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, horizontalAngle[1]));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, verticalAngle[0]));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, verticalAngle[1]));
        builder.append(rss0).append(",");
        builder.append(rss1).append(",");
        builder.append(String.format(Locale.US, FLOAT_ENTRY, rssiFinal));
        builder.append(String.format(Locale.US, FLOAT_ENTRY, r));
        builder.append(String.format(Locale.US, FLOAT_ENTRY_LAST, w));


        return builder.toString();
    }
}
