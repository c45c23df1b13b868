package com.xmlfeed.parser.rules;

import com.xmlfeed.parser.StreamParser;

/**
 * A rule fires at one location path of the document, written "/a/b/c"; a step in a namespace is
 * written "[namespaceURI]localName", and so is an attribute name in a namespace.
 * <ul>
 * <li>TAG: {@link #handleTag} at the start and at the end of the element.</li>
 * <li>ATTRIBUTE: {@link #handleParsedAttribute} at the start tag, once for each of
 * {@link #getAttributeNames()} that the element has.</li>
 * <li>CHARACTER: {@link #handleParsedCharacters} at the end tag, with the element's text; child
 * elements are kept in the text as markup.</li>
 * </ul>
 */
public abstract class Rule<T> {

    public enum Type {
        TAG,
        ATTRIBUTE,
        CHARACTER
    }

    private final Type type;
    private final String locationPath;
    private final String[] attributeNames;

    /**
     * attributeNames is only read for ATTRIBUTE rules; the index handed to handleParsedAttribute
     * is a position in it.
     */
    public Rule(Type type, String locationPath, String... attributeNames) {
        this.type = type;
        this.locationPath = locationPath;
        this.attributeNames = attributeNames;
    }

    public Type getType() {
        return type;
    }

    /**
     * Matched exactly against the parser's path, with no wildcards.
     */
    public String getLocationPath() {
        return locationPath;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * The handlers do nothing by default, so a rule overrides only the one for its type.
     */
    public void handleTag(StreamParser<T> parser, boolean isStartTag, T userObject) {
    }

    public void handleParsedAttribute(StreamParser<T> parser, int index, String value, T userObject) {
    }

    public void handleParsedCharacters(StreamParser<T> parser, String text, T userObject) {
    }
}
