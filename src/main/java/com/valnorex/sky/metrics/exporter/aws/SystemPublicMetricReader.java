/*
 * Exposes Spring Boot's system metrics as a MetricReader that holds one snapshot from
 * SystemPublicMetrics at a time. findOne and count take a snapshot on first use and then keep
 * reusing it. findAll returns the current snapshot and clears it, so the next call to any method
 * reads fresh values.
 */
package com.valnorex.sky.metrics.exporter.aws;

import java.util.Collection;

import org.springframework.boot.actuate.endpoint.SystemPublicMetrics;
import org.springframework.boot.actuate.metrics.Metric;
import org.springframework.boot.actuate.metrics.reader.MetricReader;

public class SystemPublicMetricReader implements MetricReader {
	 
	 final SystemPublicMetrics systemMetrics;
	 
	 Collection<Metric<?>> metrics;
	 
	 public SystemPublicMetricReader() {
		 this.systemMetrics = new SystemPublicMetrics();
	 }
	 
	 private Collection<Metric<?>> getMetrics() {
		 if (metrics == null) metrics = systemMetrics.metrics();
		 return metrics;
	 }
	 
	 @Override
	 public Metric<?> findOne(String metricName) {
		 // Linear scan for an exact name match; returns null when no metric matches.
		 for (Metric<?> metric : getMetrics()) {
			 if (metric.getName().equals(metricName)) {
				 return metric;
			 }
		 }
		 return null;
	 }
	 
	 @Override
	 public Iterable<Metric<?>> findAll() {
		 Collection<Metric<?>> metrics = getMetrics();
		 // drop the cached snapshot so the next read takes fresh values
		 this.metrics = null;
		 return metrics;
	 }
	 
	 @Override
	 public long count() {
		 return getMetrics().size();
	 }
	 
}
