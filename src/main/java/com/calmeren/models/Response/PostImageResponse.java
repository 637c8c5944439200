/*
 * Data holder carrying a single integer image identifier in a public field.
 */
package com.calmeren.models.Response;

public class PostImageResponse {
	public int imageId;
}
