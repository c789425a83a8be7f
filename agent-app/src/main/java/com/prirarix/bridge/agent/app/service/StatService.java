/*
 * Sends usage-statistics events to the server. Both func overloads run the work as a background
 * task, while syncFunc does it on the caller's thread. syncFunc logs an audit line, builds a
 * StatFuncDto from the hardware id, app version, event id and event name, and posts it as one JSON
 * form field to uploadFuncData under appBaseUrl. Any exception is logged and never reaches the
 * caller.
 */
package com.prirarix.bridge.agent.app.service;

import com.google.gson.Gson;
import com.prirarix.bridge.agent.app.dto.StatFuncDto;
import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;
import com.prirarix.bridge.agent.app.util.network.MultipartRequest;
import com.prirarix.bridge.agent.app.util.runtime.HardwareUtils;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatService.class);

    private static final String APP_ID = "bridge-agent";

    @Inject
    private String appBaseUrl;

    @Inject
    private String appVersion;

    public void func(String statId, String statName) {
        func(statId, "", statName);
    }

    public void func(String statId, String data, String statName) {
        ThreadUtils.run(() -> {
            syncFunc(statId, statName);
        });
    }

    public void syncFunc(String statId, String statName) {
        LOGGER.info(" [AUDIT] {}", statName);
        try {
            StatFuncDto funcStatDto = new StatFuncDto();
            HardwareUtils.HardwareBean hardwareBean = HardwareUtils.getHardware();
            funcStatDto.setMachineUuid(hardwareBean.getHardwareId().toString());
            funcStatDto.setStatId(statId);
            // The content field packs two key=value pairs joined by &, version first and machineId
            // second.
            funcStatDto.setContent("version=" + appVersion + "&machineId=" + HardwareUtils.getComposite4IdSource());
            funcStatDto.setStatName(statName);
            funcStatDto.setAppId(APP_ID);

            String url = appBaseUrl + "/anno/api/pctool/monStat/uploadFuncData";
            MultipartRequest multipart = new MultipartRequest(url, "utf-8");

            // 添加表单字段，多个表单字段可以重复调用该方法
            multipart.addFormField("funcStatData", new Gson().toJson(funcStatDto));
            // 完成请求调用
            multipart.finish();
        } catch (Exception e) {
            LOGGER.error("收集func数据失败", e);
        }
    }

}
