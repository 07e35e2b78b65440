/*
 * Plain record of a user's account ids, contact details, names each paired with an integer privacy
 * value, birthday, gender flag, height and weight with their units, and tokens.
 */
package com.tallavik.android.nabu.models;

import java.util.Date;

public class Profile {
	public String RazerID;
	public String misoID;
	public String phone;
	public String email;
	public String firstname;
	public int firstname_privacy;
	public String lastname;
	public int lastname_privacy;
	public String nickname;
	public int nickname_privacy;
	public Date birthday;
	public boolean gender;
	public int height;
	public String heightUnit;
	public int weight;
	public String weightUnit;
	public String access_token;
	public String utility_refresh_token;
}
