/*
 * Result of a successful registration: the token plus arrays of subscribed and deprecated tags.
 * The arrays are stored by reference, and either tag array can be replaced through the setters
 * after the event is built.
 */
package io.boxcar.push.eventbus.event;

public class RegistrationSuccessEvent {

	public String token;
	public String[] subscribedTags;
	public String[] deprecatedTags;

	public RegistrationSuccessEvent(String token, String[] subscribedTags, String[] deprecatedTags) {
		this.token = token;
		this.subscribedTags = subscribedTags;
		this.deprecatedTags = deprecatedTags;
	}

	public String[] getDeprecatedTags() {
		return deprecatedTags;
	}

	public String[] getSubscribedTags() {
		return subscribedTags;
	}

	public String getToken() {
		return token;
	}

	public void setDeprecatedTags(String[] tags) {
		this.deprecatedTags = tags;
	}

	public void setSubscribedTags(String[] tags) {
		this.subscribedTags = tags;
	}

}
