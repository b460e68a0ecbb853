package com.bradania.zotero.webdav

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * An XML parser with doctypes and external entities off.
 *
 * Any input declaring a doctype is refused before parsing, and the parser factory is configured
 * to disallow doctypes, external entities and external DTDs. Features a parser does not support
 * are ignored.
 */
internal object SafeXml {

    private val DOCTYPE = Regex("<!DOCTYPE", RegexOption.IGNORE_CASE)

    private val FEATURES = listOf(
        "http://apache.org/xml/features/disallow-doctype-decl" to true,
        "http://xml.org/sax/features/external-general-entities" to false,
        "http://xml.org/sax/features/external-parameter-entities" to false,
        "http://apache.org/xml/features/nonvalidating/load-external-dtd" to false,
        "http://javax.xml.XMLConstants/feature/secure-processing" to true,
    )

    /**
     * Returns null if the input declares a doctype or cannot be parsed.
     */
    fun parse(text: String, namespaceAware: Boolean): Document? {
        val body = text.removePrefix("")
        if (DOCTYPE.containsMatchIn(body)) return null

        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = namespaceAware
        factory.isValidating = false
        factory.isExpandEntityReferences = false
        runCatching { factory.isXIncludeAware = false }
        for ((name, value) in FEATURES) {
            runCatching { factory.setFeature(name, value) }
        }

        return try {
            val builder = factory.newDocumentBuilder()
            builder.setErrorHandler(Silent)
            builder.parse(InputSource(StringReader(body)))
        } catch (e: Exception) {
            null
        }
    }

    /** Element children only, in document order. */
    fun elements(node: Node): List<Element> {
        val nodes = node.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    /**
     * The text and CDATA an element holds before its first child element, in document order.
     */
    fun leadingText(element: Element): String {
        val nodes = element.childNodes
        val buffer = StringBuilder()
        for (index in 0 until nodes.length) {
            val node = nodes.item(index)
            when (node.nodeType) {
                Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> buffer.append(node.nodeValue)
                Node.ELEMENT_NODE -> break
            }
        }
        return buffer.toString()
    }

    /**
     * Ignores warnings and rethrows errors, so the parser prints nothing.
     */
    private object Silent : ErrorHandler {
        override fun warning(exception: SAXParseException) = Unit
        override fun error(exception: SAXParseException) = throw exception
        override fun fatalError(exception: SAXParseException) = throw exception
    }
}
