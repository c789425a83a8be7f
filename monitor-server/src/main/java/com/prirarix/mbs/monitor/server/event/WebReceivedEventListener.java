/*
 * Marker type with no methods, so it declares no callback.
 */
package com.prirarix.mbs.monitor.server.event;

import java.util.EventListener;

public interface WebReceivedEventListener extends EventListener {
}
