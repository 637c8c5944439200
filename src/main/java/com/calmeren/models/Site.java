/*
 * Holds a site's identity, magazine name and URL settings; toString returns only siteUrl.
 */
package com.calmeren.models;

public class Site {
	public String alias ;
	public int id;
	public boolean isDeleted;
	public boolean isNew;
	public String magazineName;
	public String siteUrl;
	public String urlDelimiter;
    @Override
    public String toString() {
        return siteUrl;
    }
}
