/*
 * Wraps the message that explains a failed route, as passed to RouteStatusListener.onRouteFail.
 */
package com.solmenix.mapping.routeutils;

/**
 * Why a route could not be shown.
 */
public class RouteError {
    private final String mMessage;

    public RouteError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
