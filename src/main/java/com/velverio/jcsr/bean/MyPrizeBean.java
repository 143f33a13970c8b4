/*
 * Serializable data holder for a prize the user owns, with a static parse that builds a list of
 * them from a JSON array string. parse reads each element with opt getters, so missing keys become
 * empty strings or 0 instead of errors. The overdue flag is never set by parse.
 */
package com.velverio.jcsr.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPrizeBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String _id;
	private String prizeId;
	private String prizeTypeId;
	private String name;
	private String description;
	private String icon;
	/**
	 * Validity bounds are kept as the raw JSON strings; no date parsing happens here.
	 */
	private String validFrom;
	private String validTo;
	private int exchangeCost;
	/**
	 * parse never sets this, so parsed beans report false until a caller calls setOverdue.
	 */
	private boolean overdue;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getPrizeId()
	{
		return prizeId;
	}

	public void setPrizeId(String prizeId)
	{
		this.prizeId = prizeId;
	}

	public String getPrizeTypeId()
	{
		return prizeTypeId;
	}

	public void setPrizeTypeId(String prizeTypeId)
	{
		this.prizeTypeId = prizeTypeId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public String getValidFrom()
	{
		return validFrom;
	}

	public void setValidFrom(String validFrom)
	{
		this.validFrom = validFrom;
	}

	public String getValidTo()
	{
		return validTo;
	}

	public void setValidTo(String validTo)
	{
		this.validTo = validTo;
	}

	public int getExchangeCost()
	{
		return exchangeCost;
	}

	public void setExchangeCost(int exchangeCost)
	{
		this.exchangeCost = exchangeCost;
	}

	public boolean isOverdue()
	{
		return overdue;
	}

	public void setOverdue(boolean overdue)
	{
		this.overdue = overdue;
	}

	/**
	 * Always returns a non-null list; on malformed JSON it prints the trace and returns whatever
	 * was added before the failure, which may be empty.
	 */
	public static List<MyPrizeBean> parse(String result)
	{
		List<MyPrizeBean> list = new ArrayList<>();
		try
		{
			// The input must be a top-level JSON array; an object string throws JSONException and
			// yields an empty list.
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				// getJSONObject throws if an element is not an object, which ends the loop and
				// keeps the items parsed so far.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				MyPrizeBean prizeBean = new MyPrizeBean();
				prizeBean.set_id(jsonObject.optString("_id"));
				prizeBean.setPrizeId(jsonObject.optString("prizeId"));
				prizeBean.setPrizeTypeId(jsonObject.optString("prizeTypeId"));
				prizeBean.setName(jsonObject.optString("name"));
				prizeBean.setDescription(jsonObject.optString("description"));
				prizeBean.setIcon(jsonObject.optString("icon"));
				prizeBean.setValidFrom(jsonObject.optString("validFrom"));
				prizeBean.setValidTo(jsonObject.optString("validTo"));
				// optInt gives 0 when exchangeCost is absent or non-numeric, and coerces a numeric
				// string such as "5" to 5.
				prizeBean.setExchangeCost(jsonObject.optInt("exchangeCost"));
				list.add(prizeBean);
			}
			return list;
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		return list;
	}
}
