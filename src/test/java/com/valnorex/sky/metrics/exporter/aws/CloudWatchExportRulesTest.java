/*
 * Tests each export rule on its own, without a Spring context: the buffering sender against the
 * recording LocalCloudWatch, the writer with a method reference as its sender, the gauge keys of
 * the description register, and the system reader. JUnit builds a new instance for every test, so
 * each test gets a fresh LocalCloudWatch.
 */
package com.valnorex.sky.metrics.exporter.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.valnorex.sky.metrics.stubs.LocalCloudWatch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.boot.actuate.metrics.writer.Delta;

public class CloudWatchExportRulesTest {
	
	private final LocalCloudWatch cloudWatch = new LocalCloudWatch();
	
	@Test
	public void senderSendsWhenBufferIsFullThenStartsEmpty() {
		// With a buffer size of 2 and a 60 s interval, "a" is held, "b" fills the buffer and sends
		// [a, b], and "c" starts a new buffer. The result is exactly one request holding two
		// points.
		CloudWatchMetricSender sender = new BufferingCloudWatchMetricSender("ns", "i-1", "prod", 2, 60000, cloudWatch);
		sender.send(new MetricDatum().withMetricName("a"));
		assertTrue(cloudWatch.requests.isEmpty());
		sender.send(new MetricDatum().withMetricName("b"));
		sender.send(new MetricDatum().withMetricName("c"));
		assertEquals(1, cloudWatch.requests.size());
		assertEquals(2, cloudWatch.requests.get(0).getMetricData().size());
	}
	
	@Test
	public void senderSendsAfterIntervalWithoutDimensionsOutsideEC2() throws InterruptedException {
		// A null instance id and a null environment add no dimensions. A buffer of 200 cannot fill
		// here, so only the 300 ms interval can trigger a send.
		CloudWatchMetricSender sender = new BufferingCloudWatchMetricSender("ns", null, null, 200, 300, cloudWatch);
		sender.send(new MetricDatum().withMetricName("a"));
		assertTrue(cloudWatch.requests.isEmpty());
		// 350 ms is longer than the 300 ms counted from construction, so the next send flushes
		// both points.
		Thread.sleep(350);
		sender.send(new MetricDatum().withMetricName("b"));
		List<MetricDatum> sent = cloudWatch.requests.get(0).getMetricData();
		assertEquals(2, sent.size());
		assertTrue(sent.get(0).getDimensions().isEmpty());
	}
	
	@Test
	public void writerPublishesCounterDeltaUnderItsDescription() {
		List<MetricDatum> sent = new ArrayList<>();
		CloudWatchMetricDescriptionRegister descriptions = new DefaultCloudWatchMetricDescriptions();
		descriptions.set("counter.logins", new CloudWatchMetricDescription("logins", StandardUnit.Count));
		// increment passes the delta of 3 straight to set, so the change is published under the
		// name logins, not a running total.
		new CloudWatchMetricWriter(sent::add, descriptions).increment(new Delta<>("counter.logins", 3L));
		assertEquals("logins", sent.get(0).getMetricName());
		assertEquals(3.0, sent.get(0).getValue(), 0);
	}
	
	@Test
	public void gaugeDescriptionsAreKeyedUnderGaugePrefix() {
		CloudWatchMetricDescriptionRegister descriptions = new DefaultCloudWatchMetricDescriptions();
		descriptions.setGauge("queue.size", StandardUnit.Count);
		// The gauge is found only under its full key gauge.queue.size. Its CloudWatch name stays
		// queue.size.
		assertNull(descriptions.get("queue.size"));
		assertEquals("queue.size", descriptions.get("gauge.queue.size").name);
	}
	
	@Test
	public void systemReaderFindsHeapAndTakesFreshSnapshotAfterFindAll() {
		SystemPublicMetricReader reader = new SystemPublicMetricReader();
		assertEquals("heap.used", reader.findOne("heap.used").getName());
		assertNotSame(reader.findAll(), reader.findAll());
	}
	
}
