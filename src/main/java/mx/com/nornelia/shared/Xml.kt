/*
 * Parses XML text held in a string into a namespace-aware DOM Document using the JDK parser
 * factory.
 */
package mx.com.nornelia.shared

import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

object Xml {
    fun parse(text: String): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(InputSource(StringReader(text)))
}
