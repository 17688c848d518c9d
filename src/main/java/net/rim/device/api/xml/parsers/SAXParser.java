/*
 * Passes each parse of a stream and handler straight to the wrapped javax.xml.parsers parser,
 * which is built only within this package, as SAXParserFactory does.
 */
package net.rim.device.api.xml.parsers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML stream, reporting to a SAX handler.
 */
public class SAXParser {
	private final javax.xml.parsers.SAXParser parser;

	SAXParser(javax.xml.parsers.SAXParser parser) {
		this.parser = parser;
	}

	public void parse(InputStream in, DefaultHandler handler) throws SAXException, IOException {
		parser.parse(in, handler);
	}
}
