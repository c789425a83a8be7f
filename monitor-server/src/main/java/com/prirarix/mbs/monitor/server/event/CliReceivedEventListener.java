/*
 * Callback run with each CliReceivedEvent; MonitorServerTest registers a queue's add method as
 * one.
 */
package com.prirarix.mbs.monitor.server.event;

import java.util.EventListener;

public interface CliReceivedEventListener extends EventListener {

    void handle(CliReceivedEvent event);

}
