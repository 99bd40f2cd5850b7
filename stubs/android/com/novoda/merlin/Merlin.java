package com.novoda.merlin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Novoda's Merlin (no registry serves it): tells each registered Connectable when the
 * platform reports that a network is available again.
 */
public class Merlin {
    private final Context context;
    private final List<Connectable> connectables = new CopyOnWriteArrayList<>();
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            for (Connectable connectable : connectables) {
                connectable.onConnect();
            }
        }
    };

    private Merlin(Context context) {
        this.context = context.getApplicationContext();
    }

    public void bind() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.registerDefaultNetworkCallback(callback);
    }

    public void registerConnectable(Connectable connectable) {
        connectables.add(connectable);
    }

    public static class Builder {
        public Builder withConnectableCallbacks() {
            return this;
        }

        public Merlin build(Context context) {
            return new Merlin(context);
        }
    }
}
