/*
 * Sends an image reference by id and file master id; the constructor sets imageType to
 * "image_group".
 */
package com.calmeren.models;

public class PostImageSend{
	public int id;
	public int fileMasterId;
    public String imageType;

    public PostImageSend(int _id, int _fileMasterId){
        id = _id;
        fileMasterId = _fileMasterId;
        imageType = "image_group";
    }

}
