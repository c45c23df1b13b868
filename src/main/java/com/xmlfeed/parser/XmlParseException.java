package com.xmlfeed.parser;

/**
 * Thrown by {@link StreamParser#parse} when the document can't be read or isn't well-formed XML.
 */
public class XmlParseException extends Exception {

    /**
     * cause is null when the document ends with elements still open.
     */
    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
