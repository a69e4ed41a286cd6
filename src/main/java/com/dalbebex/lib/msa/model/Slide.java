/*
 * Represents one slideshow image with its caption and credit. Slides are built either from an
 * array of objects with url, caption and credit keys, or from three parallel arrays read at the
 * same index. Both builders skip a slide that fails to parse instead of failing the whole list.
 */
package com.dalbebex.lib.msa.model;

import android.text.Html;
import android.text.Spanned;

import com.dalbebex.lib.msa.io.MsaServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slide {
	
	private final String mImage;
	private final String mCaption;
	private final String mCredit;
	
	/**
	 * Only this constructor clears the literal text "null"; the match is case-sensitive and the
	 * image is kept as given.
	 */
	private Slide(String image, String caption, String credit) {
		this.mImage = image;
		this.mCaption = caption.equals("null") ? "" : caption;
		this.mCredit = credit.equals("null") ? "" : credit;
	}
	
	private Slide(JSONObject slide) throws JSONException {
		mImage = slide.getString("url");
		mCaption = slide.getString("caption");
		mCredit = slide.getString("credit");
	}
	
	public static List<Slide> getSlides(MsaServerResponse response) {
		return buildSlides(response.getResults());
	}
	
	public static List<Slide> getSlides(JSONArray results) {
		return buildSlides(results);
	}
	
	public static List<Slide> getSlides(JSONArray captions, JSONArray credits, JSONArray filenames) {
		return buildSlides(captions, credits, filenames);
	}
	
	private static List<Slide> buildSlides(JSONArray results) {
		List<Slide> slides = new ArrayList<Slide>();
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonSlide = results.getJSONObject(i);
				slides.add(new Slide(jsonSlide));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return slides;
	}
	
	private static List<Slide> buildSlides(JSONArray captions, JSONArray credits, JSONArray filenames) {
		List<Slide> slides = new ArrayList<Slide>();
		// The count comes from filenames; if captions or credits is shorter, getString throws for
		// the missing index and that slide is skipped.
		for (int i = 0; i < filenames.length(); i++) {
			try {
				slides.add(new Slide(filenames.getString(i), captions.getString(i), credits.getString(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return slides;
	}

	public String getImage() {
		return mImage;
	}

	public String getCaption() {
		return mCaption;
	}
	
	/**
	 * Parses the caption HTML on every call instead of caching the result.
	 */
	public Spanned getSpannedCaption() {
		return Html.fromHtml(mCaption);
	}
	
	public String getCredit() {
		return mCredit;
	}
}
