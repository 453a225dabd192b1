package ir.co.quaberex.dastine.util;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import ir.co.quaberex.dastine.model.webservice.Body;

/**
 * Reads the licence of an XML activation reply (the {@code <response>} the older versions stored
 * raw) into a {@link Body}.
 */
public final class LicenseParser {

    private LicenseParser() {
    }

    /** The licence in the reply, or null when the text is not XML or holds no licence. */
    public static Body parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            String license = text(document, "license");
            if (license == null) {
                return null;
            }
            return new Body(text(document, "activekey"), text(document, "customercode"),
                    text(document, "customertype"), text(document, "email"), text(document, "nationalid"),
                    text(document, "tel"), license, text(document, "sysinfo"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
