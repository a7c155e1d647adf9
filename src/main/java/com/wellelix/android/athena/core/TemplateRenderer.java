/*
 * Renders a markup template token by token to a Writer. Text is copied with ${name} references
 * replaced by variable values. Comments of the form "<!-- #If x -->", "#Else", "#EndIf", "<!--
 * #ForEach item In list -->" and "#Next" are handled as directives. renderBlock is the recursive
 * core: it writes tokens until it meets a block-ending directive and hands that token back, so
 * processIf and processForEach can check what closed their block. A null writer means "skip":
 * tokens are still consumed to find the block's end, but nothing is evaluated or written. Callers
 * load text with getTokenizer().setSource, supply values with setVariables, and then call render;
 * the tokenizer and the variable list are shared state for the whole pass.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.Writer;

public final class TemplateRenderer
{

    private MarkupTokenizer tokenizer;
    /**
     * Also holds ForEach loop variables while their block runs, and they are removed afterwards.
     */
    private NamedList variables;


    /**
     * The directive name is matched case-insensitively after optional whitespace and a '#'. The
     * return value is the index of the first argument character, or -1. For "<!-- #If show -->"
     * with "If", it returns the index of 's'.
     */
    private int matchDirective(String token, String directive)
    {
        if (token.startsWith("<!--"))
        {
            int index = 4;
            int size = token.length();
            while (index < size && token.charAt(index) <= ' ')
            {
                index++;
            }
            if (index < size && token.charAt(index++) == '#')
            {
                int length = directive.length();
                if (token.regionMatches(true, index, directive, 0, length))
                {
                    index += length;
                    while (index < size && token.charAt(index) <= ' ')
                    {
                        index++;
                    }
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * Walks a dotted path such as "user.name". "user" must be a NamedList in the variables, and
     * "name" is then looked up inside it. Every segment must pass validateVariableName.
     */
    private Object resolveVariable(String name) throws IOException
    {
        NamedList list = variables;
        for (;;)
        {
            int separator = name.indexOf('.');
            if (separator < 0)
            {
                break;
            }

            String variable = name.substring(0, separator);
            validateVariableName(variable);
            Object value = null;
            try
            {
                value = list.valueOf(variable);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Missing Collection: " + variable);
            }
            if (value instanceof NamedList)
            {
                list = (NamedList)value;
            }
            else
            {
                throw new IOException("Expected Collection: " + variable);
            }

            name = name.substring(separator + 1);
        }

        validateVariableName(name);
        Object value = null;
        try
        {
            value = list.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Missing Variable: " + name);
        }
        return value;
    }


    private void processIf(String token, Writer writer) throws IOException
    {
        // ... Obtain variable or negated variable name from directive

        int index = matchDirective(token, "If");
        if (index < 0)
        {
            index = token.length();
        }
        int length = token.length();
        int start = index;
        // The argument ends at the first whitespace, so "-->" must be separated by a space or it
        // becomes part of the name.
        while (index < length && token.charAt(index) > ' ')
        {
            index++;
        }
        String name = token.substring(start, index);

        // ... Determine success of condition based upon evaluation of the 
        // ... variable or negated variable reference

        boolean success = false;
        // In a skipped block the condition is never resolved, so variables that exist only in the
        // taken branch do not cause errors there.
        if (writer != null)
        {
            boolean isNegated = false;
            if (name.startsWith("!"))
            {
                isNegated = true;
                name = name.substring(1);
            }
            Object value = resolveVariable(name);
            // Truthiness rules: a Boolean counts as its own value; a String, Integer, Long or
            // NamedList counts as true when non-empty or non-zero; any other non-null value counts
            // as true and null as false. With "!items" and an empty list, the result is false and
            // then negated to true.
            if (value instanceof Boolean)
            {
                success = ((Boolean)value).booleanValue();
            }
            else if (value instanceof String)
            {
                success = (((String)value).length() > 0);
            }
            else if (value instanceof Integer)
            {
                success = (((Integer)value).intValue() != 0);
            }
            else if (value instanceof Long)
            {
                success = (((Long)value).longValue() != 0L);
            }
            else if (value instanceof NamedList)
            {
                success = (((NamedList)value).getSize() != 0);
            }
            else if (value != null)
            {
                success = true;
            }
            if (isNegated)
            {
                success = !success;
            }
        }

        // ... Process inner IF block to see what the next token is

        token = renderBlock(success ? writer : null);

        // ... Process the secondary block if an ELSE directive was attached

        if (matchDirective(token, "Else") >= 0)
        {
            // Both branches are always rendered, one with the writer and one with null, so the
            // tokenizer ends up just after EndIf either way.
            token = renderBlock(!success ? writer : null);
        }

        // ... Verify the block was terminated with an ENDIF directive

        if (matchDirective(token, "EndIf") < 0)
        {
            throw new IOException("Expected 'EndIf': " + token);
        }
    }


    /**
     * Returns the Else, EndIf or Next token that stopped the block, or "" when the input runs out.
     * The loop clears token after each step so that trailing text is never returned as a
     * terminator.
     */
    private String renderBlock(Writer writer) throws IOException
    {
        String token = "";
        last: for ( ; tokenizer.nextToken(); token = "")
        {
            token = tokenizer.getToken();
            if (matchDirective(token, "If") >= 0)
            {
                // A nested If consumes its tokens through its own EndIf and does not stop this
                // block.
                processIf(token, writer);
            }
            else if (matchDirective(token, "Else") >= 0 ||
                matchDirective(token, "EndIf") >= 0)
            {
                break last;
            }
            else if (matchDirective(token, "ForEach") >= 0)
            {
                processForEach(token, writer);
            }
            else if (matchDirective(token, "Next") >= 0)
            {
                break last;
            }
            else if (writer != null)
            {
                writeInterpolated(token, writer);
            }
        }
        return token;
    }


    /**
     * Letters and '_' are allowed anywhere and digits everywhere but first; "x2" passes, "2x"
     * fails, and an empty name fails because the loop never sets match.
     */
    private void validateVariableName(String name) throws IOException
    {
        int length = name.length();
        boolean match = false;
        for (int index = 0; index < length; index++)
        {
            char c = name.charAt(index);
            if (c >= 'A' && c <= 'Z')
            {
                match = true;
            }
            else if (c >= 'a' && c <= 'z')
            {
                match = true;
            }
            else if (c >= '0' && c <= '9')
            {
                match = (index > 0);
            }
            else if (c == '_')
            {
                match = true;
            }
            else
            {
                match = false;
            }
            if (!match)
            {
                break;
            }
        }
        if (!match)
        {
            throw new IOException("Invalid Variable: " + name);
        }
    }


    /**
     * The directive must read "ForEach name In collection" as three whitespace-separated words,
     * and "In" is matched case-insensitively.
     */
    private void processForEach(String token, Writer writer) throws IOException
    {
        // ... Obtain variables from the directives to determine the local
        // ... variable name and collection variable name

        int length = token.length();

        int index = matchDirective(token, "ForEach");
        if (index < 0)
        {
            index = length;
        }
        int nameStart = index;
        while (index < length && token.charAt(index) > ' ')
        {
            index++;
        }
        int nameLength = (index - nameStart);

        for ( ; index < length && token.charAt(index) <= ' '; index++);

        int operatorStart = index;
        while (index < length && token.charAt(index) > ' ')
        {
            index++;
        }
        int operatorLength = (index - operatorStart);

        for ( ; index < length && token.charAt(index) <= ' '; index++);

        int collectionStart = index;
        while (index < length && token.charAt(index) > ' ')
        {
            index++;
        }
        int collectionLength = (index - collectionStart);

        String localVariableName = token.substring(nameStart, nameStart + nameLength);
        String operator = token.substring(operatorStart, operatorStart + operatorLength);
        String collectionName = token.substring(collectionStart, collectionStart + collectionLength);
        validateVariableName(localVariableName);
        String boundVariableName = null;
        try
        {
            // The loop name may not hide an existing variable; this is checked only when output is
            // being written.
            if (writer != null)
            {
                if (variables.indexOfName(localVariableName) >= 0)
                {
                    throw new IOException("Duplicate Variable: " +
                        localVariableName);
                }
            }
            if (!operator.equalsIgnoreCase("In"))
            {
                throw new IOException("Expected 'In': " + operator);
            }

            // ... Obtain collection based upon collection variable name and prepare
            // ... for enumeration

            NamedList collection = null;
            int total = 0;
            if (writer != null)
            {
                Object value = resolveVariable(collectionName);
                if (!(value instanceof NamedList))
                {
                    throw new IOException("Expected Collection: " + collectionName);
                }
                collection = (NamedList)value;
                total = collection.getSize();
            }
            // A missing collection in a skipped block leaves total at 0, so the block is only
            // scanned for its Next.
            if (total > 0)
            {
                // ... Establish mark in the lexical analyzer so the inner block can
                // ... be processed for each element in the collection

                int mark = tokenizer.getPosition();
                for (index = 0; index < total; index++)
                {
                    tokenizer.setPosition(mark);
                    Object value = collection.valueAt(index);

                    // ... Create local variable in the context of the inner block so 
                    // ... it can be referenced

                    if (boundVariableName != null)
                    {
                        // The previous element's binding is removed before the next one is added,
                        // so the list never holds two entries with the loop name.
                        variables.removeByName(boundVariableName);
                        boundVariableName = null;
                    }
                    variables.add(value, localVariableName);
                    boundVariableName = localVariableName;

                    // ... Process inner FOREACH block but make sure it ends with a 
                    // ... NEXT directive

                    token = renderBlock(writer);
                    // When the last pass finishes, the tokenizer sits just after Next, which is
                    // where the caller continues.
                    if (matchDirective(token, "Next") < 0)
                    {
                        throw new IOException("Expected 'Next': " + token);
                    }
                }
            }
            else
            {
                // ... There's no need to process the inner block but at least find 
                // ... the NEXT directive so processing can continue

                token = renderBlock(null);
                if (matchDirective(token, "Next") < 0)
                {
                    throw new IOException("Expected 'Next': " + token);
                }
            }
        }
        finally
        {
            // ... Remove local variable to prevent accidental access outside of the 
            // ... inner block

            if (boundVariableName != null)
            {
                variables.removeByName(boundVariableName);
            }
        }
    }


    private void writeInterpolated(String text, Writer writer)
        throws IOException
    {
        int position = 0;
        int length = text.length();
        while (position < length)
        {
            // ... Find next variable reference

            int start = text.indexOf("${", position);
            int stop = -1;
            if (start >= 0)
            {
                // A "${" with no later "}" is written out literally along with the rest of the
                // text.
                stop = text.indexOf('}', start);
            }
            if (start < 0 || stop < 0)
            {
                writer.write(text, position, length - position);
                position = length;
            }
            else
            {
                // ... Obtain value from variable name

                String name = text.substring(start + 2, stop);
                Object value = resolveVariable(name);
                String valueText = "";
                if (value != null)
                {
                    if (value instanceof Boolean)
                    {
                        // Booleans appear as "True" or "False", null as nothing, and everything
                        // else through toString.
                        valueText = (((Boolean)value).booleanValue() ? "True" :
                            "False");
                    }
                    else
                    {
                        valueText = value.toString();
                    }
                }
                if (start > position)
                {
                    writer.write(text, position, start - position);
                }
                writer.write(valueText);
                position = stop + 1;
            }
        }
    }


    public MarkupTokenizer getTokenizer()
    {
        return tokenizer;
    }


    public void setVariables(NamedList variables)
    {
        // null is swapped for an empty list so later lookups always have a list to search.
        this.variables = (variables != null ? variables : new NamedList());
    }


    public void render(Writer writer) throws IOException
    {
        try
        {
            if (writer == null)
            {
                throw new NullPointerException();
            }
            // Starting again from position 0 makes repeated render calls produce the same output.
            tokenizer.setPosition(0);
            String token = renderBlock(writer);
            // A non-empty token here is an Else, EndIf or Next with no matching opener.
            if (token.length() > 0)
            {
                throw new IOException("Unexpected Token: " + token);
            }
            writer.flush();
        }
        finally
        {
            // The writer is flushed even when rendering fails, so text written before the error is
            // not held back in its buffer.
            if (writer != null)
            {
                try
                {
                    writer.flush();
                }
                catch (IOException e) { }
            }
        }
    }


    public TemplateRenderer()
    {
        tokenizer = new MarkupTokenizer();
        variables = new NamedList();
    }

}
