/*
 * Immutable pairing of the name a metric is published under with its CloudWatch unit; both must be
 * non-null, which the constructor asserts.
 */
package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.model.StandardUnit;

import org.springframework.util.Assert;

public final class CloudWatchMetricDescription {
	 
	public final String name;
	 
	public final StandardUnit unit;
	 
	public CloudWatchMetricDescription(String name, StandardUnit unit) {
		Assert.notNull(name, "Name not specified");
		Assert.notNull(unit, "Unit not specified");
		this.name = name;
		this.unit = unit;
	}
	 
	/**
	 * Uses StandardUnit.None when no unit is given.
	 */
	public CloudWatchMetricDescription(String name) {
		this(name, StandardUnit.None);
	}
	 
}
