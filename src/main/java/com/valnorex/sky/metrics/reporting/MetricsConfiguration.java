/*
 * Component-scans this package so Spring creates the metric service bean.
 */
package com.valnorex.sky.metrics.reporting;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class MetricsConfiguration {
}
