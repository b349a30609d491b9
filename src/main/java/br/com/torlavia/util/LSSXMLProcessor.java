package br.com.torlavia.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Leitura de textos XML
 *
 */
public class LSSXMLProcessor {

    /**
     * Converte o texto em documento XML
     *
     * @param xml texto XML
     * @return Document, ou null quando o texto não for XML
     */
    public static Document getDocumentFromXml(String xml) {
        // Parse failures are logged and returned as null, whereas getValueFromFirstElement throws
        // them.
        try {
            return doParse(xml);
        } catch (Exception ex) {
            LSGSystemLog.log("Não foi possível ler o XML. " + ex.getMessage());
            return null;
        }
    }

    /**
     * Retorna o texto do primeiro elemento com a tag informada
     *
     * @param xml texto XML
     * @param tag nome da tag
     * @return String, vazia quando não houver o elemento
     * @throws Exception quando o texto não for XML
     */
    public static String getValueFromFirstElement(String xml, String tag) throws Exception {
        // Only the first element in document order is used.
        NodeList nodes = doParse(xml).getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        // This is the text of the element and all its descendants, trimmed. An empty element gives
        // "".
        return nodes.item(0).getTextContent().trim();
    }

    private static Document doParse(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); //não imprime os erros no console
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
