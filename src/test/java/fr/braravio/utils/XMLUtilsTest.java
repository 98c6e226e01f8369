/*
 * Checks XMLUtils: parsing a document from a string, a file and a URL, XPath queries for node
 * lists, single nodes, strings and ints, serializing back to text, and ignoring external entities
 * declared in a DOCTYPE.
 */
package fr.braravio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class XMLUtilsTest {
    private static final String XML = "<r><n id='1'>a</n><n id='2'>b</n></r>";

    @Test
    void buildsDocumentsFromStringFileAndUrl(@TempDir Path dir) throws Exception {
        File file = Files.writeString(dir.resolve("r.xml"), XML).toFile();
        for (Document document : List.of(XMLUtils.buildDocumentFromXML(XML), XMLUtils.buildDocumentFromFile(file),
                XMLUtils.buildDocumentFromURL(file.toURI().toURL()))) {
            // The string value of /r joins all descendant text, here a then b.
            assertEquals("ab", XMLUtils.getStringValue("/r", document));
        }
    }

    @Test
    void queriesNodesAndValues() {
        Document document = XMLUtils.buildDocumentFromXML(XML);
        List<Node> nodes = XMLUtils.getNodeList("/r/n", document);
        assertEquals(2, nodes.size());
        // A relative expression is evaluated against the node it is given.
        assertEquals("2", XMLUtils.getStringValue("@id", nodes.get(1)));
        assertEquals("a", XMLUtils.getNode("/r/n[@id='1']", document).getTextContent());
        // No match gives an empty string, not null.
        assertEquals("", XMLUtils.getStringValue("/r/none", document));
        assertEquals(2, XMLUtils.getIntValue("/r/n[2]/@id", document));
        // Since the missing node reads as an empty string, parsing it as an int throws.
        assertThrows(NumberFormatException.class, () -> XMLUtils.getIntValue("/r/none", document));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> XMLUtils.evaluate("/r/[", document, XPathConstants.NODE));
        // Malformed XPath is wrapped in a RuntimeException that keeps the XPathExpressionException
        // as its cause.
        assertInstanceOf(javax.xml.xpath.XPathExpressionException.class, e.getCause());
    }

    @Test
    void toStringIndentsWithoutDeclaration() {
        String text = XMLUtils.toString(XMLUtils.buildDocumentFromXML(XML));
        // Output has no XML declaration, a line break after elements, and double-quoted
        // attributes.
        assertFalse(text.startsWith("<?xml"), text);
        assertTrue(text.contains("<r>\n"), text);
        assertTrue(text.contains("<n id=\"1\">a</n>"), text);
    }

    @Test
    void externalEntitiesAreNotExpanded(@TempDir Path dir) throws Exception {
        Path secret = Files.writeString(dir.resolve("secret.txt"), "secret");
        Document document = XMLUtils.buildDocumentFromXML(
                "<!DOCTYPE r [<!ENTITY x SYSTEM '" + secret.toUri() + "'>]><r>&x;</r>");
        // The entity points at a file holding text, yet /r comes out empty, so the file was not
        // read in.
        assertEquals("", XMLUtils.getStringValue("/r", document));
    }
}
