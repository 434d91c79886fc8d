package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.MetricDatum;

import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.actuate.metrics.writer.Delta;
import org.springframework.boot.actuate.metrics.writer.MetricWriter;

/**
 * Publishes only the metrics that have a registered CloudWatch description, under its name and
 * unit.
 */
public class CloudWatchMetricWriter implements MetricWriter {
	
	private final CloudWatchMetricSender sender;
	
	private final CloudWatchMetricDescriptionRegister descriptions;
	
	public CloudWatchMetricWriter(CloudWatchMetricSender sender, CloudWatchMetricDescriptionRegister descriptions) {
		this.sender = sender;
		this.descriptions = descriptions;
	}
	
	@Override
	public void set(Metric<?> metric) {
		// Looked up by full exported name, such as "gauge.queue.size".
		CloudWatchMetricDescription description = descriptions.get(metric.getName());
		// Metrics without a description are dropped, without error.
		if (description == null) return;
		// The timestamp comes from the metric, not from the send time.
		sender.send(new MetricDatum()
			.withMetricName(description.name)
			.withUnit(description.unit)
			.withValue(metric.getValue().doubleValue())
			.withTimestamp(metric.getTimestamp()));
	}
	
	/**
	 * Counters arrive as the change since the last export; that change is the published value.
	 */
	@Override
	public void increment(Delta<?> delta) {
		set(delta);
	}
	
	/**
	 * CloudWatch keeps no counter to reset.
	 */
	@Override
	public void reset(String metricName) {
	}
	
}
