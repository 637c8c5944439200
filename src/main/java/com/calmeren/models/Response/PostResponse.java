/*
 * Data holder carrying a single integer post identifier in a public field.
 */
package com.calmeren.models.Response;

public class PostResponse {
	public int postId;
}
