/*
 * Carries the fields for posting one image, with capitalised field names. Order starts at 1 and Id
 * at 0, and the first constructor leaves Id at 0.
 */
package com.calmeren.models;

public class ImagePost{
	public String Category;
	public int FileMasterId;
	public String ImageType;
	public String MetaTags;
	public int Order = 1;
	public int SiteId;
	public String Title;
	public String Name;
	public int Height;
	public int Width;
	public int Id = 0;

    public ImagePost(String category, int fileMasterId, String imageType, String metaTags, int siteId, String title, String name){
        Category = category;
        FileMasterId = fileMasterId;
        ImageType = imageType;
        MetaTags = metaTags;
        SiteId = siteId;
        Title = title;
        Name = name;

    }

    /**
     * Takes an explicit id and no title, so Title is filled from name and both fields hold the
     * same string.
     */
    public ImagePost(String category, int fileMasterId, String imageType, String metaTags, int siteId, int _id, String name){
        Id = _id;
        Category = category;
        FileMasterId = fileMasterId;
        ImageType = imageType;
        MetaTags = metaTags;
        SiteId = siteId;
        Title = name;
        Name = name;

    }
}
