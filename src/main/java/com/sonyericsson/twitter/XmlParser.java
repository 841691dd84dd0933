package com.sonyericsson.twitter;

/**
 * A document parser.
 */
public final class XmlParser
{
    /** The location of the parser. */
    private int position;

    /** The document text. */
    private String document;

    /**
     * Sets the XML document to parse.
     *
     * @param aDocument
     *            The document text.
     */
    public final void setDocument(final String aDocument)
    {
        this.document = aDocument;
    }

    /**
     * Finds an opening XML tag.
     *
     * @param offset
     *            Where to begin finding the tag.
     *
     * @param tagName
     *            The tag to find.
     *
     * @return The location of the opening tag's closing '>', or a negative
     *         value if the tag wasn't found.
     */
    public final int findStartTag(final int offset, final String tagName)
    {
        // Matches only the exact text '<' + tagName + '>', so a tag with attributes or whitespace
        // is not found. Because the searched text ends in '>', the index returned is result +
        // tagName.length() + 1. For '<a><b>' and tag 'b' it is 5.
        String tag = "<" + tagName + ">";

        int result = this.document.indexOf(tag, offset);

        if (result < 0)
        {
            return result;
        }

        result = this.document.indexOf(">", result);

        return result;
    }

    /**
     * Finds a closing XML tag.
     *
     * @param offset
     *            Where to begin finding the tag.
     *
     * @param tagName
     *            The tag to find.
     *
     * @return The location of the closing tag's '>', or a negative value if
     *         the tag wasn't found.
     */
    public final int findEndTag(final int offset, final String tagName)
    {
        // Returns the index of the closing tag's last character, so a following search can start
        // one past it.
        String tag = "</" + tagName + ">";

        int result = this.document.indexOf(tag, offset);

        if (result < 0)
        {
            return result;
        }

        result = this.document.indexOf(">", result);

        return result;
    }

    /**
     * Replaces XML entities and decimal character references in a string with
     * the characters they stand for.
     *
     * @param xmlString
     *            The text to convert.
     *
     * @return The converted text.
     */
    private String decodeEntities(final String xmlString)
    {
        // Uses the position field as its scanning cursor, which overwrites the parser's position.
        // With no '&' in the text the loop is skipped and the text is returned whole, since start
        // stays 0.
        int start = 0;

        String entity;

        String unicodeString = "";

        // Point the parser's position at the first entity.
        this.position = 0;

        this.position = xmlString.indexOf("&");

        // If the first entity lies after the start of the text...
        if (this.position > 0)
        {
            // Copy all the text from the start of the text to the first entity.
            unicodeString = xmlString.substring(0, this.position);
         }

        while (this.position >= 0)
        {
            boolean literal = false;

            // If the entity matches the &# pattern, meaning it is a decimal
            // character reference...
            if (xmlString.charAt(this.position + 1) == '#')
            {
                try
                {
                    // Convert the decimal character reference into text and append it to the
                    // result.
                    int charCode = Integer.parseInt(xmlString.substring(this.position + 2, xmlString.indexOf(";", this.position + 2)), 10);
                    // The cast keeps only the low 16 bits of the code; '&#65;' gives 'A'. A
                    // malformed number is reported and nothing is appended, but the reference is
                    // still skipped.
                    unicodeString += String.valueOf((char) charCode);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Otherwise, it must be an escaped XML entity; resubstitute it with the entity's
                // actual text and append it to the result.

                entity = xmlString.substring(this.position);

                // The double-escaped forms must be tested before plain '&amp;', which is a prefix
                // of each of them.
                if (entity.startsWith("&amp;amp;"))
                {
                    unicodeString += "&";
                    // Skipping six characters moves past the first ';' so the semicolon search
                    // below lands on the second one. For '&amp;amp;' at index 0, position becomes
                    // 6 and copying resumes at index 9.
                    this.position += 6;
                }
                else if (entity.startsWith("&amp;gt;"))
                {
                    unicodeString += ">";
                    this.position += 6;
                }
                else if (entity.startsWith("&amp;lt;"))
                {
                    unicodeString += "<";
                    this.position += 6;
                }
                else if (entity.startsWith("&amp;"))
                {
                    unicodeString += "&";
                }
                else if (entity.startsWith("&gt;"))
                {
                    unicodeString += ">";
                }
                else if (entity.startsWith("&lt;"))
                {
                    unicodeString += "<";
                }
                else if (entity.startsWith("&quot;"))
                {
                    unicodeString += "\"";
                }
                else if (entity.startsWith("&apos;"))
                {
                    unicodeString += "'";
                }
                else
                {
                    // Not a known entity: keep the ampersand and the text after it as it is.
                    unicodeString += "&";
                    literal = true;
                }
            }

            // If there is a terminating semicolon ahead...
            if (!literal && xmlString.indexOf(";", this.position) >= 0)
            {
                // Move past the semicolon.
                start = xmlString.indexOf(";", this.position) + 1;
            }
            else
            {
                // Move one character to the right.
                start = this.position + 1;
            }

            // Advance the current position to the & character after the one we just finished
            // reading.
            this.position = xmlString.indexOf("&", start);

            // If another ampersand was found...
            if (this.position > 0)
            {
                // Append everything up to the ampersand we just found.
                unicodeString = unicodeString + xmlString.substring(start, this.position);
            }
        }

        // Return the string with the XML entities changed to Unicode characters.
        return unicodeString + xmlString.substring(start);
    }

    /**
     * Reads the text of the first occurrence of an XML tag at or after an offset in the document.
     *
     * @param offset
     *            The start of the string from which to read.
     *
     * @param tagName
     *            The tag to search for.
     *
     * @return The text within the tag, or null if the tag could not be found.
     */
    public final String getElementText(final int offset, final String tagName)
    {
        // Unlike findStartTag, the opening tag is matched by '<' + tagName alone, so it may carry
        // attributes, and any tag whose name starts with tagName also matches. Returns null only
        // when no opening tag follows offset.
        String result;

        int start = 0;
        int end = 0;

        // Find the opening tag.
        String startTag = "<" + tagName;

        // Search for the opening tag from the given offset.
        start = this.document.indexOf(startTag, offset);

        if (start == -1)
        {
            return null;
        }

        // Find the end of the opening tag.
        start = this.document.indexOf(">", start);

        // Move to the first character after the opening tag.
        start = start + 1;

        // Find the closing XML tag.
        String endTag = "</" + tagName + ">";

        // Find the closing tag.
        end = this.document.indexOf(endTag, start);

        // Copy everything from the end of the opening tag to the closing tag.
        result = this.document.substring(start, end);

        // Convert any escaped XML entities back to plain text.
        result = decodeEntities(result);

        // Return the XML tag's contents.
        return result;
    }
}
