package com.valnorex.sky.metrics.exporter.aws;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchAsync;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags each data point with the instance and environment dimensions and sends the buffer as one
 * request once it is full or the send interval has passed; send is synchronized.
 */
public class BufferingCloudWatchMetricSender implements CloudWatchMetricSender {
	
	private final String namespace;
	
	private final List<Dimension> dimensions = new ArrayList<>();
	
	private final int bufferSize;
	
	private final long sendIntervalMillis;
	
	private final AmazonCloudWatchAsync amazonCloudWatchAsync;
	
	private List<MetricDatum> buffer = new ArrayList<>();
	
	/**
	 * The first interval counts from construction.
	 */
	private long lastSent = System.currentTimeMillis();
	
	public BufferingCloudWatchMetricSender(String namespace, String instanceId, String environmentName, int bufferSize, long sendIntervalMillis, AmazonCloudWatchAsync amazonCloudWatchAsync) {
		this.namespace = namespace;
		// Outside EC2 both are null and the data points go out without these dimensions.
		if (instanceId != null) dimensions.add(new Dimension().withName("InstanceId").withValue(instanceId));
		if (environmentName != null) dimensions.add(new Dimension().withName("EnvironmentName").withValue(environmentName));
		this.bufferSize = bufferSize;
		this.sendIntervalMillis = sendIntervalMillis;
		this.amazonCloudWatchAsync = amazonCloudWatchAsync;
	}
	
	@Override
	public synchronized void send(MetricDatum metricDatum) {
		// Adds to the caller's datum: its dimension list grows by the instance and environment
		// dimensions.
		metricDatum.getDimensions().addAll(dimensions);
		buffer.add(metricDatum);
		long now = System.currentTimeMillis();
		// Checked only when a datum arrives; no timer runs, so a part-filled buffer waits for the
		// next send after the interval. With bufferSize 1 or less every datum is sent at once.
		if (buffer.size() >= bufferSize || now - lastSent >= sendIntervalMillis) {
			amazonCloudWatchAsync.putMetricDataAsync(new PutMetricDataRequest().withNamespace(namespace).withMetricData(buffer));
			// A new list starts the next batch; the sent one is left to the request.
			buffer = new ArrayList<>();
			lastSent = now;
		}
	}
	
}
