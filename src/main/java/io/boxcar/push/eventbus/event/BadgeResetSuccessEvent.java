/*
 * Event with no fields, signalling that a badge reset succeeded.
 */
package io.boxcar.push.eventbus.event;

public class BadgeResetSuccessEvent {

}
