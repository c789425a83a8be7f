/*
 * Callback that receives pushed values of type A; O is not used in it.
 */
package com.prirarix.bridge.agent.app.util.network;

public interface NetworkObserver<O, A> {
    void update(A data);

}
