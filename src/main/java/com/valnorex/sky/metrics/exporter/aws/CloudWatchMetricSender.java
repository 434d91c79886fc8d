/*
 * Accepts one metric datum at a time for delivery to CloudWatch.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.MetricDatum;

public interface CloudWatchMetricSender {
	 
	 void send(MetricDatum metricDatum);
	 
}
