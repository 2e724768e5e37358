/*
 * DOM helpers for the ad parser: parseXml turns text, or the body fetched from a URL, into a
 * Document, and the two getters read attributes and text from its nodes.
 */
package app.ads.vast.util;

import app.ads.vast.model.VastDebugLog;

import com.solvevia.playerads.natives.APIRequest;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtils {
    public static final String logTag = "XmlUtils";

    /**
     * Parses XML text. Anything that does not start with "<" is an ad tag URL, and the document
     * it answers is parsed. Returns null when there is no well-formed document.
     */
    public static Document parseXml(String xml) {
        if (!xml.trim().startsWith("<")) {
            // Needs the native library loaded and blocks the calling thread. The body is parsed as
            // it comes, with no second URL check, and an empty body fails parsing and gives null.
            xml = APIRequest.getRequest(xml);
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            VastDebugLog.log(logTag, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null when the node has no such attribute.
     */
    public static String getAttribute(Node node, String name) {
        // getAttributes is null for nodes that are not elements, so node must be an element.
        Node attribute = node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * The node's text, CDATA included, trimmed.
     */
    public static String getElementValue(Node node) {
        return node.getTextContent().trim();
    }
}
