// Stand-in for AWS EC2, which cannot be reached here: answers tag queries from the tags it is given.
package com.valnorex.sky.metrics.stubs;

import com.amazonaws.services.ec2.AbstractAmazonEC2;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.DescribeTagsResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LocalEC2 extends AbstractAmazonEC2 {
	
	private static final Map<String, Function<TagDescription, String>> FILTERS = new HashMap<>();
	static {
		FILTERS.put("resource-id", TagDescription::getResourceId);
		FILTERS.put("resource-type", TagDescription::getResourceType);
		FILTERS.put("key", TagDescription::getKey);
	}
	
	private final List<TagDescription> tags = new ArrayList<>();
	
	public LocalEC2 tag(String resourceId, String resourceType, String key, String value) {
		tags.add(new TagDescription().withResourceId(resourceId).withResourceType(resourceType).withKey(key).withValue(value));
		return this;
	}
	
	@Override
	public DescribeTagsResult describeTags(DescribeTagsRequest request) {
		return new DescribeTagsResult().withTags(tags.stream()
			.filter(tag -> request.getFilters().stream().allMatch(filter -> matches(filter, tag)))
			.collect(Collectors.toList()));
	}
	
	private static boolean matches(Filter filter, TagDescription tag) {
		// Only the resource-id, resource-type and key filters are handled. A value filter, which
		// EC2 supports, throws NullPointerException here.
		return filter.getValues().contains(FILTERS.get(filter.getName()).apply(tag));
	}
	
	@Override
	public void shutdown() {
	}
	
}
