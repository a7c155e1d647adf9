package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.ValueDecoder;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ResponseParser
{

    /**
     * After construction exactly one of success and failure is set. XML errors come out as
     * IOException, so callers handle a single exception type.
     */
    public ResponseParser(InputStream inputstream)
        throws IOException
    {
        String s = null;
        success = null;
        failure = null;
        if(inputstream == null)
            throw new NullPointerException();
        try
        {
            XmlPullParserFactory xmlpullparserfactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlpullparser = xmlpullparserfactory.newPullParser();
            xmlpullparser.setInput(inputstream, null);
            // The root element must be <success> or <failure>.
            if(xmlpullparser.nextTag() == XmlPullParser.START_TAG)
                s = xmlpullparser.getName();
            if("success".equals(s))
            {
                success = parseSuccess(xmlpullparser);
            } else
            {
                if(!"failure".equals(s))
                    throw new XmlPullParserException("Expected <success> or <failure>", xmlpullparser, null);
                failure = parseFailure(xmlpullparser);
            }
        }
        catch(XmlPullParserException xmlpullparserexception)
        {
            throw new IOException(xmlpullparserexception.getMessage());
        }
    }

    private static ItemList parseSuccess(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        ItemList itemlist = new ItemList();
        while(xmlpullparser.nextTag() != XmlPullParser.END_TAG)
        {
            if(!"file".equals(xmlpullparser.getName()))
                throw new XmlPullParserException("Expected < file>", xmlpullparser, null);
            PluginArtifact pluginartifact = new PluginArtifact();
            pluginartifact.setName(xmlpullparser.getAttributeValue(null, "name"));
            pluginartifact.setVersion(xmlpullparser.getAttributeValue(null, "source"));
            pluginartifact.setChecksum(xmlpullparser.getAttributeValue(null, "protection"));
            String preserve = xmlpullparser.getAttributeValue(null, "preserve");
            try
            {
                // "1", or "true" in any case, marks the file valid; a missing, blank or other
                // value leaves it false.
                pluginartifact.setValid(preserve != null && preserve.trim().length() > 0
                        ? preserve.trim().equalsIgnoreCase("1") ? true : Boolean.parseBoolean(preserve)
                        : false);
            }
            catch(Exception exception) { }
            pluginartifact.setError(xmlpullparser.getAttributeValue(null, "key"));
            String text = xmlpullparser.nextText().trim();
            if(text.length() > 0)
                pluginartifact.setData(ValueDecoder.decode(text));
            // Every file needs a non-empty name.
            if(pluginartifact.getName().length() == 0)
                throw new XmlPullParserException("Expected 'name'", xmlpullparser, null);
            // A file carries either decoded inline data or a 'source', never both and never
            // neither.
            if(pluginartifact.getData() == null)
            {
                if(pluginartifact.getVersion().length() == 0)
                    throw new XmlPullParserException("Expected 'source'", xmlpullparser, null);
            } else
            if(pluginartifact.getVersion().length() != 0)
                throw new XmlPullParserException("Unexpected 'source'", xmlpullparser, null);
            itemlist.getItems().add(pluginartifact);
            xmlpullparser.require(XmlPullParser.END_TAG, null, null);
        }
        return itemlist;
    }

    private static FailureInfo parseFailure(XmlPullParser xmlpullparser)
        throws IOException, XmlPullParserException
    {
        FailureInfo failureinfo = new FailureInfo();
        failureinfo.setError(xmlpullparser.getAttributeValue(null, "error"));
        failureinfo.setTarget(xmlpullparser.getAttributeValue(null, "target"));
        // Children are read until </failure>.
        while(xmlpullparser.nextTag() != XmlPullParser.END_TAG)
        {
            String tag = xmlpullparser.getName();
            if("prompt".equals(tag))
            {
                TrimmedTexts trimmedtexts = new TrimmedTexts();
                trimmedtexts.setTitle(xmlpullparser.getAttributeValue(null, "name"));
                trimmedtexts.setSubtitle(xmlpullparser.getAttributeValue(null, "type"));
                trimmedtexts.setUrl(xmlpullparser.getAttributeValue(null, "hint"));
                trimmedtexts.setPath(xmlpullparser.getAttributeValue(null, "label"));
                trimmedtexts.setDescription(xmlpullparser.getAttributeValue(null, "value"));
                // A prompt needs a non-empty name and label; type, hint and value may be absent.
                if(trimmedtexts.getTitle().length() == 0)
                    throw new XmlPullParserException("Expected 'name'", xmlpullparser, null);
                if(trimmedtexts.getPath().length() == 0)
                    throw new XmlPullParserException("Expected 'label'", xmlpullparser, null);
                failureinfo.getPrompts().add(trimmedtexts);
                // A prompt must be an empty element; any child makes the require fail.
                xmlpullparser.nextTag();
                xmlpullparser.require(XmlPullParser.END_TAG, null, null);
                continue;
            }
            if("hidden".equals(tag))
            {
                TrimmedTexts trimmedtexts = new TrimmedTexts();
                // Hidden and static entries are told apart by their subtitle, "hidden" or
                // "static".
                trimmedtexts.setSubtitle("hidden");
                trimmedtexts.setTitle(xmlpullparser.getAttributeValue(null, "name"));
                trimmedtexts.setDescription(xmlpullparser.getAttributeValue(null, "value"));
                failureinfo.getPrompts().add(trimmedtexts);
                xmlpullparser.nextTag();
                xmlpullparser.require(XmlPullParser.END_TAG, null, null);
                continue;
            }
            if(!"static".equals(tag))
                throw new XmlPullParserException("Expected <prompt>, <hidden>, or <static>", xmlpullparser, null);
            TrimmedTexts trimmedtexts = new TrimmedTexts();
            trimmedtexts.setSubtitle("static");
            // nextText already consumes the end tag, so no require follows for static.
            trimmedtexts.setPath(xmlpullparser.nextText());
            failureinfo.getPrompts().add(trimmedtexts);
        }
        return failureinfo;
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
