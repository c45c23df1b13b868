/*
 * Walks an XML stream with a pull parser and fires the rules registered for each element's
 * location path, passing each one a caller's object. The constructor sorts the rules into three
 * maps by type and path. While parsing, one builder holds the current path, and a stack of earlier
 * lengths cuts it back at each end tag. A pair of stacks decides where each open element's text is
 * gathered. At a start tag the text target is set up before tag rules and then attribute rules
 * fire; at an end tag character rules fire before tag rules, and both still see the element's
 * path.
 */
package com.xmlfeed.parser;

import android.util.Xml;

import com.xmlfeed.parser.rules.Rule;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A streaming XML parser that hands the parts of a document to the {@link Rule}s whose location
 * paths they are at, together with a user object of type T. Clearing {@link #running} from
 * another thread stops a parse at the next event.
 */
public class StreamParser<T> {

    /**
     * Each parse sets this to true at its start, so clearing it before a parse begins has no
     * effect.
     */
    public volatile boolean running;

    private static final int NONE = 0;
    private static final int OWN = 1;
    private static final int INNER = 2;

    /**
     * Each map is keyed by location path; any rule whose type is neither TAG nor ATTRIBUTE goes
     * into characterRules.
     */
    private final Map<String, List<Rule<T>>> tagRules = new HashMap<String, List<Rule<T>>>();
    private final Map<String, List<Rule<T>>> attributeRules = new HashMap<String, List<Rule<T>>>();
    private final Map<String, List<Rule<T>>> characterRules = new HashMap<String, List<Rule<T>>>();

    /**
     * Rules that share a type and a path stay in the order given here, which is the order they
     * fire in.
     */
    @SafeVarargs
    public StreamParser(Rule<T>... rules) {
        for (Rule<T> rule : rules) {
            Map<String, List<Rule<T>>> map = rule.getType() == Rule.Type.TAG ? tagRules
                    : rule.getType() == Rule.Type.ATTRIBUTE ? attributeRules : characterRules;
            List<Rule<T>> list = map.get(rule.getLocationPath());
            if (list == null) {
                list = new ArrayList<Rule<T>>();
                map.put(rule.getLocationPath(), list);
            }
            list.add(rule);
        }
    }

    private static String name(String namespace, String localName) {
        // With namespace "ns" and local name "title" the step is "[ns]title"; an element outside
        // any namespace gives just "title", which matches how Rule paths are written.
        return namespace == null || namespace.length() == 0 ? localName : "[" + namespace + "]" + localName;
    }

    private static String escape(String text) {
        // Escapes only &, < and >, for text copied into gathered markup; attribute values also get
        // their double quotes escaped where they are copied.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Parses the stream to its end (or until {@link #running} is cleared); the encoding comes
     * from the document's prolog or byte order mark.
     */
    public void parse(InputStream in, T userObject) throws XmlParseException {
        running = true;
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // If the parser lacks this feature, the exception is dropped and the parse goes on in
            // strict mode.
            try {
                // feeds often hold HTML entities such as &nbsp;
                xpp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            } catch (XmlPullParserException ignored) {
            }
            xpp.setInput(in, null);

            StringBuilder path = new StringBuilder();
            Deque<Integer> pathLengths = new ArrayDeque<Integer>();
            // The text being collected for each open element: its own builder when a character
            // rule wants it (OWN), else its parent's builder, to which its markup is added
            // (INNER), else none (NONE, with an unused builder).
            Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
            Deque<Integer> textModes = new ArrayDeque<Integer>();

            int event = xpp.getEventType();
            while (running && event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // The length before this step is pushed so the end tag can restore the
                    // parent's path exactly: for <rss><channel>, 0 is pushed at rss and 4 at
                    // channel, which leaves "/rss/channel".
                    pathLengths.push(path.length());
                    String step = name(xpp.getNamespace(), xpp.getName());
                    path.append('/').append(step);
                    String location = path.toString();
                    // Inner is true when an enclosing element is gathering text, for itself or for
                    // an ancestor; parentText is that target, and it is null only when no element
                    // is open.
                    boolean inner = !textModes.isEmpty() && textModes.peek() != NONE;
                    StringBuilder parentText = texts.peek();
                    // An element with its own character rule gets a fresh builder, so neither its
                    // tags nor its text reach an enclosing element's text.
                    if (characterRules.containsKey(location)) {
                        texts.push(new StringBuilder());
                        textModes.push(OWN);
                    } else {
                        if (inner) {
                            parentText.append('<').append(xpp.getName());
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                parentText.append(' ').append(xpp.getAttributeName(i)).append("=\"")
                                        .append(escape(xpp.getAttributeValue(i)).replace("\"", "&quot;")).append('"');
                            }
                            parentText.append('>');
                        }
                        // INNER shares the parent's builder, so the element's text and children
                        // flow straight into the outer text; NONE gets an empty builder that
                        // nothing reads.
                        texts.push(inner ? parentText : new StringBuilder(0));
                        textModes.push(inner ? INNER : NONE);
                    }
                    List<Rule<T>> rules = tagRules.get(location);
                    if (rules != null) {
                        for (Rule<T> rule : rules) {
                            rule.handleTag(this, true, userObject);
                        }
                    }
                    rules = attributeRules.get(location);
                    if (rules != null) {
                        for (Rule<T> rule : rules) {
                            String[] names = rule.getAttributeNames();
                            for (int i = 0; i < names.length; i++) {
                                String namespace = null;
                                String localName = names[i];
                                // An attribute name "[ns]href" is split into namespace "ns" and
                                // local name "href". The index i tells the rule which of its names
                                // matched, and attributes the element lacks are skipped.
                                if (localName.startsWith("[")) {
                                    namespace = localName.substring(1, localName.indexOf(']'));
                                    localName = localName.substring(localName.indexOf(']') + 1);
                                }
                                String value = xpp.getAttributeValue(namespace, localName);
                                if (value != null) {
                                    rule.handleParsedAttribute(this, i, value, userObject);
                                }
                            }
                        }
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (!textModes.isEmpty() && textModes.peek() != NONE) {
                        // Text directly inside the owning element is kept as parsed, with entities
                        // resolved, while text of nested elements is escaped to match their
                        // markup. For example, <description>Hi <b>there</b> &amp;
                        // you</description> gives "Hi <b>there</b> & you".
                        texts.peek().append(textModes.peek() == OWN ? xpp.getText() : escape(xpp.getText()));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String location = path.toString();
                    StringBuilder text = texts.pop();
                    // Popping both stacks here keeps them in step with pathLengths, one entry per
                    // open element.
                    int mode = textModes.pop();
                    if (mode == OWN) {
                        for (Rule<T> rule : characterRules.get(location)) {
                            rule.handleParsedCharacters(this, text.toString().trim(), userObject);
                        }
                    } else if (mode == INNER) {
                        text.append("</").append(xpp.getName()).append('>');
                    }
                    List<Rule<T>> rules = tagRules.get(location);
                    if (rules != null) {
                        for (Rule<T> rule : rules) {
                            rule.handleTag(this, false, userObject);
                        }
                    }
                    path.setLength(pathLengths.pop());
                }
                event = xpp.next();
            }
            // A document that ends with elements still open is reported with the path reached,
            // unless the parse was stopped.
            if (running && !pathLengths.isEmpty()) {
                throw new XmlParseException("Unexpected end of document in " + path, null);
            }
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e.getMessage(), e);
        } catch (IOException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }
}
