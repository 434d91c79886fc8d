package com.valnorex.sky.metrics.reporting;

import java.io.Closeable;

/**
 * Callers record timings, counts and gauge values through this interface; additionalInfo is read
 * as alternating key and value entries, so it must have an even length.
 */
public interface ApplicationMetricService {

    /**
     * close() is narrowed to throw no checked exception, so a measurement can sit in
     * try-with-resources without a catch block.
     */
    interface TimerMeasurement extends Closeable {

        @Override
        void close();
    }

    /**
     * Start a stop watch and return a TimerMeasurement object. The watch will
     * stop (and the measurement will be recorded) when TimerMeasurement#close
     * is called.
     * 
     * @param metricName
     * @param additionalInfo
     *            Key value pairs, e.g. "appName"=app1, "processName=p1"
     * @return An object which when closed will stop the watch and record the
     *         measurement.
     */
    TimerMeasurement recordTime(String metricName, Object... additionalInfo);

    /**
     * Increment a counter.
     *
     * @param metricName
     * @param additionalInfo
     *            Key value pairs, e.g. "appName"=app1, "processName=p1"
     */
    void recordEvent(String metricName, Object... additionalInfo);

    /**
     * Record a value for a gauge
     * 
     * @param metricName
     * @param value
     * @param additionalInfo
     *            Key value pairs, e.g. "appName"=app1, "processName=p1"
     */
    void recordValue(String metricName, double value, Object... additionalInfo);

}
