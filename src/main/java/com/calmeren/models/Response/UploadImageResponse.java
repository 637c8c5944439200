/*
 * Upload result with status code, image height and width, and filemasterId.
 */
package com.calmeren.models.Response;

public class UploadImageResponse {
	public int statusCode;
	public int height;
	public int width;
	public int filemasterId;

	public UploadImageResponse() {
	}
}
