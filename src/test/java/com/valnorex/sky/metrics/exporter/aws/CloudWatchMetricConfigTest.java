/*
 * Boots the full metric and CloudWatch configuration. An initializer registers the EC2 and
 * CloudWatch stubs as singletons, and one loopback metadata server serves every test in the class.
 * The export test records one registered value and one unregistered value, waits for the first
 * CloudWatch request, then checks its namespace, names, units and instance dimensions. The second
 * test checks that a missing environment tag stops startup.
 */
package com.valnorex.sky.metrics.exporter.aws;

import static org.hamcrest.Matchers.instanceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.metrics.reporting.MetricsConfiguration;
import com.valnorex.sky.metrics.stubs.LocalCloudWatch;
import com.valnorex.sky.metrics.stubs.LocalEC2;
import com.valnorex.sky.metrics.stubs.LocalInstanceMetadata;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

public class CloudWatchMetricConfigTest {
	
	private static final String INSTANCE_ID = "i-0abc";
	
	private static LocalInstanceMetadata metadata;
	
	@Configuration
	@EnableAutoConfiguration
	@Import({ MetricsConfiguration.class, CloudWatchMetricConfig.class })
	static class Application {
	}
	
	@BeforeClass
	public static void startMetadata() throws Exception {
		// Started once before any context, so the endpoint property already points at it when the
		// instance id is looked up. That id then becomes the InstanceId dimension.
		metadata = new LocalInstanceMetadata(INSTANCE_ID);
	}
	
	@AfterClass
	public static void stopMetadata() {
		metadata.close();
	}
	
	/**
	 * The singletons are registered under the names ec2 and cloudWatch before the context
	 * refreshes, so the configuration uses the stubs. The 200 ms export delay keeps the wait
	 * short.
	 */
	private static ConfigurableApplicationContext start(LocalEC2 ec2, LocalCloudWatch cloudWatch) {
		return new SpringApplicationBuilder(Application.class)
			.initializers(context -> {
				context.getBeanFactory().registerSingleton("ec2", ec2);
				context.getBeanFactory().registerSingleton("cloudWatch", cloudWatch);
			})
			.properties("metrics.namespace=Test/Metrics", "spring.metrics.export.delay-millis=200")
			.run();
	}
	
	@Test
	public void exportsRegisteredMetricsWithInstanceDimensions() throws Exception {
		LocalCloudWatch cloudWatch = new LocalCloudWatch();
		try (ConfigurableApplicationContext context = start(new LocalEC2().tag(INSTANCE_ID, "instance", "elasticbeanstalk:environment-name", "prod"), cloudWatch)) {
			context.getBean(CloudWatchMetricDescriptionRegister.class).setGauge("queue.size", StandardUnit.Count);
			ApplicationMetricService metrics = context.getBean(ApplicationMetricService.class);
			metrics.recordValue("queue.size", 7);
			metrics.recordValue("unregistered", 1);
			// Polls at most 150 times at 100 ms each, which is 15 seconds, and stops as soon as a
			// request arrives. If none arrives in time, get(0) below fails the test.
			for (int i = 0; i < 150 && cloudWatch.requests.isEmpty(); i++) Thread.sleep(100);
		}
		PutMetricDataRequest request = cloudWatch.requests.get(0);
		assertEquals("Test/Metrics", request.getNamespace());
		// Several exports can land in one request, so duplicate names are merged and the last
		// datum is kept.
		Map<String, MetricDatum> data = request.getMetricData().stream().collect(Collectors.toMap(MetricDatum::getMetricName, datum -> datum, (first, last) -> last));
		// The two names are queue.size and memory.heapused. memory.heapused is exported with a
		// unit this test never set. unregistered has no description, so the writer drops it.
		assertEquals(2, data.size());
		assertEquals(7.0, data.get("queue.size").getValue(), 0);
		assertEquals("Count", data.get("queue.size").getUnit());
		assertEquals("Kilobytes", data.get("memory.heapused").getUnit());
		// The dimensions are appended as InstanceId then EnvironmentName, and list equality
		// depends on that order.
		assertEquals(Arrays.asList(new Dimension().withName("InstanceId").withValue(INSTANCE_ID), new Dimension().withName("EnvironmentName").withValue("prod")),
			data.get("memory.heapused").getDimensions());
	}
	
	@Test
	public void instanceWithoutEnvironmentTagFailsToStart() {
		try {
			// The instance has only a Name tag and no environment tag, so startup fails with an
			// IllegalStateException as the root cause. close() runs only if the context starts
			// anyway.
			start(new LocalEC2().tag(INSTANCE_ID, "instance", "Name", "web"), new LocalCloudWatch()).close();
			fail("context started");
		} catch (BeanCreationException e) {
			assertThat(e.getMostSpecificCause(), instanceOf(IllegalStateException.class));
		}
	}
	
}
