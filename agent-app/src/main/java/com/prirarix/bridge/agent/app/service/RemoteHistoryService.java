/*
 * Records one remote connection. It derives a log file name from the current time, protocol and
 * host, stores a history row with a masked engineer name, and returns the File for the caller to
 * write to; the file itself is not created here.
 */
package com.prirarix.bridge.agent.app.service;

import com.prirarix.bridge.agent.app.bean.ConnectionBean;
import com.prirarix.bridge.agent.app.dao.RemoteHistoryDao;
import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.bridge.agent.app.util.AgentContants;
import com.prirarix.bridge.agent.app.util.lang.DesensitizationUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.time.DateFormatUtils;

public class RemoteHistoryService {

    @Inject
    private RemoteHistoryDao remoteHistoryDao;

    /**
     * 保存远程记录
     * 
     * @param connectionBean
     * @return 远程连接日志文件
     */
    public File saveRemoteHistory(ConnectionBean connectionBean) {
        // 保存日志文件
        String date = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
        // The protocol is lower-cased, so protocol SSH and host h1 give
        // <yyyyMMddHHmmss>-ssh-h1.log in BRIDGE_LOG_DIR. The row's logName keeps only this bare
        // name, not the directory.
        File logFile = new File(AgentContants.BRIDGE_LOG_DIR + File.separator + date + "-" +
                connectionBean.getProtocol().toLowerCase() + "-" + connectionBean.getHost() + ".log");

        // 保存记录
        RemoteHistory remoteHistory = new RemoteHistory();
        remoteHistory.setId(UUID.randomUUID().toString());
        // The username passes through DesensitizationUtils before storage, so the row holds the
        // masked form rather than the raw name.
        String username = DesensitizationUtils.nameDesensitization(connectionBean.getUsername());
        remoteHistory.setEngineer(username);
        remoteHistory.setIp(connectionBean.getHost());
        remoteHistory.setProtocol(connectionBean.getProtocol().toLowerCase());
        remoteHistory.setLogName(logFile.getName());
        remoteHistoryDao.insert(remoteHistory);

        return logFile;
    }
}
