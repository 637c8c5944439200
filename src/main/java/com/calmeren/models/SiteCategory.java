/*
 * Holds one category of a site, including its parent id, full path, article count and flags.
 * toString returns only the name. isActive is an int, while the other flags are booleans.
 */
package com.calmeren.models;

public class SiteCategory {
	 public String alias;
	 public int articleCount;
	 public String description;
	 public String fullPath;
	 public boolean hasChildren;
	 public int id;
	 public int isActive;
	 public boolean isDeleted;
	 public boolean isNew;
	 public String name;
	 public int parentId;
	 public String shortDescription;
	 public int siteId;
	 public String sortOrder;
	
    @Override 
    public String toString() {
    	
        return name; 
    }
    
	
}
