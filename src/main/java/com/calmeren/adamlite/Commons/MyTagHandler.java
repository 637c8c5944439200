/*
 * Adds a newline when an li, ol or ul tag opens or closes, unless the text is still empty or
 * already ends with one. This way list items never run together.
 */
package com.calmeren.adamlite.Commons;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Html.fromHtml hands this the list tags it does not know itself; each list item then starts on a
 * line of its own.
 */
public class MyTagHandler implements Html.TagHandler {
	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		boolean list = tag.equalsIgnoreCase("li") || tag.equalsIgnoreCase("ol") || tag.equalsIgnoreCase("ul");
		if (list && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
