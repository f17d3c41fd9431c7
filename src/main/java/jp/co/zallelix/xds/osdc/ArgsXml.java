/*
 * Reads command line arguments from an XML file whose root must be args, collecting the text of
 * each arg element in document order. getArgsArray copies the collected list into a new String
 * array.
 */
package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Command line arguments read from an XML file, one argument an element, in document order:
 * &lt;args&gt;&lt;arg&gt;-port&lt;/arg&gt;&lt;arg&gt;9999&lt;/arg&gt;&lt;/args&gt;
 */
public class ArgsXml {

    public List<String> args = new ArrayList<>();

    public ArgsXml(File file) throws SAXException, ParserConfigurationException, IOException, CommonException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Element root = builder.parse(file).getDocumentElement();

        // Only the exact, case-sensitive name args is accepted. Any other root throws
        // CommonException, so no list is built from a wrong file.
        if (!root.getTagName().equals("args")) {
            throw new CommonException("args file root element must be 'args': " + file.getAbsolutePath());
        }

        // getElementsByTagName matches arg elements at any depth below the root, not only its
        // direct children, and keeps document order.
        NodeList argList = root.getElementsByTagName("arg");
        for (int i = 0; i < argList.getLength(); i++) {
            // getTextContent joins all text under the element, so an empty arg adds an empty
            // string and each element still counts once.
            args.add(argList.item(i).getTextContent());
        }
    }

    public String[] getArgsArray() {
        return args.toArray(new String[args.size()]);
    }
}
