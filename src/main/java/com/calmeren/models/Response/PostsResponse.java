/*
 * Holds a list of posts with a total record count; the constructor creates the list empty, not
 * null.
 */
package com.calmeren.models.Response;

import com.calmeren.models.Post;

import java.util.ArrayList;

public class PostsResponse {
	public int iTotalRecords;
	public ArrayList<Post> posts;
	
	public PostsResponse() {
		posts = new ArrayList<Post>();
	}
}
