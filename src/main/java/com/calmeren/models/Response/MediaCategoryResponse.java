/*
 * Wraps a list of MediaCategory items; the constructor creates the list empty rather than leaving
 * it null.
 */
package com.calmeren.models.Response;

import com.calmeren.models.MediaCategory;

import java.util.ArrayList;

public class MediaCategoryResponse {
	public ArrayList<MediaCategory> categories;
	
	public MediaCategoryResponse() {
		categories = new ArrayList<MediaCategory>();
	}
}
