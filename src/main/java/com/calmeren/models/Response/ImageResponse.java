/*
 * Empty data class with no fields or behavior of its own.
 */
package com.calmeren.models.Response;

public class ImageResponse {
	
}
