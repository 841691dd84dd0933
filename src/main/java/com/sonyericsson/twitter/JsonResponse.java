package com.sonyericsson.twitter;

/**
 * 
 * An engine parsing responses in JSON format and storing parsed text.
 * 
 */
public final class JsonResponse {

	private String m_Text;
	private int m_Index;

	/**
	 * Sets text to be parsed. Error responses and responses with empty
	 * results are not stored.
	 * 
	 * @param response
	 *            parsed text.
	 */
	public final void setText(final String response) {
		
		// Only responses opening with an error object or an empty results array are dropped; null
		// passes through, so later calls on m_Text throw NullPointerException until text is set.
		if (response != null
				&& (response
						.startsWith("{\"error\":\"") || response.startsWith("{\"results\":[]"))) {
			m_Text = null;
		} else {
			m_Text = response;
		}
	}
	
	/**
	 * Looks for stored string starting from given offset for occurrence of next
	 * object in an array.
	 * 
	 * @param offset
	 *            position in stored text from where search beings.
	 * @return index of next object or -1 if none found.
	 */
	public final int findNextObject(final int offset) {
		//
		// Looking for next occurrence of "},{" sequence.
		
		final int index = m_Text.indexOf("},{", offset);		

		// Plus one points past the closing brace, so "a},{b" found at 1 returns 2, the opening
		// brace of the next object.
		return (index < 0) ? index : index + 1;
	}
	
	/**
	 * Looks for stored string starting from given offset for occurrence of
	 * array end.
	 * 
	 * @param offset
	 *            position in stored text from where search beings.
	 * @return index of end of object array or -1 if none found.
	 */
	public final int findArrayEnd(final int offset) {

		final int index = m_Text.indexOf("}]", offset);
		
		// Same shift: the result points at the closing bracket, not the brace.
		return (index < 0) ? index : index + 1;
	}
	
	private static char controlChar(final char c) {
		switch (c) {
		case 'n':
			return '\n';
		case 't':
			return '\t';
		case 'r':
			return '\r';
		default:
			return c;
		}
	}

	private String unescape(final String toUnescape) {

		String unescaped = "";
 
		// 1. Quotes and special characters, if any;
		//
		m_Index = 0;
		int end = 0;
		
		// m_Index is a field, so unescape shares state across calls and is not reentrant.
		m_Index = toUnescape.indexOf("&");
		
		if (m_Index > 0) {
			unescaped = toUnescape.substring(0, m_Index);
		}
		
		while (m_Index >= 0) {
			// Assumes a character follows every ampersand; a trailing one throws
			// StringIndexOutOfBoundsException here.
			boolean entity = true;
			if (toUnescape.charAt(m_Index + 1) == '#') {
				try {
					String tmp = toUnescape.substring(m_Index + 2, 
							toUnescape.indexOf(";", m_Index + 2));
					
					// Numeric references are read as decimal only, so "&#65;" gives 'A'; a parse
					// failure is printed and the reference is dropped from the output.
					int c = Integer.parseInt(tmp, 10);
					unescaped = unescaped.concat(String.valueOf((char)c));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				final String tmp = toUnescape.substring(m_Index);
				// Double-escaped forms must be tested before "&amp;" or they would match it and
				// leave "gt;" behind; adding 6 moves past "&amp;" so the next semicolon found is
				// the inner one.
				if (tmp.startsWith("&amp;amp;") == true) {
					m_Index += 6;
					unescaped = unescaped.concat("&"); 
				} else if (tmp.startsWith("&amp;gt;") == true) {
					m_Index += 6;
					unescaped = unescaped.concat(">");
				} else if (tmp.startsWith("&amp;lt;") == true) {
					m_Index += 6;
					unescaped = unescaped.concat("<");
				} else if (tmp.startsWith("&amp;") == true) {
					unescaped = unescaped.concat("&");
				} else if (tmp.startsWith("&gt;") == true) {
					unescaped = unescaped.concat(">");
				} else if (tmp.startsWith("&lt;") == true) {
					unescaped = unescaped.concat("<");
				} else if (tmp.startsWith("&quot;") == true) {
					unescaped = unescaped.concat("\"");
				} else {
					// none of the above looks like ampersand (&) escape;
					//
					unescaped = unescaped.concat("&");
					entity = false;
				}
			}
			
			// Skips to the next semicolon after the entity; with none left only the ampersand is
			// consumed.
			if (entity && toUnescape.indexOf(";", m_Index) >= 0) {
				end = toUnescape.indexOf(";", m_Index) + 1;
			} else {
				end = m_Index + 1;
			}
			
			m_Index = toUnescape.indexOf("&", end);

			// Greater than zero rather than non-negative is enough because end is at least one
			// here.
			if (m_Index > 0) {
				unescaped = unescaped.concat(toUnescape.substring(end, m_Index));
			}
		}
		
		// Here end marks the first unconsumed character; when no ampersand exists end stays 0 and
		// the whole input is appended.
		unescaped = unescaped.concat(toUnescape.substring(end));
		
		// 2. Now, backslash escapes...
		//
		m_Index = unescaped.indexOf("\\");
		while (m_Index >= 0) {
			if (unescaped.charAt(m_Index + 1) == 'u') {
				final String tmp = unescaped.substring(m_Index + 2, m_Index + 6);
				
				int c = Integer.parseInt(tmp, 16);
				if (m_Index == 0) {
					unescaped = String.valueOf((char) c) + 
					unescaped.substring(m_Index + 6);
				} else {
					unescaped = unescaped.substring(0, m_Index) + String.valueOf((char) c) + 
					unescaped.substring(m_Index + 6);
				}
			} else {
				if (m_Index == 0) {
					unescaped = unescaped.substring(m_Index + 1);
				} else {
					unescaped = unescaped.substring(0, m_Index) + unescaped.substring(m_Index + 1);
				}
				unescaped = unescaped.substring(0, m_Index) + controlChar(unescaped.charAt(m_Index))
					+ unescaped.substring(m_Index + 1);
			}
			
			// Searching from m_Index + 1 skips the character just produced, so an escaped
			// backslash "\\" leaves one backslash and is not reprocessed.
			m_Index = unescaped.indexOf("\\", m_Index + 1);
		} 
		
		return unescaped;
	}

	/**
	 * Searches the stored text, starting from given offset, for a quoted
	 * string value with given name and returns it unescaped.
	 * 
	 * @param offset
	 *            starting from where the value must be searched for in the
	 *            stored text.
	 * @param name
	 *            name of the string value.
	 * 
	 * @return value of string identified by argument <code>name</code>
	 *         or null if it was not found in the text starting
	 *         from given offset.
	 */
	public final String getString(final int offset, final String name) {

		String value = null;
		
		final String item = "\"" + name + "\":\"";
		final int index = m_Text.indexOf(item, offset);

		if (index != -1) {
			final int start = 
				m_Text.indexOf("\":\"", index) + 3;
			
			// A value ends at the nearer of the next quoted key or the object's closing quote and
			// brace; a value containing "\",\"" is cut short.
			int end = m_Text.indexOf("\",\"", start);
			
			final int nextArray = m_Text.indexOf("\"}", start);
			//
			// So, whose end is nearest - next item or end of object?
			
			if (nextArray >= 0) {
				// If neither delimiter is found end stays -1 and substring throws.
				if ((nextArray < end) || (end == -1)) {
					end = nextArray;
				}
			}
				
			value = unescape(m_Text.substring(start, end));
		}
	
		return value;
	}
	
	/**
	 * Searches the stored text, starting from given offset, for an unquoted
	 * value with given name and returns it unescaped.
	 * 
	 * @param offset
	 *            starting from where the value must be searched for in the
	 *            stored text.
	 * @param name
	 *            name of the value.
	 * 
	 * @return value identified by argument <code>name</code>
	 *         or null if it was not found in the text starting
	 *         from given offset.
	 */
	public final String getValue(final int offset, final String name) {

		String value = null;
		
		final String item = "\"" + name + "\":";
		final int index = m_Text.indexOf(item, offset);

		if (index != -1) {
			
			final int start = 
				m_Text.indexOf("\":", index) + 2;
			
			// Unquoted values such as numbers end at the next comma or closing brace, whichever
			// comes first.
			int end = m_Text.indexOf(",", start);
		
			final int nextArray = 
				m_Text.indexOf("}", start);
			//
			// So, whose end is nearest - next item or end of object?
			if (nextArray >= 0) {
				if ((nextArray < end) || (end == -1)) {
					end = nextArray;
				}
			}
				
			value = unescape(m_Text.substring(start, end));
		}
	
		return value;
	}
}
