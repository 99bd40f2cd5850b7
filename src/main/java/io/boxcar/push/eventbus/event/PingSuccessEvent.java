/*
 * Event with no fields, signalling that a ping succeeded.
 */
package io.boxcar.push.eventbus.event;

public class PingSuccessEvent {

}
