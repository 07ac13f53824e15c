package com.example.user.AOmodel3D.util.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an InputStream as XML Document and constructs an object tree structure
 * from it.
 *
 */
public class XmlParser {

    /**
     * Parses the given stream as XML document and constructs the objects
     * tree. The stream is closed afterwards.
     *
     * @param data
     *            InputStream with the XML document.
     *
     * @return The COLLADA node, or null if it wasn't found.
     */
    public static XmlNode parse(InputStream data) {
        XmlNode collada = null;

        try {

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "a:b" reach getName unchanged.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(data, null);

            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                // The synthetic root collects top-level elements, so the document element must be
                // named exactly COLLADA or the result is null.
                XmlNode systemRoot = new XmlNode("xml");
                loadNode(parser, systemRoot);
                collada = systemRoot.getChild("COLLADA");
            }
        }

        catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            try {
                // The stream is closed on every path; a failure while closing is wrapped and
                // rethrown as well.
                data.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return collada;
    }

    /**
     * Loads a node recursively.
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static void loadNode(XmlPullParser parser, XmlNode node)
            throws XmlPullParserException, IOException {

        // Each call consumes events up to the END_TAG that closes node; for the synthetic root it
        // runs to END_DOCUMENT.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser
                .next()) {

            if (event == XmlPullParser.START_TAG) {

                XmlNode childNode = new XmlNode(parser.getName());

                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    childNode.addAttribute(parser.getAttributeName(i),
                            parser.getAttributeValue(i));
                }

                node.addChild(childNode);
                // Recursion depth equals the element nesting depth.
                loadNode(parser, childNode);

            }

            else if (event == XmlPullParser.END_TAG) {
                return;
            }

            else if (event == XmlPullParser.TEXT) {
                // Every TEXT event overwrites data, so only the last text run remains, and
                // whitespace between child tags counts as text.
                node.setData(parser.getText());
            }
        }
    }
}
