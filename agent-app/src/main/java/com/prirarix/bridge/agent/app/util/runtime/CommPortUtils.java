/*
 * Collects the name of every port identifier the gnu.io library enumerates and logs each one. main
 * runs the lookup once and discards the list, so the log is its only output.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommPortUtils.class);



    /**
     * @Description: 获取所有活动的本地串口
     */
    public static List<String> getActiveCommPorts() {
        // Names keep the library's enumeration order, and an empty list comes back when no port is
        // reported.
        List<String> commPorts = new ArrayList<>();
        Enumeration<CommPortIdentifier> portIdentifierList = CommPortIdentifier.getPortIdentifiers();
        while (portIdentifierList.hasMoreElements()) {
            String commPort = portIdentifierList.nextElement().getName();
            LOGGER.info("commPort = " + commPort);
            commPorts.add(commPort);
        }
        return commPorts;
    }

    public static void main(String[] args) throws IOException {
        getActiveCommPorts();

    }


}
