/*
 * Takes each execution log line while a trip is recorded; TripRecorder's FileSink implements it.
 */
package com.solmenix.core.recording;

/**
 * Where the execution log's lines go while a trip is recorded.
 */
public interface RecordSink {
    void write(String line);
}
