/*
 * Converts a remote-desktop invitation string between XML text and a small bean tree: an optional
 * Auth taken from element A, and an optional Content from element C whose Target, from element T,
 * holds an ordered list of Link endpoints, one per L element, each with a port and an address.
 * fromXml walks the parsed DOM to fill the nested beans, and toXml builds a new E document from
 * them, leaving out any part that is null. Both methods are static and keep no state between
 * calls.
 */
package com.prirarix.mbs.wdsp.common.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 远程桌面邀请连接字符串：
 * {@code <E><A KH="..." ID="..."/><C><T ID="..." SID="..."><L P="端口" N="地址"/>...</T></C></E>}
 */
public class ConnectionBean {

    private Auth auth;
    private Content content;

    /**
     * Parses the whole string with a default DocumentBuilder, so malformed XML makes parse throw.
     * Elements are looked up by tag name below the root, and the root's own tag is never checked.
     */
    public static ConnectionBean fromXml(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        Element root = doc.getDocumentElement();
        ConnectionBean bean = new ConnectionBean();
        // Without an A element auth stays null, and toXml then writes no A element.
        Element a = child(root, "A");
        if (a != null) {
            bean.auth = new Auth();
            bean.auth.kh = a.getAttribute("KH");
            bean.auth.id = a.getAttribute("ID");
        }
        // A C element that holds no T gives a Content whose target is null.
        Element c = child(root, "C");
        if (c != null) {
            bean.content = new Content();
            Element t = child(c, "T");
            if (t != null) {
                Target target = new Target();
                target.id = t.getAttribute("ID");
                target.sid = t.getAttribute("SID");
                target.linkList = new ArrayList<>();
                // getElementsByTagName returns every L below T in document order, so two L
                // elements give a two-entry linkList in the order they were written.
                NodeList links = t.getElementsByTagName("L");
                for (int i = 0; i < links.getLength(); i++) {
                    Element l = (Element) links.item(i);
                    Link link = new Link();
                    // A missing or non-numeric P attribute makes Integer.parseInt throw
                    // NumberFormatException, which ends the whole parse.
                    link.port = Integer.parseInt(l.getAttribute("P"));
                    link.name = l.getAttribute("N");
                    target.linkList.add(link);
                }
                bean.content.target = target;
            }
        }
        return bean;
    }

    /**
     * Builds a new DOM from the bean and serializes it to a string. When target is set, its
     * linkList must be non-null, because the loop below iterates over it directly.
     */
    public static String toXml(ConnectionBean bean) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("E");
        doc.appendChild(root);
        if (bean.auth != null) {
            Element a = doc.createElement("A");
            a.setAttribute("KH", bean.auth.kh);
            a.setAttribute("ID", bean.auth.id);
            root.appendChild(a);
        }
        if (bean.content != null) {
            Element c = doc.createElement("C");
            root.appendChild(c);
            Target target = bean.content.target;
            if (target != null) {
                Element t = doc.createElement("T");
                t.setAttribute("ID", target.id);
                t.setAttribute("SID", target.sid);
                c.appendChild(t);
                for (Link link : target.linkList) {
                    Element l = doc.createElement("L");
                    l.setAttribute("P", String.valueOf(link.port));
                    l.setAttribute("N", link.name);
                    t.appendChild(l);
                }
            }
        }
        StringWriter writer = new StringWriter();
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaving out the XML declaration makes the output start directly with the E element, as
        // in the invitation format.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Returns the first element with that tag anywhere below parent, not only among its direct
     * children, or null when there is none; later matches are ignored, so only the first A, C and
     * T are read.
     */
    private static Element child(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public static class Auth {
        private String kh;
        private String id;

        public String getKh() {
            return kh;
        }

        public void setKh(String kh) {
            this.kh = kh;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    public static class Content {
        private Target target;

        public Target getTarget() {
            return target;
        }

        public void setTarget(Target target) {
            this.target = target;
        }
    }

    public static class Target {
        private String id;
        private String sid;
        private List<Link> linkList;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public List<Link> getLinkList() {
            return linkList;
        }

        public void setLinkList(List<Link> linkList) {
            this.linkList = linkList;
        }
    }

    public static class Link {
        private int port;
        private String name;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
