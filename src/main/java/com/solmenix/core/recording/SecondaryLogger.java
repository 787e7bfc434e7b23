/*
 * Takes log lines, a session token and a state string, each through its own call.
 */
package com.solmenix.core.recording;

/**
 * Takes the execution log's lines while no trip is recorded, with the user's session token and
 * the recorder's state.
 */
public interface SecondaryLogger {
    void log(String line);

    void setSessionToken(String token);

    void updateState(String state);
}
