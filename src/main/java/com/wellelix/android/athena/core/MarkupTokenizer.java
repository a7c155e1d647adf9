/*
 * Splits markup source into tokens. A token is either a run of text up to the next '<' or a tag up
 * to and including its '>'. A comment, a style element or a script element each count as one token
 * from its opening tag through its closing tag. nextToken moves forward one token at a time, and
 * getToken returns the current one. setPosition jumps back to a position saved earlier, which lets
 * callers replay a stretch of tokens. Line and column numbers are worked out only when they are
 * asked for.
 */
package com.wellelix.android.athena.core;

public final class MarkupTokenizer
{

    private String source;
    /**
     * One-based start of the current token: 0 means no token has been read yet and -1 means the
     * input is used up or the position was invalid.
     */
    private int position;
    private int tokenLength;
    /**
     * Line and column of 0 mean "not yet computed"; every move clears them.
     */
    private int line;
    private int column;


    private void computeLineInfo()
    {
        line = 0;
        column = 0;
        if (position > 0)
        {
            line++;
            column++;
            for (int index = 0; index < (position - 1); index++)
            {
                switch (source.charAt(index))
                {
                    case '\n':
                    line++;
                    column = 1;
                    break;

                    case '\r':
                    break;

                    default:
                    column++;
                    break;
                }
            }
        }
    }


    /**
     * An out-of-range value becomes -1. A positive value rescans the token that starts there
     * because tokenLength is 0, so the token at a saved position becomes current again.
     */
    public void setPosition(int position)
    {
        if (position < 0 || position > source.length())
        {
            position = -1;
        }

        this.position = position;
        tokenLength = 0;
        line = 0;
        column = 0;
        if (position > 0)
        {
            nextToken();
        }
    }


    public void setSource(String source)
    {
        this.source = (source != null ? source : "");
        setPosition(0);
    }


    /**
     * Example for "a<b>c": the first call gives position 1 and "a", the next gives position 2 and
     * "<b>", then position 5 and "c", and then false with position -1.
     */
    public boolean nextToken()
    {
        // ... Verify input is present and prepare for scan

        int length = source.length();
        if (length == 0 || position < 0)
        {
            return false;
        }
        // The first call moves from 0 to 1; later calls skip over the current token's length.
        position += (position > 0 ? tokenLength : 1);
        tokenLength = 0;
        line = 0;
        column = 0;

        // ... Scan for end of token

        int index = position - 1;
        // position has gone one past the last character, so the input is finished.
        if (index == length)
        {
            position = -1;
            return false;
        }
        if (source.charAt(index) == '<')
        {
            // The comparison is case-sensitive. The scan goes to the start of the closing marker,
            // and the loop below then carries it through the '>' that follows.
            if (source.regionMatches(false, index, "<!--", 0, 4))
            {
                while (index < length &&
                    !source.regionMatches(false, index, "-->", 0, 3))
                {
                    index++;
                    tokenLength++;
                }
            }
            else if (source.regionMatches(false, index, "<style", 0, 6))
            {
                while (index < length &&
                    !source.regionMatches(false, index, "</style", 0, 7))
                {
                    index++;
                    tokenLength++;
                }
            }
            else if (source.regionMatches(false, index, "<script", 0, 7))
            {
                while (index < length &&
                    !source.regionMatches(false, index, "</script", 0, 8))
                {
                    index++;
                    tokenLength++;
                }
            }
            while (index < length && source.charAt(index) != '>')
            {
                index++;
                tokenLength++;
            }
            // An unclosed tag runs to the end of the source without a '>'.
            if (index < length)
            {
                index++;
                tokenLength++;
            }
        }
        else
        {
            while (index < length && source.charAt(index) != '<')
            {
                index++;
                tokenLength++;
            }
        }
        return true;
    }


    public int getPosition()
    {
        return position;
    }


    public String getToken()
    {
        // The one-based position is converted back to a zero-based substring range.
        return (tokenLength == 0) ? "" : source.substring(position - 1,
            position + tokenLength - 1);
    }


    public int getLine()
    {
        if (line == 0)
        {
            computeLineInfo();
        }
        return line;
    }


    public int getColumn()
    {
        if (column == 0)
        {
            computeLineInfo();
        }
        return column;
    }


    public MarkupTokenizer()
    {
        source = "";
        position = 0;
        tokenLength = 0;
        line = 0;
        column = 0;
    }

}
