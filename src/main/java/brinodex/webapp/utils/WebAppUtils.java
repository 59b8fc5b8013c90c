/*
 * Reads a servlet deployment descriptor from disk with a DOM parser that does not load external
 * entities or DTDs, then queries it with XPath. One method returns the filter-name of the single
 * filter declared with a given filter-class. Another reads the contextConfigLocation context
 * parameter and builds a file-system Spring XML application context from it. The methods share no
 * state, and each call parses the file again.
 */
package brinodex.webapp.utils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebAppUtils {

	/**
	 * Checks only that something exists at the path, so a directory also returns true.
	 */
	public static boolean descriptorExists(String pathToDescriptor) {
		File descriptor = new File(pathToDescriptor);
		return descriptor.exists();
	}

	public static String getApplicationName(String pathToDescriptor, String filterClass) throws Exception {
		String filterName = null;

		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(false);
		// do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(pathToDescriptor);

		XPathFactory factory = XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL);
		XPath xpath = factory.newXPath();
		// pass the filter class as an XPath variable instead of concatenating it into the expression
		xpath.setXPathVariableResolver(variableName -> String.valueOf(filterClass));
		// The resolver returns the filter class for any variable name, so text() must equal it
		// exactly, with no trimming.
		XPathExpression expr = xpath.compile("//filter[filter-class[text()=$filterClass]]");
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

		// Both zero matches and a filter class declared twice end here, so the caller never gets
		// an arbitrary pick.
		if (nodes.getLength() != 1) throw new Exception("There must be exactly ONE <filter> element with child node <filter-class>" + filterClass + "</filter-class>!");
		
		nodes = nodes.item(0).getChildNodes();
		// Children are scanned in document order and the loop stops at the first match. If no
		// child qualifies, null is returned.
		for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // strip it a little bit, since toString() display the node in the format of [ {node name}: {node value} ]
            String name = node.toString().replace(": null]", "").replace("[", "");
            // For an element, getTextContent joins all of its descendant text.
            String value = node.getTextContent();
			if (name.equalsIgnoreCase("filter-name")) {
				filterName = value;
				break;
			}
		}
		
		return filterName;
	}
	
	public static FileSystemXmlApplicationContext getApplicationContext(String pathToDescriptor) throws Exception {
		FileSystemXmlApplicationContext applicationContext = null;
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(false);
			// do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(pathToDescriptor);

			XPathFactory factory = XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL);
			XPath xpath = factory.newXPath();

			// use XPath to evaluate context parameter contextConfigLocation defined in web.xml
			String contextConfig = xpath.evaluate("/web-app/context-param[param-name/text() = 'contextConfigLocation']/param-value", doc);
			// If the parameter is missing, string evaluation yields an empty string, and that
			// value is passed on unchanged.
			applicationContext = new FileSystemXmlApplicationContext(contextConfig);
			
		} catch(Exception e) {
			// Only the cause's message survives, because the original exception is not attached as
			// the cause.
			throw new Exception("An error occurred trying to build configuration. Reason: " + e.getMessage() + ".");
		}
		// This is reached only after construction succeeds, so it is never null here.
		return applicationContext;
	}
	
}
