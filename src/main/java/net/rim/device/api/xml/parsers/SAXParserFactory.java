package net.rim.device.api.xml.parsers;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Makes namespace-aware, non-validating SAX parsers from the platform's javax.xml.parsers.
 */
public class SAXParserFactory {
	private final javax.xml.parsers.SAXParserFactory factory;

	private SAXParserFactory() {
		factory = javax.xml.parsers.SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		try {
			// External DTDs are not fetched; parsers that lack the feature skip this.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
	}

	public static SAXParserFactory newInstance() {
		return new SAXParserFactory();
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return new SAXParser(factory.newSAXParser());
	}
}
