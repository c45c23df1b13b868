package com.mivorio.dev128364.app129234;

import com.xmlfeed.parser.StreamParser;
import com.xmlfeed.parser.rules.Rule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The parser rules that read the items of RSS 2.0, RSS 1.0 (RDF) and Atom feeds into a
 * FeedWriter. Media rules (thumbnails, enclosures) are added only with media support.
 */
public class FeedRules {
    /**
     * Namespaces are written in brackets before a local name in rule paths, e.g. "/" + ATOM +
     * "feed".
     */
    static final String RDF = "[http://www.w3.org/1999/02/22-rdf-syntax-ns#]";
    static final String RSS1 = "[http://purl.org/rss/1.0/]";
    static final String DC = "[http://purl.org/dc/elements/1.1/]";
    static final String CONTENT = "[http://purl.org/rss/1.0/modules/content/]";
    static final String ATOM = "[http://www.w3.org/2005/Atom]";
    static final String MEDIA = "[http://search.yahoo.com/mrss/]";
    static final String ITUNES = "[http://www.itunes.com/dtds/podcast-1.0.dtd]";

    /** The rules of one feed format. */
    public abstract static class RuleSet {
        /**
         * Adds the rules to out; media rules only when mediaSupport, and with htmlImages the
         * first image of an item's HTML is its thumbnail when it has no other.
         */
        abstract void addTo(ArrayList<Rule> out, boolean mediaSupport, boolean htmlImages);
    }

    /** Appends the set's rules to out. */
    public void addRules(ArrayList<Rule> out, RuleSet set, boolean mediaSupport, boolean htmlImages) {
        set.addTo(out, mediaSupport, htmlImages);
    }

    /** RSS 2.0; with enclosures, an item's enclosure is its media file or thumbnail. */
    public static class RssRules extends RuleSet {
        private final boolean enclosures;

        public RssRules(boolean enclosures) {
            this.enclosures = enclosures;
        }

        @Override
        void addTo(ArrayList<Rule> out, boolean mediaSupport, boolean htmlImages) {
            String item = "/rss/channel/item";
            out.add(item(item));
            out.add(text(item + "/title", "title", false));
            out.add(text(item + "/link", "link", false));
            // Images are taken from the HTML only with media support as well as htmlImages.
            out.add(html(item + "/description", "description", htmlImages && mediaSupport));
            out.add(html(item + "/" + CONTENT + "encoded", "content", htmlImages && mediaSupport));
            out.add(text(item + "/" + ITUNES + "summary", "summary", false));
            out.add(text(item + "/pubDate", "pubdate", false));
            // pubDate sets the date; dc:date fills it only when pubDate gave none. The same holds
            // for author and dc:creator below.
            out.add(text(item + "/" + DC + "date", "pubdate", true));
            out.add(text(item + "/" + ATOM + "updated", "updated", false));
            out.add(text(item + "/guid", "guid", false));
            out.add(text(item + "/author", "author", false));
            out.add(text(item + "/" + DC + "creator", "author", true));
            if (mediaSupport) {
                if (enclosures) {
                    addMedia(out, item + "/enclosure", "url", "type");
                }
                addMediaRss(out, item);
                // The iTunes image has no type attributes, so it counts as an image.
                addMedia(out, item + "/" + ITUNES + "image", "href");
            }
        }
    }

    /** The channel of an RSS 1.0 feed: the channel row is named by the feed's URL, so nothing of it is read. */
    public static class RdfChannelRules extends RuleSet {
        @Override
        void addTo(ArrayList<Rule> out, boolean mediaSupport, boolean htmlImages) {
        }
    }

    /** The items of an RSS 1.0 feed. */
    public static class RdfItemRules extends RuleSet {
        @Override
        void addTo(ArrayList<Rule> out, boolean mediaSupport, boolean htmlImages) {
            String item = "/" + RDF + "RDF/" + RSS1 + "item";
            out.add(item(item));
            // The item's rdf:about becomes its guid.
            out.add(new Rule<FeedWriter>(Rule.Type.ATTRIBUTE, item, RDF + "about") {
                @Override
                public void handleParsedAttribute(StreamParser<FeedWriter> parser, int index, String value, FeedWriter writer) {
                    writer.put("guid", value);
                }
            });
            out.add(text(item + "/" + RSS1 + "title", "title", false));
            out.add(text(item + "/" + RSS1 + "link", "link", false));
            out.add(html(item + "/" + RSS1 + "description", "description", htmlImages && mediaSupport));
            out.add(html(item + "/" + CONTENT + "encoded", "content", htmlImages && mediaSupport));
            out.add(text(item + "/" + DC + "date", "pubdate", false));
            out.add(text(item + "/" + DC + "creator", "author", false));
            if (mediaSupport) {
                addMediaRss(out, item);
            }
        }
    }

    /** The entries of an Atom feed. */
    public static class AtomRules extends RuleSet {
        @Override
        void addTo(ArrayList<Rule> out, boolean mediaSupport, boolean htmlImages) {
            String entry = "/" + ATOM + "feed/" + ATOM + "entry";
            out.add(item(entry));
            out.add(text(entry + "/" + ATOM + "title", "title", false));
            // The href, rel and type of the current link, indexed like the attribute names. Each
            // call to addTo gets new arrays, but one rule list serves only one parse at a time.
            final String[] link = new String[3];
            out.add(new Rule<FeedWriter>(Rule.Type.ATTRIBUTE, entry + "/" + ATOM + "link", "href", "rel", "type") {
                @Override
                public void handleParsedAttribute(StreamParser<FeedWriter> parser, int index, String value, FeedWriter writer) {
                    link[index] = value;
                }
            });
            out.add(new Rule<FeedWriter>(Rule.Type.TAG, entry + "/" + ATOM + "link") {
                @Override
                public void handleTag(StreamParser<FeedWriter> parser, boolean isStartTag, FeedWriter writer) {
                    if (!isStartTag) {
                        // A link without rel is an alternate link, as in Atom. putDefault lets the
                        // first such link win.
                        if (link[1] == null || link[1].equals("alternate")) {
                            writer.putDefault("link", link[0]);
                        } else if (link[1].equals("enclosure")) {
                            // An enclosure link is a media file with the link's type.
                            writer.putMedia(link[0], link[2]);
                        }
                        // Cleared so that one link's attributes don't carry into the next link.
                        link[0] = link[1] = link[2] = null;
                    }
                }
            });
            out.add(html(entry + "/" + ATOM + "summary", "summary", htmlImages && mediaSupport));
            out.add(html(entry + "/" + ATOM + "content", "content", htmlImages && mediaSupport));
            out.add(text(entry + "/" + ATOM + "published", "pubdate", false));
            out.add(text(entry + "/" + ATOM + "updated", "updated", false));
            // published sets the date; updated fills it only when published gave none.
            out.add(text(entry + "/" + ATOM + "updated", "pubdate", true));
            out.add(text(entry + "/" + ATOM + "id", "guid", false));
            out.add(text(entry + "/" + ATOM + "author/" + ATOM + "name", "author", false));
            if (mediaSupport) {
                addMediaRss(out, entry);
            }
        }
    }

    /** Starts an item at the element's start and ends it at its end. */
    static Rule<FeedWriter> item(String path) {
        return new Rule<FeedWriter>(Rule.Type.TAG, path) {
            @Override
            public void handleTag(StreamParser<FeedWriter> parser, boolean isStartTag, FeedWriter writer) {
                if (isStartTag) {
                    writer.startItem();
                } else {
                    writer.endItem();
                }
            }
        };
    }

    /** The element's text is the column's value; as a fallback, only when the column has none. */
    static Rule<FeedWriter> text(String path, final String column, final boolean fallback) {
        return new Rule<FeedWriter>(Rule.Type.CHARACTER, path) {
            @Override
            public void handleParsedCharacters(StreamParser<FeedWriter> parser, String text, FeedWriter writer) {
                if (fallback) {
                    writer.putDefault(column, text);
                } else {
                    writer.put(column, text);
                }
            }
        };
    }

    /** The element's HTML is the column's value; with images, its first image may be the thumbnail. */
    static Rule<FeedWriter> html(String path, final String column, final boolean images) {
        return new Rule<FeedWriter>(Rule.Type.CHARACTER, path) {
            @Override
            public void handleParsedCharacters(StreamParser<FeedWriter> parser, String text, FeedWriter writer) {
                writer.put(column, text);
                if (images) {
                    writer.putHtmlImage(text);
                }
            }
        };
    }

    /** Media RSS thumbnails and files of an item, also inside a media:group. */
    static void addMediaRss(ArrayList<Rule> out, String item) {
        // Each pair of rules is added for the item itself and for its media:group.
        for (String parent : new String[]{item, item + "/" + MEDIA + "group"}) {
            addMedia(out, parent + "/" + MEDIA + "thumbnail", "url");
            addMedia(out, parent + "/" + MEDIA + "content", "url", "type", "medium");
        }
    }

    /**
     * A media file named by the element's attributes: its URL, then its MIME type or medium
     * ("image", "video"); without type attributes it is an image.
     */
    static void addMedia(ArrayList<Rule> out, String path, String urlAttribute, String... typeAttributes) {
        final boolean image = typeAttributes.length == 0;
        String[] names = new String[typeAttributes.length + 1];
        names[0] = urlAttribute;
        System.arraycopy(typeAttributes, 0, names, 1, typeAttributes.length);
        // Filled by the attribute rule, then read and cleared at the element's end.
        final String[] values = new String[names.length];
        out.add(new Rule<FeedWriter>(Rule.Type.ATTRIBUTE, path, names) {
            @Override
            public void handleParsedAttribute(StreamParser<FeedWriter> parser, int index, String value, FeedWriter writer) {
                values[index] = value;
            }
        });
        out.add(new Rule<FeedWriter>(Rule.Type.TAG, path) {
            @Override
            public void handleTag(StreamParser<FeedWriter> parser, boolean isStartTag, FeedWriter writer) {
                if (!isStartTag) {
                    // values[1] is the MIME type. With a third attribute (medium), medium is used
                    // only when type is missing, e.g. media:content with only medium="video" gives
                    // "video".
                    String type = image ? "image" : values.length > 2 && values[1] == null ? values[2] : values[1];
                    writer.putMedia(values[0], type);
                    // Cleared so that a missing attribute does not keep the previous element's
                    // value.
                    Arrays.fill(values, null);
                }
            }
        });
    }
}
