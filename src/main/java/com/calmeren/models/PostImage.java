/*
 * Serializable record of one image attached to a post, holding size, ids, type, tags and
 * bookkeeping fields. The constructors set only id and file master id, plus category in the second
 * one; every other field keeps its default until assigned.
 */
package com.calmeren.models;

import java.io.Serializable;

public class PostImage implements Serializable {
	public int height;
	public int id;
	public int width;
	public int siteId;
	public String title;
    public String imageType;
    public int fileMasterId;
	public String name;
	public String xml;
    public String category;
    public String metaTags;

    public String createdOn;
    public String deletedOn;
    public boolean isDeleted;
    public boolean isNew;
    public String modifiedOn;
    public String order;


	public PostImage(int _id, int _fileMasterId){
		id = _id;
        fileMasterId = _fileMasterId;
    }

    public PostImage(int _id, int _fileMasterId, String cagetogyId){
        id = _id;
        fileMasterId = _fileMasterId;
        category = cagetogyId;
    }

}
