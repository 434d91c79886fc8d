// Stand-in for AWS CloudWatch, which cannot be reached here: keeps and prints the data it is sent.
package com.valnorex.sky.metrics.stubs;

import com.amazonaws.services.cloudwatch.AbstractAmazonCloudWatchAsync;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataResult;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class LocalCloudWatch extends AbstractAmazonCloudWatchAsync {
	
	public final List<PutMetricDataRequest> requests = new CopyOnWriteArrayList<>();
	
	@Override
	public Future<PutMetricDataResult> putMetricDataAsync(PutMetricDataRequest request) {
		requests.add(request);
		// Completes at once with an empty result and makes no network call, unlike the AWS client,
		// which sends the request to CloudWatch.
		for (MetricDatum datum : request.getMetricData()) {
			System.out.println("CloudWatch " + request.getNamespace() + ": " + datum.getMetricName() + "=" + datum.getValue() + " " + datum.getUnit() + " " + datum.getDimensions());
		}
		return CompletableFuture.completedFuture(new PutMetricDataResult());
	}
	
	@Override
	public void shutdown() {
	}
	
}
