/*
 * When run, delivers an alias and the subscribed and deprecated tags to the listener's
 * onRegistered.
 */
package app.push.registration;

public class RegisteredTask implements Runnable {

    public final PushRegistrationMachine machine;
    public final String alias;
    public final String[] deprecatedTags;
    public final String[] tags;

    /**
     * The constructor takes tags before deprecatedTags, the reverse of the field order, so callers
     * must pass them in this order.
     */
    public RegisteredTask(PushRegistrationMachine machine, String alias, String[] tags, String[] deprecatedTags) {
        this.machine = machine;
        this.alias = alias;
        this.tags = tags;
        this.deprecatedTags = deprecatedTags;
    }

    @Override
    public void run() {
        this.machine.listener.onRegistered(this.alias, this.tags, this.deprecatedTags);
    }
}
