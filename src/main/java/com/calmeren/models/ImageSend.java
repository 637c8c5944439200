/*
 * Pairs a file name with image content held as a string; both start null.
 */
package com.calmeren.models;

public class ImageSend{
	
	public String FileName;
	public String ImageBinary;

    public ImageSend(){

    }

}
