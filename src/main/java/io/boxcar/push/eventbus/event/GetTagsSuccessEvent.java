/*
 * Carries the tag list from a successful tag fetch; the list reference is stored as passed.
 */
package io.boxcar.push.eventbus.event;

import java.util.List;

public class GetTagsSuccessEvent {

	public List<String> tags;

	public GetTagsSuccessEvent(List<String> tags) {
		this.tags = tags;
	}

	public List<String> getTags() {
		return tags;
	}

}
