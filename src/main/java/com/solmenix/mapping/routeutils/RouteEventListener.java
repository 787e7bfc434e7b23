package com.solmenix.mapping.routeutils;

/**
 * Given alongside a {@link RouteStatusListener} when a route is shown. Map fragments keep it with
 * the route; no events are sent to it yet.
 */
public interface RouteEventListener {
}
