package com.novoda.merlin;

/**
 * Stand-in for Novoda's Merlin: called when the network comes back.
 */
public interface Connectable {
    void onConnect();
}
