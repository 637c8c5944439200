/*
 * Builds an outgoing copy of a Post with capitalised field names and copies every Post field
 * across one to one. Images are converted to PostImageSend entries that carry only id and file
 * master id, so their other fields are dropped. Each converted entry gets imageType "image_group".
 */
package com.calmeren.models;

import java.util.ArrayList;

public class PostSend{
	public String Title;
	public String Subtitle;
	public int CategoryId;
	public int SiteId;
	public String Body;
	public String TargetkeyPhrase;
    public ArrayList<PostImageSend> PostImages;
	public String Slug;
    public int PromoCmsId = 0;
    public int StatusId;
    public String VersionNumber;
    public int UserId;
    public String Name;
    public String DeletedOn;
    public String CreatedOn;
    public String Order;
    public String Xml;
    public int Id;
    public boolean IsNew;
    public boolean IsDeleted;
    public String ModifiedOn;
    public int ImageCount;
    public String PromoTeaser;


    public PostSend(Post post){
        Title = post.title;
        Subtitle = post.subtitle;
        CategoryId = post.categoryId;
        SiteId = post.siteId;
        Body = post.body;
        TargetkeyPhrase = post.targetkeyPhrase;
        Slug = post.slug;
        PromoCmsId = post.promoCmsId;
        // PostImages is never null after construction: a post without an image list yields an
        // empty list.
        PostImages = new ArrayList<PostImageSend>();
        if(post.postImages != null)
            for(PostImage item : post.postImages)
            {
                PostImages.add(new PostImageSend(item.id, item.fileMasterId));
            }

        StatusId = post.statusId;
        // ImageCount is copied as stored, not recomputed from the list, so it can differ from
        // PostImages.size().
        ImageCount = post.imageCount;
        VersionNumber = post.versionNumber;
        UserId = post.userId;
        PromoTeaser = post.promoTeaser;
        Name = post.name;
        ModifiedOn = post.modifiedOn;
        DeletedOn = post.deletedOn;
        CreatedOn = post.createdOn;
        Order = post.order;
        Xml = post.xml;
        Id = post.id;
        IsNew = post.isNew;
        IsDeleted = post.isDeleted;
       }
}
