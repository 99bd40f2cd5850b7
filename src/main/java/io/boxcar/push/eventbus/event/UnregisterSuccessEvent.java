/*
 * Event with no fields, signalling that unregistration succeeded.
 */
package io.boxcar.push.eventbus.event;

public class UnregisterSuccessEvent {

}
