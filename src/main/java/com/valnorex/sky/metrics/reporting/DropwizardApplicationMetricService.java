/*
 * Records timings and values on the Spring Boot actuator gauge service, and events on its counter
 * service. Timer names get a "timer." prefix and event names a "meter." prefix, while recordValue
 * submits under the name as given. Each method first checks whether the "com.valnorex.sky.metrics"
 * logger has TRACE enabled, and only then calls additionalInfoString to format the key/value pairs
 * for a trace line.
 */
package com.valnorex.sky.metrics.reporting;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.metrics.CounterService;
import org.springframework.boot.actuate.metrics.GaugeService;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * This implementation submits to the counter and gauge services and writes to
 * the slf4j logger only when the logger is set to TRACE.
 */
@Component
public class DropwizardApplicationMetricService implements ApplicationMetricService
{

    final private Logger metricsLogger =  LoggerFactory.getLogger( "com.valnorex.sky.metrics" );

    @Autowired
    CounterService counterService;

    @Autowired
    GaugeService  gaugeService;


    @Override
    public TimerMeasurement recordTime( String name, Object... additionalInfo )
    {
        return new TimerMeasurement()
        {
            // Cleared after the first recording, so later close calls submit nothing.
            private boolean          active = true;
            // Captured when recordTime builds the measurement, so the duration runs from that call
            // to the first close.
            private long               start  = System.currentTimeMillis();

            @Override
            public void close()
            {
                if (active )
                {
                    long duration = System.currentTimeMillis() - start;

                    if (metricsLogger.isTraceEnabled())
                    {
                        metricsLogger.trace("Timer {}={} ms{}", name,  duration, additionalInfoString(additionalInfo));
                    }

                    // Submitted in milliseconds, e.g. name "load" closed 250 ms after start
                    // submits timer.load=250.
                    gaugeService.submit( "timer." + name, duration);
                    active = false;
                }
            }
        };
    }

    @Override
    public void recordEvent(String name,  Object... additionalInfo)
    {
        if (metricsLogger.isTraceEnabled())
        {
            metricsLogger.trace("Event occured name={}{}", name, additionalInfoString(additionalInfo));
        }

        // Each call adds one to the counter; additionalInfo appears only in the trace line.
        counterService.increment("meter." + name);
    }

    @Override
    public void recordValue(String metricName,  double value, Object... additionalInfo)
    {
        if (metricsLogger.isTraceEnabled())
        {
            metricsLogger.trace("Value {}={}{}", metricName, value, additionalInfoString(additionalInfo));
        }

        // TODO We could make gauges by adding additional info to the name if we wanted.
        gaugeService.submit(metricName, value);
    }




    /**
     * Helpers
     */
    String additionalInfoString(Object[] additionalInfo)
    {
        // An odd count throws IllegalArgumentException, but this helper runs only inside
        // trace-enabled branches, so odd arguments fail only when TRACE is on.
        Assert.isTrue(additionalInfo.length % 2 == 0, "additionalInfo must have an even number of entries to be interpreted as key/value " +
                "pairs, but " + additionalInfo.length +" entries were supplied");
        if (additionalInfo.length == 0)
        {
            return "";
        }
        ArrayList<String> pairs = new ArrayList<>( additionalInfo.length/2 );
        // Reads entries two at a time, e.g. ("appName","app1","p",null) yields "
        // appName=app1,p=NULL".
        for (int i=0; i < additionalInfo.length -1; i+=2)
        {
            String key = additionalInfo[i].toString();
            Object objectValue = additionalInfo[i+1];

            String value = objectValue != null ? objectValue.toString() : "NULL";
            pairs.add(key + "=" + value);
        }
        // The leading space separates the pairs from the preceding trace message text.
        return " " + pairs.stream().collect(Collectors.joining(","));
    }


}
