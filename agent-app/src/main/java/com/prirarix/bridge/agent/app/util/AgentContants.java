/*
 * Holds string constants shared by the agent app.
 */
package com.prirarix.bridge.agent.app.util;

/**
 * Description: 常量
 */
public class AgentContants {
    /**
     * app id;
     */
    public static final String APP_ID = "小锐云桥·";
    /**
     * The path is relative, so it resolves against the process working directory.
     */
    public static final String BRIDGE_LOG_DIR = "workspace/bridge-log";
}
