/*
 * Wires CloudWatch metric export into Spring: a description register, a buffering sender, a writer
 * built from both, and a reader that merges registry metrics with system metrics. Creating the
 * sender also reads the instance id from EC2 metadata and looks up the instance's Elastic
 * Beanstalk environment-name tag, so both can go out with published data. The writer and reader
 * beans are marked for Spring Boot's metric export, which reads from the reader and passes values
 * to the writer.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchAsync;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;
import com.amazonaws.util.EC2MetadataUtils;
import com.codahale.metrics.MetricRegistry;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.ExportMetricReader;
import org.springframework.boot.actuate.autoconfigure.ExportMetricWriter;
import org.springframework.boot.actuate.metrics.reader.CompositeMetricReader;
import org.springframework.boot.actuate.metrics.reader.MetricReader;
import org.springframework.boot.actuate.metrics.reader.MetricRegistryMetricReader;
import org.springframework.boot.actuate.metrics.writer.MetricWriter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CloudWatchMetricConfig {
	
	private final Logger logger = LoggerFactory.getLogger(CloudWatchMetricConfig.class);
	
	/**
	 * Passed to the sender as its buffer capacity and as a 10000 millisecond send interval.
	 */
	private static final int EVENT_BUFFER_SIZE = 200;
	private static final Duration SEND_INTERVAL = Duration.ofSeconds(10L);

	/**
	 * Set only inside cloudWatchMetricSender so that queryForEnvironmentName can reach the
	 * injected client; it stays null until that bean method runs.
	 */
	private AmazonEC2 ec2client;
	
	@Bean
	public CloudWatchMetricDescriptionRegister cloudWatchMetricDescriptionRegister() {
		return new DefaultCloudWatchMetricDescriptions();
	}
	
	@Autowired(required=false)
	@Bean
	public CloudWatchMetricSender cloudWatchMetricSender(@Value("${metrics.namespace:SKY/Metrics}") String namespace, AmazonCloudWatchAsync amazonCloudWatchAsync, AmazonEC2 ec2client) {
		// Must be assigned before queryForEnvironmentName runs below, because that method reads
		// this field instead of taking the client as an argument.
		this.ec2client = ec2client;
		String instanceId = EC2MetadataUtils.getInstanceId();
		return new BufferingCloudWatchMetricSender(namespace, instanceId, queryForEnvironmentName(instanceId), EVENT_BUFFER_SIZE, SEND_INTERVAL.toMillis(), amazonCloudWatchAsync);
	}
	
	/**
	 * Returns null, meaning no environment name, when the instance id or the EC2 client is
	 * missing; otherwise it asks EC2 for the instance's tags and uses the first match's value.
	 */
	private String queryForEnvironmentName(String instanceId) {
		if (instanceId == null) {
			logger.info("EnvironmentName dimension will not be added to published metrics, not running inside EC2");
			return null;
		}
		if (ec2client == null) {
			logger.info("EnvironmentName dimension will not be added to published metrics, no EC2 client is available");
			return null;
		}
		// Restricts the search to this instance, resource type instance and the Beanstalk
		// environment-name key.
		DescribeTagsRequest tagsRequest = new DescribeTagsRequest()
			.withFilters(new Filter("resource-id").withValues(instanceId))
			.withFilters(new Filter("resource-type").withValues("instance"))
			.withFilters(new Filter("key").withValues("elasticbeanstalk:environment-name"));
		DescribeTagsResult describeTagsResult = ec2client.describeTags(tagsRequest);
		// On EC2 with a client but without the tag, creating the sender fails rather than
		// publishing without the name.
		if (describeTagsResult.getTags().size() == 0) throw new IllegalStateException("Expected elasticbeanstalk:environment-name tag for instance " + instanceId);
		String envName = describeTagsResult.getTags().get(0).getValue();
		logger.debug("Using environment name {} for instance {}", envName, instanceId);
		return envName;
	}
	
	@Autowired
	@Bean
	@ExportMetricWriter
	public MetricWriter cloudWatchMetricWriter(CloudWatchMetricSender sender, CloudWatchMetricDescriptionRegister descriptions) {
		return new CloudWatchMetricWriter(sender, descriptions);
	}
	
	@Autowired
	@Bean
	@ExportMetricReader
	public MetricReader cloudWatchMetricReader(MetricRegistry metricRegistry) {
		// Export sees the Dropwizard registry metrics and the system metrics as one set.
		return new CompositeMetricReader(new MetricRegistryMetricReader(metricRegistry), new SystemPublicMetricReader());
	}

}
