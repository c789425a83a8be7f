package com.prirarix.bridge.agent.app;

/**
 * 启动入口：JDK 启动器不接受继承 Application 的主类，由此转到 AgentApp
 */
public class AgentLauncher {
	public static void main(String[] args) {
		AgentApp.main(args);
	}
}
