/*
 * Holds an editable, serializable post with its images and server bookkeeping fields. The copy
 * constructor and compare work on the same four text fields: title, subtitle, body and target key
 * phrase. Comparing a copy with its source therefore shows whether any of those four were changed.
 * getDate reformats createdOn for display.
 */
package com.calmeren.models;

import com.calmeren.adamlite.Apps.App;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Post implements Serializable {
	public int id;
	public String title;
	public String subtitle;
	public String promoTeaser;
	public String body;
	public int categoryId;
	public int siteId;
	public int promoCmsId = 0;
	public boolean isNew;
    public ArrayList<PostImage> postImages;
    public int imageCount;

    public int statusId;
    public String versionNumber;
    public int userId;
    public String name;
    public String deletedOn;
    public String createdOn;
    public String order;
    public String xml;
    public String targetkeyPhrase;
    public String modifiedOn;
    public boolean isDeleted;
    public String slug;


    /**
     * Text fields start empty rather than null, so compare can call equals on them, and categoryId
     * starts at -1 rather than 0.
     */
    public Post(int _siteId, int _userId){
        siteId = _siteId;
        userId = _userId;
        title = "";
        subtitle = "";
        body = "";
        targetkeyPhrase = "";
        categoryId = -1;
    }

    // copy constructor
    public Post(Post post)
    {
        title = post.title;
        subtitle = post.subtitle;
        body = post.body;
        targetkeyPhrase = post.targetkeyPhrase;
    }

    /*Parsing date and time from 2013-09-23T12:37:32.103 to 09-23-13*/
    public String getDate()
    {
        String result = "";
        // The pattern stops at seconds; parse reads from the start of the string and ignores the
        // trailing fraction such as ".103".
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try{
            Date _currentDate = myFmt.parse(this.createdOn);

            SimpleDateFormat fmt1 = new SimpleDateFormat("MM-dd-yy");
            result = fmt1.format(_currentDate);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    public boolean compare(Post post)
    {
        App.Log("Compare" +this.title + " " + post.title);

        // Equal only when all four text fields match exactly; other fields such as category or
        // images are not checked.
        return this.title.equals(post.title) && this.body.equals(post.body) && this.subtitle.equals(post.subtitle) && this.targetkeyPhrase.equals(post.targetkeyPhrase);

    }
}
