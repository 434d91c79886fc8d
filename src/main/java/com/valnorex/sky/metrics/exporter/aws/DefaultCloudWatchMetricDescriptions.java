/*
 * Keeps descriptions in a HashMap keyed by application metric name and seeded with one entry;
 * setting an existing key replaces its entry, and get returns null for names never registered.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.StandardUnit;

import java.util.HashMap;
import java.util.Map;

public class DefaultCloudWatchMetricDescriptions implements CloudWatchMetricDescriptionRegister {
	 
	 private static final String GAUGE_PREFIX = "gauge.";
	 
	 private final Map<String, CloudWatchMetricDescription> map;
	 
	 public DefaultCloudWatchMetricDescriptions() {
		 this.map = new HashMap<>();
		 // Publishes heap.used under the name memory.heapused, in kilobytes.
		 map.put("heap.used", new CloudWatchMetricDescription("memory.heapused", StandardUnit.Kilobytes));
	 }
	 
	 @Override
	 public CloudWatchMetricDescription get(String applicationMetricName) {
		 return map.get(applicationMetricName);
	 }
	 
	 @Override
	 public void set(String applicationMetricName, CloudWatchMetricDescription cloudWatchMetricDescription) {
		 map.put(applicationMetricName, cloudWatchMetricDescription);
	 }
	 
	 /**
	  * The key gets the gauge prefix but the published name does not: setGauge("queue.depth",
	  * Count) stores key gauge.queue.depth with name queue.depth.
	  */
	 @Override
	 public void setGauge(String applicationMetricName, StandardUnit unit) {
		 set(GAUGE_PREFIX + applicationMetricName, new CloudWatchMetricDescription(applicationMetricName, unit));
	 }
 }
