package com.sonyericsson.twitter;

// Simple class for text that has a string and a boolean
public final class TextValue
{
	public String text;
	public String label;
	public boolean enabled;
	
	public TextValue(String label, String text, boolean enabled)
  {
		this.text = text;
		this.label = label;
		this.enabled = enabled;
	}
}
