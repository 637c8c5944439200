/*
 * Data holder whose data array of Site items stays null until assigned.
 */
package com.calmeren.models.Response;

import com.calmeren.models.Site;

public class SitesResponse {
	public Site[] data;
}
