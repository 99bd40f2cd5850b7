/*
 * Marker interface: a PushListener that adds no members.
 */
package app.push.state;

import app.push2.PushListener;

public interface RecoverableState extends PushListener {

}
