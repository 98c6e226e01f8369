/*
 * Provides static helpers that parse XML from a string, file, URL or byte buffer into DOM, turn
 * nodes back into text and evaluate XPath expressions. The three JAXP factories are shared
 * statically. The static block turns off external entity resolution before any parse can run. Each
 * call builds its own DocumentBuilder, XPath or Transformer from those factories. Failures come
 * back as unchecked exceptions.
 */
package fr.braravio.utils;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtils {

    private static final XPathFactory xpathFactory = XPathFactory.newInstance();
    /**
     * Default settings, so parsing is not namespace-aware.
     */
    private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();

    static {
        // do not resolve external entities while parsing
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; keep its defaults
        }
    }

    public static Document buildDocumentFromXML(String xml) {
        try {
            // The XML is read as characters, so an encoding named in its declaration does not
            // change decoding.
            return documentBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public static Document buildDocumentFromFile(File file) {
        try (FileReader reader = new FileReader(file)) {
            // FileReader decodes with the platform default charset, not the encoding declared in
            // the file.
            return documentBuilderFactory.newDocumentBuilder().parse(new InputSource(reader));
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public static Document buildDocumentFromURL(URL url) {
        try (InputStream stream = url.openStream()) {
            // Bytes go straight to the parser so the declared encoding is honoured.
            return documentBuilderFactory.newDocumentBuilder().parse(stream);
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public static XPathFactory getXPathFactory() {
        return xpathFactory;
    }

    public static String toString(Node node) {
        Writer output = null;
        String xmlString = null;

        try {
            Transformer transformer = transformerFactory.newTransformer();
            // Output is indented and starts at the node's own markup without an XML declaration.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(node);
            transformer.transform(source, result);
            output = result.getWriter();
            xmlString = output.toString();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            // output is still null if the transform fails before assignment; closeQuietly accepts
            // that.
            IOUtils.closeQuietly(output);
        }
        return xmlString;
    }

    public static <T> T evaluate(String xpathExpr, Node context,
                                 QName returnType) {
        try {
            // Unchecked cast: the caller's target type must match returnType. NODESET gives
            // NodeList, STRING gives String and NODE gives Node; a mismatch throws
            // ClassCastException at the call site.
            return (T) getXPathFactory().newXPath().evaluate(xpathExpr,
                    context, returnType);
        } catch (Exception e) {
            // Unlike the other helpers, runtime exceptions are wrapped here too.
            throw new RuntimeException(e);
        }
    }

    public static Node buildXmlNode(String xml) {
        ByteArrayInputStream buffer = null;
        try {
            // The string is encoded with the platform default charset, and the parser decodes
            // those bytes by the XML declaration or its own detection.
            buffer = new ByteArrayInputStream(xml.getBytes());
            // Returns the root element, not the Document.
            return documentBuilderFactory.newDocumentBuilder().parse(buffer).getDocumentElement();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        } finally {
            IOUtils.closeQuietly(buffer);
        }
    }

    public static List<Node> getNodeList(String xpath, Node nodeToParse) {
        // Copies the NodeList into a List for iteration; the list is empty when nothing matches.
        NodeList nodeList = evaluate(xpath, nodeToParse, XPathConstants.NODESET);
        List<Node> list = new ArrayList<Node>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            list.add(nodeList.item(i));
        }
        return list;
    }

    public static String getStringValue(String xpath, Node node) {
        // An XPath string value: a path that matches nothing yields "" rather than null.
        return evaluate(xpath, node, XPathConstants.STRING);
    }

    public static Node getNode(String xpath, Node node) {
        // First matching node in document order, or null when none match.
        return evaluate(xpath, node, XPathConstants.NODE);
    }


    public static int getIntValue(String xpath, Document document) {
        // The string is parsed as is, so "42" gives 42. A missing node gives "" and a
        // NumberFormatException, and so does surrounding whitespace such as " 42 ".
        return Integer.parseInt(getStringValue(xpath, document));
    }


}
