/*
 * Maps application metric names to how they are published to CloudWatch: get looks up a
 * description, set and setGauge register one.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.StandardUnit;

public interface CloudWatchMetricDescriptionRegister {
	 
	 CloudWatchMetricDescription get(String applicationMetricName);
	 
	 void setGauge(String applicationMetricName, StandardUnit unit);
	 
	 void set(String applicationMetricName, CloudWatchMetricDescription cloudWatchMetricDescription);
	 
}
