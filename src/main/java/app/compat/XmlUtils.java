/*
 * Builds flat XML strings from maps and converts between UTF-8 byte offsets and char indices.
 * toXml and escape are static; the offset methods are called through the shared instance.
 */
package app.compat;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class XmlUtils {

    /**
     * The single instance, through which the byte-offset methods are called.
     */
    public static final XmlUtils instance = new XmlUtils();

    private XmlUtils() {
    }

    /**
     * One XML element named root holding one child element per map entry, the values escaped.
     * With withHeader the document starts with the XML declaration.
     */
    public static String toXml(String root, Map<String, String> nodes, boolean withHeader) {
        StringBuilder sb = new StringBuilder();
        if (withHeader) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        // Root and child names go in unescaped, so they must already be valid element names.
        // Elements follow the map's iteration order, and a null value gives an empty element.
        // Example: root r with a="x<y" gives <r><a>x&lt;y</a></r>.
        sb.append('<').append(root).append('>');
        for (Map.Entry<String, String> node : nodes.entrySet()) {
            sb.append('<').append(node.getKey()).append('>');
            if (node.getValue() != null) {
                sb.append(escape(node.getValue()));
            }
            sb.append("</").append(node.getKey()).append('>');
        }
        sb.append("</").append(root).append('>');
        return sb.toString();
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The length of the text in UTF-8 bytes, the unit the server counts mention offsets in. */
    public int byteLength(String text) {
        // A null text counts as 0 bytes; "é" gives 2.
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The number of chars of the text that fit in the given number of UTF-8 bytes: converts a
     * byte offset from the server into a char index. An offset past the end gives the length.
     */
    public int truncatedCharCount(String text, int byteCount) {
        int bytes = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            // Counts bytes per code point by UTF-8 range; a surrogate pair is read as one code
            // point and advances i by 2.
            int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            // A character that doesn't fit whole is left out. For "aé" and 2 bytes, a takes 1
            // byte, é needs 2 more and stops the loop, so the result is 1.
            if (bytes + len > byteCount) {
                break;
            }
            bytes += len;
            i += Character.charCount(cp);
        }
        return i;
    }
}
