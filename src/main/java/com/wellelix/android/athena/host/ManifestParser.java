package com.wellelix.android.athena.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the whole manifest in the constructor. Any malformed input throws IOException, so a
 * constructed instance always holds a complete item list.
 */
class ManifestParser
{
    // ==========================================================
    // Members
    // ==========================================================

    private List items = null;
    private String baseUrl = null;

    // ==========================================================
    // Constructors
    // ==========================================================

    public ManifestParser(InputStream input, String baseUrl) throws IOException
    {
        // Verify the InputStream
        if (input == null)
            throw new NullPointerException();

        // Handle null base URLs
        if (baseUrl == null)
            baseUrl = "";

        this.items = new ArrayList();
        this.baseUrl = baseUrl;

        try
        {
            // Create the pull parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(input, null);

            // nextTag skips whitespace and comments and throws if the first event is neither a
            // start tag nor an end tag, so an empty stream fails here.
            int type = parser.nextTag();
            String name = null;
            if (type == XmlPullParser.START_TAG)
                name = parser.getName();

            // <manifest> element
            if ("manifest".equals(name))
                this.parseItems(parser);

                // <rss> element
            else if ("rss".equals(name))
                this.parseRss(parser);
            else
                throw new XmlPullParserException("Expected <manifest> or <rss>", parser, null);
        }
        catch (XmlPullParserException e)
        {
            // Callers see a single IOException type for both I/O and XML errors.
            throw new IOException(e.getMessage());
        }

        // Make the list of items unmodifiable. The caller can safely
        // allow direct access to the list.
        this.items = Collections.unmodifiableList(this.items);
    }

    // ==========================================================
    // Methods
    // ==========================================================

    private String resolveUrl(String value)
    {
        try
        {
            // Nothing to resolve for missing or empty values
            if (value == null || value.length() <= 0)
                return value;

            // Use a URI to resolve the URL
            URI baseUri = new URI(this.baseUrl);
            // Relative values resolve against the base's directory, so img/a.png against
            // /lib/manifest.xml gives /lib/img/a.png. An empty base leaves relative values
            // unchanged, and a malformed one returns the value as written.
            URI uri = baseUri.resolve(value);

            // Return the string representation of the resolved URI
            return uri.toString();
        }
        catch (Exception e)
        {
            // Silently fail. Return the original string value if we can't resolve the URL.
            return value;
        }
    }

    /**
     * Expects a flat list of item elements with no children. The loop ends at the closing manifest
     * tag, and an empty manifest yields no items.
     */
    private void parseItems(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // <item> elements
        while (parser.nextTag() != XmlPullParser.END_TAG)
        {
            // Make sure it's an <item> element
            String name = parser.getName();
            if (!"item".equals(name))
                throw new XmlPullParserException("Expected <item>", parser, null);

            // Create a new library item
            LibraryItem item = new LibraryItem();

            // Extract the info from the attributes
            item.setName(parser.getAttributeValue(null, "name"));
            item.setTitle(parser.getAttributeValue(null, "title"));
            item.setAuthor(parser.getAttributeValue(null, "author"));
            item.setVersion(parser.getAttributeValue(null, "version"));
            // Only link and icon are resolved. The file value is kept as written.
            item.setLink(this.resolveUrl(parser.getAttributeValue(null, "link")));
            item.setIcon(this.resolveUrl(parser.getAttributeValue(null, "icon")));
            item.setFile(parser.getAttributeValue(null, "file"));
            item.setType(parser.getAttributeValue(null, "type"));
            item.setBlurb(parser.getAttributeValue(null, "blurb"));
            item.setPackageName(parser.getAttributeValue(null, "package"));
            item.setCategory(parser.getAttributeValue(null, "category"));
            String priority = parser.getAttributeValue(null, "priority");
            // The match ignores case. A missing or unrecognized value leaves the priority at 0.
            if ("required".equalsIgnoreCase(priority))
                item.setPriority(3);
            else if ("featured".equalsIgnoreCase(priority))
                item.setPriority(1);

            // Verify that the required attributes have data
            if (item.getName().length() == 0)
                throw new XmlPullParserException("Expected 'name'", parser, null);
            // As with the name, a value of only whitespace counts as missing because the setters
            // trim.
            if (item.getTitle().length() == 0)
                throw new XmlPullParserException("Expected 'title'", parser, null);
            if (item.getAuthor().length() == 0)
                throw new XmlPullParserException("Expected 'author'", parser, null);
            if (item.getVersion().length() == 0)
                throw new XmlPullParserException("Expected 'version'", parser, null);
            if (item.getLink().length() == 0)
                throw new XmlPullParserException("Expected 'link'", parser, null);

            // Add the item to the list
            this.items.add(item);

            parser.nextTag();
            // An item must close right after it opens. Child elements or text make this check
            // fail.
            parser.require(XmlPullParser.END_TAG, null, null);
        }
    }

    /**
     * Always throws, so RSS input is rejected with an IOException from the constructor.
     */
    private void parseRss(XmlPullParser parser) throws XmlPullParserException
    {
        // RSS feeds are not supported
        throw new XmlPullParserException("<rss> parsing is not yet implemented", parser, null);
    }

    // ==========================================================
    // Accessors
    // ==========================================================

    public List getItems()
    {
        // Returns an unmodifiable list in document order. It is empty for a manifest with no
        // items.
        return this.items;
    }
}
