/*
 * Pulls values out of a JSON response by searching its text rather than building a tree. setJson
 * stores the text, and every other public method searches it from a caller-supplied start index.
 * findNextObject and findNextArrayEnd step that index from one object to the next, and getString
 * and getRawValue read a named field at or after it. Both readers pass the extracted text through
 * unescape, which uses the position field as its scan cursor.
 */
package com.sonyericsson.twitter;

public final class JsonDocument
{
    private String  json;
    private int     position;

    /**
     * Responses that begin with an error member or an empty results array are stored as null, so
     * they are treated the same as having no document at all.
     */
    public final void setJson(String jsonString)
    {
        if ((jsonString != null) &&
                (jsonString.startsWith("{\"error\":\"") || jsonString.startsWith("{\"results\":[]")))
            json = null;
        else
            json = jsonString;
    }

    /**
     * Returns the offset just past the closing brace of the object that a "},{" boundary ends,
     * which is the separating comma, or -1 when no boundary follows startIndex.
     */
    public final int findNextObject(int startIndex)
    {
        int splitIndex = json.indexOf("},{", startIndex);
        if (splitIndex < 0)
            return splitIndex;
        return splitIndex + 1;
    }

    /**
     * Returns the offset of the ']' in the first "}]" at or after startIndex, or -1 if there is
     * none.
     */
    public final int findNextArrayEnd(int startIndex)
    {
        int arrayIndex = json.indexOf("}]", startIndex);
        if (arrayIndex < 0)
            return arrayIndex;
        return arrayIndex + 1;
    }

    // Decodes HTML entities, numeric character references and backslash escapes
    private String unescape(String str)
    {
        int lastAmp;
        // Entities are decoded in a first pass into tmp and backslash escapes in a second pass
        // over that result. position is overwritten on every call.
        position = 0;
        String tmp = "";
        position = str.indexOf("&");
        if (position > 0)
            tmp = str.substring(0, position);
        lastAmp = 0;
        while (position >= 0) {
            String nextAmp = tmp;
            boolean bareAmp = false;
            // A numeric reference is read as decimal between "&#" and ';', so "&#65;" becomes "A".
            if (str.charAt(position + 1) == '#') {
                int entsize = str.indexOf(";", position + 2);
                try {
                    int value = Integer.parseInt(str.substring(position + 2, entsize), 10);
                    nextAmp = new StringBuffer().append(tmp).append(String.valueOf((char) value)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String restStr = str.substring(position);
                // Doubly escaped entities move position forward by 6 so the next ';' search skips
                // the inner one. For "&amp;amp;" at p, position becomes p+6, the ';' found is at
                // p+8, and copying resumes at p+9 with a single '&' emitted.
                if (restStr.startsWith("&amp;amp;")) {
                    position += 6;
                    nextAmp = new StringBuffer().append(tmp).append("&").toString();
                } else if (restStr.startsWith("&amp;gt;")) {
                    position += 6;
                    nextAmp = new StringBuffer().append(tmp).append(">").toString();
                } else if (restStr.startsWith("&amp;lt;")) {
                    position += 6;
                    nextAmp = new StringBuffer().append(tmp).append("<").toString();
                } else if (restStr.startsWith("&amp;")) {
                    nextAmp = new StringBuffer().append(tmp).append("&").toString();
                } else if (restStr.startsWith("&gt;")) {
                    nextAmp = new StringBuffer().append(tmp).append(">").toString();
                } else if (restStr.startsWith("&lt;")) {
                    nextAmp = new StringBuffer().append(tmp).append("<").toString();
                } else if (restStr.startsWith("&quot;")) {
                    nextAmp = new StringBuffer().append(tmp).append("\"").toString();
                } else {
                    nextAmp = new StringBuffer().append(tmp).append("&").toString();
                    bareAmp = true;
                }
            }
            tmp = nextAmp;
            // lastAmp marks where literal copying resumes: just past the entity's ';', or one
            // character past a bare '&'.
            if (!bareAmp && str.indexOf(";", position) >= 0)
                lastAmp = str.indexOf(";", position) + 1;
            else
                lastAmp = position + 1;
            position = str.indexOf("&", lastAmp);
            if (position > 0)
                tmp = tmp.concat(str.substring(lastAmp, position));
        }
        tmp = new StringBuffer().append(tmp).append(str.substring(lastAmp)).toString();
        str = tmp;
        for (position = str.indexOf("\\"); position >= 0; position = str.indexOf("\\", position + 1)) {
            if (str.charAt(position + 1) == 'u') {
                int unicode = Integer.parseInt(str.substring(position + 2, position + 6), 16);
                if (position == 0) {
                    str = new StringBuffer().append(String.valueOf((char) unicode)).append(str.substring(position + 6)).toString();
                } else {
                    str = new StringBuffer().append(str.substring(0, position)).append(String.valueOf((char) unicode)).append(str.substring(position + 6)).toString();
                }
            } else if (str.charAt(position + 1) == 'n' || str.charAt(position + 1) == 't') {
                char control = str.charAt(position + 1) == 'n' ? '\n' : '\t';
                str = new StringBuffer().append(str.substring(0, position)).append(control).append(str.substring(position + 2)).toString();
            } else if (position == 0) {
                str = str.substring(position + 1);
            } else {
                str = new StringBuffer().append(str.substring(0, position)).append(str.substring(position + 1)).toString();
            }
        }
        return str;
    }

    /**
     * The value runs from just after "name":" to the nearer of "," and "}. For {"a":"x","b":"y"}
     * and name a, this returns "x". Returns null if the field is absent after startIndex.
     */
    public final String getString(int startIndex, String name)
    {
        String tag = new StringBuffer().append("\"").append(name).append("\":\"").toString();
        int i = json.indexOf(tag, startIndex);
        if (i == -1)
            return null;
        i = json.indexOf("\":\"", i);
        int start = i + 3;
        int end = -1;
        end = json.indexOf("\",\"", start);
        int object_end = json.indexOf("\"}", start);
        if ((object_end >= 0) && (object_end < end || end == -1))
            end = object_end;
        return unescape(json.substring(start, end));
    }

    /**
     * Reads an unquoted value such as a number or boolean, ending at the next ',' or '}'. For
     * {"id":123} this returns "123".
     */
    public final String getRawValue(int startIndex, String name)
    {
        String tag = new StringBuffer().append("\"").append(name).append("\":").toString();
        int i = json.indexOf(tag, startIndex);
        if (i == -1)
            return null;
        int start = json.indexOf("\":", i) + 2;
        int end = json.indexOf(",", start);
        int object_end = json.indexOf("}", start);
        if ((object_end >= 0) && (object_end < end || end == -1))
            end = object_end;
        return unescape(json.substring(start, end));
    }
}
