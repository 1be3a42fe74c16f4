/*
 * Holds a category id and a date range for a request, serialized by Gson under the JSON_KEY_*
 * names and also added to a URL as query parameters. Each date setter keeps the Date for callers
 * and a formatted string for JSON and the URL. Only the strings are serialized because the Date
 * fields are transient. getPreparedUrl strips a page query from the base URL before appending both
 * dates.
 */
package com.zaltafen.pmx_client.models;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestFilter {

	public static final String JSON_KEY_DATE_FROM = "date_from";
	public static final String JSON_KEY_DATE_TO = "date_to";
	public static final String JSON_KEY_CATEGORY_ID = "category_id";

	@SerializedName(value = JSON_KEY_CATEGORY_ID)
	public long mCategoryId;

	private transient Date mDateFrom;

	@SerializedName(value = JSON_KEY_DATE_FROM)
	private String mDateFromAsString;

	private transient Date mDateTo;

	@SerializedName(value = JSON_KEY_DATE_TO)
	private String mDateToAsString;

	public void setDateFrom(Date date) {
		mDateFrom = date;
		mDateFromAsString = formatDate(date);
	}

	public void setDateTo(Date date) {
		mDateTo = date;
		mDateToAsString = formatDate(date);
	}

	/**
	 * Produces a four-digit year, a two-digit month and a two-digit day joined by hyphens, using
	 * the default locale and time zone.
	 */
	public String formatDate(Date dateToFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(dateToFormat);
	}

	public Date getDateFrom() {
		return mDateFrom;
	}

	public Date getDateTo() {
		return mDateTo;
	}

	/**
	 * Both dates must be set; a single date does not count.
	 */
	public boolean hasDates() {
		return mDateFrom != null && mDateTo != null;
	}

	public String getPreparedUrl(String baseUrl) {
		String preparedBaseUrl = prepareBaseUrl(baseUrl);
	    Uri.Builder uriBuilder = Uri.parse(preparedBaseUrl).buildUpon();
	    uriBuilder.appendQueryParameter(JSON_KEY_DATE_FROM, mDateFromAsString);
	    uriBuilder.appendQueryParameter(JSON_KEY_DATE_TO, mDateToAsString);
	    return uriBuilder.build().toString();
	}
	
	/**
	 * Example: "covers?page=3" becomes "covers". Everything from "?page=" onward is removed,
	 * including any later parameters. A null or empty base URL, or one without "?page=", is
	 * returned unchanged.
	 */
	private String prepareBaseUrl(String baseUrl) {
	    return TextUtils.isEmpty(baseUrl) || !baseUrl.contains("?page=") ?
	            baseUrl : baseUrl.substring(0, baseUrl.indexOf("?page="));
		
	}

}
