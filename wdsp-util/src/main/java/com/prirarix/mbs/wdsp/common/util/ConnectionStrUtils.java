/*
 * Parses an XML connection string into a ConnectionBean and derives either an auth DTO or a
 * rewritten, Base64-encoded string from it. toWdspServerDto depends on toBeanAndTrim, which
 * reduces the bean's link list to a single link, and then serializes the trimmed bean back to XML.
 * toRemoteConnectionStr skips trimming and overwrites the first link directly.
 */
package com.prirarix.mbs.wdsp.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Description: 连接字符串相关工具类
 *
 */
public class ConnectionStrUtils {

    /**
     * Mutates the parsed bean in place and throws IllegalStateException when auth, content, target
     * or the link list is absent.
     */
    public static ConnectionBean toBeanAndTrim(String connectionStr) throws Exception {
        ConnectionBean bean = ConnectionBean.fromXml(connectionStr);
        if (bean.getAuth() == null || bean.getContent() == null
                || bean.getContent().getTarget() == null
                || bean.getContent().getTarget().getLinkList() == null) {
            throw new IllegalStateException("连接字符串不完整");
        }
        // 剔除ipv6 地址
        List<ConnectionBean.Link> linkList = bean.getContent().getTarget().getLinkList();
        Optional<ConnectionBean.Link> ipv4Link = linkList.stream().filter(p -> p.getName().contains("."))
                .findFirst();
        if (!ipv4Link.isPresent()) {
            throw new IllegalStateException("连接字符串不存在ipv4地址");
        }
        // The link list is replaced by a single-element list, so later code can always read index
        // 0.
        List<ConnectionBean.Link> newLinkList = Collections.singletonList(ipv4Link.get());
        bean.getContent().getTarget().setLinkList(newLinkList);
        return bean;
    }

    public static WdspAuthDto toWdspServerDto(String connectionStr) throws IOException {
        try {
            ConnectionBean bean = toBeanAndTrim(connectionStr);
            String trimmedConnectionStr = ConnectionBean.toXml(bean);
            ConnectionBean.Link link = bean.getContent().getTarget().getLinkList().get(0);
            WdspAuthDto serverDto = new WdspAuthDto();
            serverDto.setHost(link.getName());
            serverDto.setPort(link.getPort());
            // The password field holds the whole trimmed XML, not a separate secret.
            serverDto.setPassword(trimmedConnectionStr);
            return serverDto;
        } catch (Exception exp) {
            throw new IOException("转换失败", exp);
        }
    }

    /**
     * 将连接串转换成带远端参数的连接串
     *
     * 
     * @param connectionStr 连接串
     * @param remoteHost 远端地址
     * @param remotePort 远端端口
     * @return Base64编码后的新连接串
     * @throws IOException 转换错误时抛
     */
    public static String toRemoteConnectionStr(String connectionStr, String remoteHost, int remotePort)
            throws IOException {
        try {
            ConnectionBean bean = ConnectionBean.fromXml(connectionStr);
            // There is no trimming here, so index 0 is whatever link comes first in the input,
            // whether IPv4 or IPv6.
            ConnectionBean.Link link = bean.getContent().getTarget().getLinkList().get(0);
            link.setName(remoteHost);
            link.setPort(remotePort);
            String newStr = ConnectionBean.toXml(bean);
            // The rewritten XML is encoded as UTF-8 bytes before Base64 encoding.
            return Base64.getEncoder().encodeToString(newStr.getBytes(StandardCharsets.UTF_8));
        } catch (Exception exp) {
            throw new IOException("转换失败", exp);
        }
    }
}
