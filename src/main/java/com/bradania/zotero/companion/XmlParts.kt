package com.bradania.zotero.companion

import java.io.ByteArrayInputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The zip and XML plumbing the word-processor parsers share: taking named entries out of a
 * package, parsing one into a DOM, and finding children and attributes by local name, whatever
 * namespace prefix the saver used.
 */
internal object XmlParts {

    /** The entries of the zip [bytes] whose names are in [names]; entries not present are left out. */
    fun unzip(bytes: ByteArray, names: Set<String>): Map<String, ByteArray> {
        val found = HashMap<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    if (!entry.isDirectory && entry.name in names) found[entry.name] = zip.readBytes()
                }
            }
        } catch (error: ZipException) {
            throw UnreadableDocumentException("not a zip package", error)
        }
        return found
    }

    /** The root element of the XML [bytes], namespaces kept; a document type declaration is refused. */
    fun dom(bytes: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        factory.isExpandEntityReferences = false
        // Not every platform parser knows this feature; where it is unknown no DTD is read anyway.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes)).documentElement
    }

    /** The element's name without its namespace prefix. */
    val Element.local: String
        get() = localName ?: nodeName.substringAfter(':')

    /** The child elements of [parent], in document order. */
    fun children(parent: Element): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    /** The first child element of [parent] named [local]. */
    fun child(parent: Element, local: String): Element? = children(parent).firstOrNull { it.local == local }

    /** The value of [element]'s attribute named [local], in whatever namespace. */
    fun attr(element: Element, local: String): String? {
        val attributes = element.attributes
        for (i in 0 until attributes.length) {
            val node = attributes.item(i)
            if ((node.localName ?: node.nodeName.substringAfter(':')) == local) return node.nodeValue
        }
        return null
    }

    /**
     * [runs] with empty text runs dropped and neighbouring text runs of the same marks joined;
     * note references and images stay runs of their own.
     */
    fun mergeRuns(runs: List<RichRun>): List<RichRun> {
        val out = ArrayList<RichRun>(runs.size)
        for (run in runs) {
            if (run.kind == RichRun.Kind.TEXT && run.text.isEmpty()) continue
            val last = out.lastOrNull()
            if (last != null && last.kind == RichRun.Kind.TEXT && run.kind == RichRun.Kind.TEXT &&
                last.copy(text = run.text) == run
            ) {
                out[out.size - 1] = last.copy(text = last.text + run.text)
            } else {
                out += run
            }
        }
        return out
    }
}
