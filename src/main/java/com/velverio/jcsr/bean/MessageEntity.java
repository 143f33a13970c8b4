/*
 * Holds one mailbox message and builds a list of them from a JSON array reply. The selected flag
 * is not read from JSON; it starts false and changes only through setSelected.
 */
package com.velverio.jcsr.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String _id;
	private String title;
	private String content;
	private String time;
	private boolean selected;

	public String get_id() {
		return _id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getContent()
	{
		return content;
	}

	public String getTime()
	{
		return time;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Null when the text is not a list of messages.
	 */
	public static List<MessageEntity> parse(String result)
	{
		try
		{
			JSONArray jsonArray = new JSONArray(result);
			List<MessageEntity> list = new ArrayList<>();
			// Missing keys become empty strings through optString, and an empty array gives an
			// empty list rather than null.
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				MessageEntity entity = new MessageEntity();
				entity._id = jsonObject.optString("_id");
				entity.title = jsonObject.optString("title");
				entity.content = jsonObject.optString("content");
				// The shown time is the record's "createdAt" value, kept as text without parsing.
				entity.time = jsonObject.optString("createdAt");
				list.add(entity);
			}
			return list;
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		return null;
	}
}
