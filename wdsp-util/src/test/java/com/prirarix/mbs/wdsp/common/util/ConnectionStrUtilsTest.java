/*
 * Checks ConnectionStrUtils against an invitation that holds an IPv6 link followed by an IPv4
 * link.
 */
package com.prirarix.mbs.wdsp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ConnectionStrUtilsTest {

    static final String V6 = "<L N=\"fe80::5%3\" P=\"3390\"/>";
    static final String V4 = "<L N=\"192.168.1.5\" P=\"3389\"/>";

    static String invitation(String links) {
        return "<E><A ID=\"a1\" KH=\"kh1\"/><C><T ID=\"1\" SID=\"s1\">" + links + "</T></C></E>";
    }

    @Test
    void keepsOnlyTheIpv4Link() throws Exception {
        String xml = invitation(V6 + V4);

        ConnectionBean bean = ConnectionStrUtils.toBeanAndTrim(xml);
        assertEquals(1, bean.getContent().getTarget().getLinkList().size());
        assertEquals("192.168.1.5", bean.getContent().getTarget().getLinkList().get(0).getName());

        WdspAuthDto dto = ConnectionStrUtils.toWdspServerDto(xml);
        assertEquals("192.168.1.5", dto.getHost());
        assertEquals(3389, dto.getPort());
        assertEquals(invitation(V4), dto.getPassword());

        String remote = ConnectionStrUtils.toRemoteConnectionStr(xml, "10.0.0.9", 4000);
        assertEquals(invitation("<L N=\"10.0.0.9\" P=\"4000\"/>" + V4),
                new String(Base64.getDecoder().decode(remote), StandardCharsets.UTF_8));
    }

    /**
     * With only an IPv6 link present, toWdspServerDto is expected to throw IOException.
     */
    @Test
    void refusesAnInvitationWithoutIpv4Link() {
        assertThrows(IOException.class, () -> ConnectionStrUtils.toWdspServerDto(invitation(V6)));
    }
}
