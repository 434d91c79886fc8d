/*
 * Boots only MetricsConfiguration and checks, through the Dropwizard MetricRegistry, under which
 * keys ApplicationMetricService records timers, meters and gauges. TRACE logging for the package
 * is switched on, and the odd-argument check depends on it.
 */
package com.valnorex.sky.metrics.reporting;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(properties = "logging.level.com.valnorex.sky.metrics=TRACE")
public class MetricsConfigurationTest {
	
	@Configuration
	@EnableAutoConfiguration
	@Import(MetricsConfiguration.class)
	static class Application {
	}
	
	@Autowired
	ApplicationMetricService metrics;
	
	@Autowired
	MetricRegistry registry;
	
	@Test
	public void recordsTimerMeterAndGauge() {
		ApplicationMetricService.TimerMeasurement measurement = metrics.recordTime("load", "appName", "app1");
		measurement.close();
		// A second close leaves the count at 1, so repeated closes record nothing more.
		measurement.close();
		metrics.recordEvent("login", "user", "u1");
		metrics.recordValue("queue.size", 7, "queue", "q1");
		// The keys carry the prefixes timer., meter. and gauge., and CloudWatch descriptions have
		// to be registered under those same prefixed keys.
		assertEquals(1, registry.timer("timer.load").getCount());
		assertEquals(1, registry.meter("meter.login").getCount());
		assertEquals(7.0, ((Number) registry.getGauges().get("gauge.queue.size").getValue()).doubleValue(), 0);
	}
	
	@Test(expected = IllegalArgumentException.class)
	public void oddAdditionalInfoFailsAtTrace() {
		// A key given without a value is an odd count of extra items, and it throws under TRACE.
		metrics.recordEvent("login", "user");
	}
	
}
