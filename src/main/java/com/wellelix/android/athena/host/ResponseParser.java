/*
 * Parses an XML reply from a stream in the constructor. The root must be <success>, which is read
 * into an ItemList of PluginArtifact file entries, or <failure>, which is read into a FailureInfo
 * with its prompt entries. After a successful construction exactly one of getSuccess() and
 * getFailure() is non-null. Any structural error or missing required attribute is thrown as an
 * IOException carrying the parser's message.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.ValueDecoder;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ResponseParser
{

    public ResponseParser(InputStream in)
        throws IOException
    {
        String root = null;
        success = null;
        failure = null;
        if(in == null)
            throw new NullPointerException();
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream.
            parser.setInput(in, null);
            // The root element must be <success> or <failure>.
            if(parser.nextTag() == XmlPullParser.START_TAG)
                root = parser.getName();
            if("success".equals(root))
            {
                success = parseSuccess(parser);
            } else
            {
                if(!"failure".equals(root))
                    throw new XmlPullParserException("Expected <success> or <failure>", parser, null);
                failure = parseFailure(parser);
            }
        }
        catch(XmlPullParserException e)
        {
            // Only the message is carried over, not the original exception as a cause.
            throw new IOException(e.getMessage());
        }
    }

    private static ItemList parseSuccess(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        ItemList files = new ItemList();
        while(parser.nextTag() != XmlPullParser.END_TAG)
        {
            if(!"file".equals(parser.getName()))
                throw new XmlPullParserException("Expected < file>", parser, null);
            PluginArtifact file = new PluginArtifact();
            file.setName(parser.getAttributeValue(null, "name"));
            file.setSource(parser.getAttributeValue(null, "source"));
            file.setProtection(parser.getAttributeValue(null, "protection"));
            String preserve = parser.getAttributeValue(null, "preserve");
            try
            {
                // "1", or "true" in any case, marks the file preserved; a missing, blank or other
                // value leaves it false.
                file.setPreserved(preserve != null && preserve.trim().length() > 0
                        ? preserve.trim().equalsIgnoreCase("1") ? true : Boolean.parseBoolean(preserve)
                        : false);
            }
            catch(Exception exception) { }
            file.setKey(parser.getAttributeValue(null, "key"));
            String text = parser.nextText().trim();
            if(text.length() > 0)
                file.setData(ValueDecoder.decode(text));
            if(file.getName().length() == 0)
                throw new XmlPullParserException("Expected 'name'", parser, null);
            // A file needs exactly one content source: decoded inline data with no source
            // attribute, or a source with no data.
            if(file.getData() == null)
            {
                if(file.getSource().length() == 0)
                    throw new XmlPullParserException("Expected 'source'", parser, null);
            } else
            if(file.getSource().length() != 0)
                throw new XmlPullParserException("Unexpected 'source'", parser, null);
            files.getItems().add(file);
            parser.require(XmlPullParser.END_TAG, null, null);
        }
        return files;
    }

    private static FailureInfo parseFailure(XmlPullParser parser)
        throws IOException, XmlPullParserException
    {
        FailureInfo result = new FailureInfo();
        // The setters trim these attributes and store "" when an attribute is missing.
        result.setError(parser.getAttributeValue(null, "error"));
        result.setTarget(parser.getAttributeValue(null, "target"));
        // Children are read until </failure>.
        while(parser.nextTag() != XmlPullParser.END_TAG)
        {
            String tag = parser.getName();
            if("prompt".equals(tag))
            {
                TrimmedTexts prompt = new TrimmedTexts();
                prompt.setName(parser.getAttributeValue(null, "name"));
                prompt.setType(parser.getAttributeValue(null, "type"));
                prompt.setHint(parser.getAttributeValue(null, "hint"));
                prompt.setLabel(parser.getAttributeValue(null, "label"));
                prompt.setValue(parser.getAttributeValue(null, "value"));
                // A <prompt> must have a non-empty name and label, while type, hint and value are
                // optional.
                if(prompt.getName().length() == 0)
                    throw new XmlPullParserException("Expected 'name'", parser, null);
                if(prompt.getLabel().length() == 0)
                    throw new XmlPullParserException("Expected 'label'", parser, null);
                result.getPrompts().add(prompt);
                // <prompt> and <hidden> must be empty elements, because the next tag has to be
                // their own end tag.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, null);
                continue;
            }
            if("hidden".equals(tag))
            {
                // <hidden> carries only a name and a value, with no label check.
                TrimmedTexts prompt = new TrimmedTexts();
                // Hidden and static entries are told apart by their type, "hidden" or
                // "static".
                prompt.setType("hidden");
                prompt.setName(parser.getAttributeValue(null, "name"));
                prompt.setValue(parser.getAttributeValue(null, "value"));
                result.getPrompts().add(prompt);
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, null, null);
                continue;
            }
            if(!"static".equals(tag))
                throw new XmlPullParserException("Expected <prompt>, <hidden>, or <static>", parser, null);
            TrimmedTexts prompt = new TrimmedTexts();
            prompt.setType("static");
            // nextText consumes the text up to </static>, so no require step is needed, and the
            // text becomes the label.
            prompt.setLabel(parser.nextText());
            // Entries of all three kinds share one list in document order.
            result.getPrompts().add(prompt);
        }
        return result;
    }

    public ItemList getSuccess()
    {
        return success;
    }

    public FailureInfo getFailure()
    {
        return failure;
    }

    private ItemList success;
    private FailureInfo failure;
}
