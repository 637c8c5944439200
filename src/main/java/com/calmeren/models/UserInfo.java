/*
 * Holds an account's profile, login history and status flags, with every date kept as a string. It
 * has only the default constructor and no methods, so all fields start at their default values
 * until assigned.
 */
package com.calmeren.models;

public class UserInfo{
	public int id;
	public String userName;
	public String description;
	public String passwordQuestion;
	public String nameFirst;
	public String nameLast;
	public String email;
	public String passwordAnswer;
	public String dateStart;
	public String dateEnd;
	public boolean isApproved;
	public boolean isNew;
	public String lastLoginDate;
	public String lastActivityDate;
	public String lastPasswordChangeDate;
	public String lastLockoutDate;
	public boolean isLockedOut;
	public boolean forcePasswordChange;
	public boolean active;
	public boolean isAdmin;
	public String dateUpdated;
	public String dateCreation;
	public boolean isDeleted;


}
