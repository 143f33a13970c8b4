/*
 * Holds one person's profile fields and builds them from a JSON object reply; every value, age
 * included, is kept as a string.
 */
package com.velverio.jcsr.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonProfileBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String nickname;
	private String hometown;
	private String gender;
	private String age;
	private String avatar;
	private String phone;

	public String getNickname()
	{
		return nickname;
	}

	public String getHometown()
	{
		return hometown;
	}

	public String getGender()
	{
		return gender;
	}

	public String getAge()
	{
		return age;
	}

	public String getAvatar()
	{
		return avatar;
	}

	public String getPhone()
	{
		return phone;
	}

	/**
	 * Null when the text is not a profile object.
	 */
	public static PersonProfileBean parse(String result)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(result);
			PersonProfileBean bean = new PersonProfileBean();
			// optString turns each missing key into an empty string, so an object with none of
			// these keys still yields a bean with every field empty. Null comes only when the text
			// does not parse as an object.
			bean.nickname = jsonObject.optString("nickname");
			bean.hometown = jsonObject.optString("hometown");
			bean.gender = jsonObject.optString("gender");
			bean.age = jsonObject.optString("age");
			bean.avatar = jsonObject.optString("avatar");
			bean.phone = jsonObject.optString("phone");
			return bean;
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}
}
