// Example host application: records metrics through the library on the stand-ins in stubs/, then exits.
package com.valnorex.sky.metrics.example;

import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricConfig;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricDescription;
import com.valnorex.sky.metrics.exporter.aws.CloudWatchMetricDescriptionRegister;
import com.valnorex.sky.metrics.reporting.ApplicationMetricService;
import com.valnorex.sky.metrics.reporting.MetricsConfiguration;
import com.valnorex.sky.metrics.stubs.LocalCloudWatch;
import com.valnorex.sky.metrics.stubs.LocalEC2;
import com.valnorex.sky.metrics.stubs.LocalInstanceMetadata;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAutoConfiguration
@Import({ MetricsConfiguration.class, CloudWatchMetricConfig.class })
public class ExampleApplication {
	
	private static final String INSTANCE_ID = "i-0example";
	
	@Bean
	public LocalCloudWatch cloudWatch() {
		return new LocalCloudWatch();
	}
	
	@Bean
	public LocalEC2 ec2() {
		return new LocalEC2().tag(INSTANCE_ID, "instance", "elasticbeanstalk:environment-name", "example-env");
	}
	
	public static void main(String[] args) throws Exception {
		try (LocalInstanceMetadata metadata = new LocalInstanceMetadata(INSTANCE_ID);
				ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
					.properties("logging.level.com.valnorex.sky.metrics=TRACE", "metrics.namespace=Example/Metrics", "spring.metrics.export.delay-millis=1000")
					.run(args)) {
			CloudWatchMetricDescriptionRegister descriptions = context.getBean(CloudWatchMetricDescriptionRegister.class);
			// Registers the key gauge.queue.size, which is where recordValue stores gauges, and
			// publishes it to CloudWatch as queue.size.
			descriptions.setGauge("queue.size", StandardUnit.Count);
			// The timer is exported only through its snapshot mean, as load.mean. Any metric name
			// without a description is dropped by the writer.
			descriptions.set("timer.load.snapshot.mean", new CloudWatchMetricDescription("load.mean", StandardUnit.Milliseconds));
			descriptions.set("meter.orders.count", new CloudWatchMetricDescription("orders", StandardUnit.Count));
			
			ApplicationMetricService metrics = context.getBean(ApplicationMetricService.class);
			// Closing the measurement records the elapsed time, about 50 ms here, into timer.load.
			try (ApplicationMetricService.TimerMeasurement timer = metrics.recordTime("load", "appName", "example")) {
				Thread.sleep(50);
			}
			for (int order = 1; order <= 3; order++) {
				// The arguments after the name are key/value pairs. An odd count throws
				// IllegalArgumentException while TRACE logging is on, and TRACE is on here.
				metrics.recordEvent("orders", "orderId", order);
				metrics.recordValue("queue.size", order, "queue", "orders");
			}
			
			// The buffered sender sends once its 10 second interval has passed.
			LocalCloudWatch cloudWatch = context.getBean(LocalCloudWatch.class);
			while (cloudWatch.requests.isEmpty()) Thread.sleep(500);
			// Only the first request is counted. Points exported after that flush go out in later
			// requests.
			System.out.println("CloudWatch received " + cloudWatch.requests.get(0).getMetricData().size() + " data points");
		}
	}
	
}
