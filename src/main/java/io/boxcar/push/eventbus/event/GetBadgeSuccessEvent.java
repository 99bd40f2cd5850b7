/*
 * Carries the badge count from a successful badge read, unchanged.
 */
package io.boxcar.push.eventbus.event;

public class GetBadgeSuccessEvent {

	public int count;

	public GetBadgeSuccessEvent(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

}
