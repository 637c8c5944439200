/*
 * Data holder whose data array of SiteCategory items stays null until assigned.
 */
package com.calmeren.models.Response;

import com.calmeren.models.SiteCategory;

public class SiteCategoriesResponse {
	public SiteCategory[] data;
}
