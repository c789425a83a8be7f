/*
 * One shared instance keeps a list of observers and passes each network state change to all of
 * them, in the order they were added.
 */
package com.prirarix.bridge.agent.app.util.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络状态的被观察者：网络可用状态变化时通知各观察者
 */
public class NetworkObservable {

    private static final NetworkObservable INSTANCE = new NetworkObservable();

    /**
     * Copy-on-write, so observers can be added or removed, even from inside update, while
     * notifyObservers iterates over a snapshot.
     */
    private final List<NetworkObserver<NetworkObservable, Boolean>> observers = new CopyOnWriteArrayList<>();

    private NetworkObservable() {
    }

    public static NetworkObservable getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver<NetworkObservable, Boolean> observer) {
        observers.add(observer);
    }

    public void removeObserver(NetworkObserver<NetworkObservable, Boolean> observer) {
        observers.remove(observer);
    }

    /**
     * Calls each observer on the caller's thread; an exception from one observer stops the rest
     * from being notified.
     */
    public void notifyObservers(Boolean networkState) {
        for (NetworkObserver<NetworkObservable, Boolean> observer : observers) {
            observer.update(networkState);
        }
    }
}
