/*
 * Plain data holder carrying one error message string in a public field.
 */
package com.calmeren.models.Response;

public class ErrorResponse {
	public String message;
}
