/*
 * Wraps a parsed VAST DOM document and reads its fields on demand by tag name, searching the whole
 * document each time. With several ads, the single-value getters therefore return the first match
 * in document order. getMediaFiles builds one MediaFile per element, cleaning its URL with
 * AdUtils.cleanUrl and turning the size attributes into ints. id and timeOffset are set from
 * outside, and getId prefers id.
 */
package app.ads.vast.model;

import app.ads.vast.util.AdUtils;
import app.ads.vast.util.XmlUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One ad, or a whole VAST response, read from its parsed document.
 */
public class VastAd {
    public static final String logTag = "VastAd";
    public Document document;
    /**
     * id is the id of the Ad element this ad came from; timeOffset is its VMAP break offset.
     */
    public String id, timeOffset;

    public VastAd(Document document) {
        this.document = document;
    }

    /**
     * The nodes as XML text, so that their elements can be parsed again under a new root.
     */
    public static String nodesToString(NodeList nodes) {
        StringWriter writer = new StringWriter();
        try {
            // One transformer is reused, and each transform appends its node to the same writer,
            // so the result is the nodes' XML joined with no enclosing element. Omitting the
            // declaration keeps one from being written before every node, which would break the
            // joined text.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < nodes.getLength(); i++) {
                transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
            }
        } catch (Exception e) {
            VastDebugLog.log(logTag, e.getMessage(), e);
        }
        return writer.toString();
    }

    /**
     * Returns null when the document has no MediaFile element.
     */
    public List<MediaFile> getMediaFiles() {
        NodeList nodes = document.getElementsByTagName("MediaFile");
        if (nodes.getLength() == 0) return null;
        List<MediaFile> mediaFiles = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            MediaFile mediaFile = new MediaFile();
            mediaFile.url = AdUtils.cleanUrl(XmlUtils.getElementValue(node));
            // A missing or non-numeric width becomes 0, because getAttribute gives null and toInt
            // catches the failure.
            mediaFile.width = toInt(XmlUtils.getAttribute(node, "width"));
            mediaFile.height = toInt(XmlUtils.getAttribute(node, "height"));
            mediaFiles.add(mediaFile);
        }
        return mediaFiles;
    }

    public void setBreakId(String id) {
        this.id = id;
    }

    /**
     * The Ad id, else the break offset ("start", "end" or "HH:MM:SS"), which keys VMAP breaks.
     */
    public String getId() {
        return id == null || id.isEmpty() ? timeOffset : id;
    }

    public String getTitle() {
        return getValue("AdTitle");
    }

    public String getDuration() {
        return getValue("Duration");
    }

    /**
     * The MIME type of the first media file.
     */
    public String getType() {
        // item(0) gives null on an empty list, so no MediaFile means a null type; a first file
        // without a type attribute also gives null.
        Node node = document.getElementsByTagName("MediaFile").item(0);
        return node == null ? null : XmlUtils.getAttribute(node, "type");
    }

    public ClickThrough getClickThrough() {
        String url = getValue("ClickThrough");
        // Always returns a ClickThrough, whose URL is null when there is no ClickThrough element;
        // the check is needed because cleanUrl cannot take null.
        return new ClickThrough(url == null ? null : AdUtils.cleanUrl(url));
    }

    private String getValue(String tagName) {
        Node node = document.getElementsByTagName(tagName).item(0);
        return node == null ? null : XmlUtils.getElementValue(node);
    }

    private static int toInt(String value) {
        try {
            // Catches both the NullPointerException from a null value and NumberFormatException,
            // so " 12" gives 12, while "12px" or null gives 0.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
