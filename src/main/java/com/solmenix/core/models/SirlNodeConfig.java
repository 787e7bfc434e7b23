/*
 * Parses a store's node JSON into PipsAiNodeInfo rows keyed by upper-cased MAC. It keeps each
 * node's r and w in separate maps so isValid can check them without reading the rows back. Lookups
 * upper-case the address too, so letter case in the JSON or in scanned addresses does not matter.
 * LinkedHashMap keeps the nodes in JSON order for getNodes.
 */
package com.solmenix.core.models;

import com.solmenix.core.pips.PipsAiNodeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The PIPS nodes of one store, keyed by the node's MAC address. Each node's row is a
 * {@link PipsAiNodeInfo}: its position in metres, its mounting angles, and its reference RSSI
 * values r (heard at 1 m) and w (heard at 10 m).
 */
public class SirlNodeConfig {
    private final Map<String, PipsAiNodeInfo> nodes = new LinkedHashMap<>();
    private final Map<String, Double> referenceAt1m = new LinkedHashMap<>();
    private final Map<String, Double> referenceAt10m = new LinkedHashMap<>();

    /**
     * Reads a node config as the back end serves it:
     * {"custId", "appId", "locId", "bldId", "roomId", "nodes": [{"mac", "nodeId", "x", "y", "z",
     * "xAngle", "yAngle", "zAngle", "rotationOrder", "horizontalAngle": [a, b],
     * "verticalAngle": [a, b], "rss0", "rss1", "rssiFinal", "r", "w"}]}.
     */
    public static SirlNodeConfig fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        SirlNodeConfig config = new SirlNodeConfig();
        // A missing or non-array nodes key gives an empty config, which isValid then rejects.
        JSONArray rows = root.optJSONArray("nodes");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray horizontal = row.optJSONArray("horizontalAngle");
            JSONArray vertical = row.optJSONArray("verticalAngle");
            PipsAiNodeInfo node = new PipsAiNodeInfo();
            // The store-level ids come from the root and are repeated into every node. x, y, r and
            // w are required and throw JSONException if they are absent or not numeric. The other
            // numbers default to 0, and each angle pair takes array elements 0 and 1, using 0 when
            // the array or an element is missing.
            node.setValues(root.optInt("custId"), root.optInt("appId"), root.optInt("locId"),
                    root.optInt("bldId"), root.optInt("roomId"), row.optInt("nodeId"),
                    row.getDouble("x"), row.getDouble("y"), row.optDouble("z", 0),
                    row.optDouble("xAngle", 0), row.optDouble("yAngle", 0), row.optDouble("zAngle", 0),
                    row.optInt("rotationOrder"),
                    horizontal == null ? 0 : horizontal.optDouble(0, 0), horizontal == null ? 0 : horizontal.optDouble(1, 0),
                    vertical == null ? 0 : vertical.optDouble(0, 0), vertical == null ? 0 : vertical.optDouble(1, 0),
                    row.optDouble("rss0", 0), row.optDouble("rss1", 0), row.optDouble("rssiFinal", 0),
                    row.getDouble("r"), row.getDouble("w"));
            // A missing mac throws. A repeated mac replaces the earlier node in all three maps but
            // keeps its first position in iteration order.
            String mac = row.getString("mac").toUpperCase(Locale.US);
            config.nodes.put(mac, node);
            config.referenceAt1m.put(mac, row.getDouble("r"));
            config.referenceAt10m.put(mac, row.getDouble("w"));
        }
        return config;
    }

    /**
     * A config is usable when it has at least three nodes (a position in the plane needs three
     * distances) and every node is heard weaker at 10 m than at 1 m.
     */
    public boolean isValid() {
        // The three maps always share the same keys, so get never returns null below. Example:
        // nodes with r -59 and w -75 pass, but one node with w -50 fails because it is not weaker
        // than its r.
        if (nodes.size() < 3) {
            return false;
        }
        for (String mac : nodes.keySet()) {
            if (referenceAt10m.get(mac) >= referenceAt1m.get(mac)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The node with this MAC address, or null when the address is not a node of this store.
     */
    public PipsAiNodeInfo getNode(String macAddress) {
        // A null address gives null rather than throwing.
        return macAddress == null ? null : nodes.get(macAddress.toUpperCase(Locale.US));
    }

    public Collection<PipsAiNodeInfo> getNodes() {
        // Returns a live view of the map's values in JSON order, not a copy.
        return nodes.values();
    }
}
