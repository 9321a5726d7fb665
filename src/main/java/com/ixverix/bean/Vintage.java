/*
 * Describes one vintage of a wine for SimpleXML and Jackson: year, bottle id and URL, sale flag
 * and a few display fields. Prices are fetched through BottleAPI on demand and cached in fields
 * that Jackson ignores. compareTo sorts by parsed year, highest first. initWithBottle and
 * initWithVintage build new instances by copying selected fields from another object.
 */
package com.ixverix.bean;

import android.content.Context;

import com.ixverix.services.utils.BottleAPI;
import com.ixverix.utilities.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;
import java.util.Locale;

import org.simpleframework.xml.Element;

@JsonIgnoreProperties(ignoreUnknown = true)
@Element(name = "other_vintage")
public class Vintage implements
		Serializable,Comparable<Vintage> {
	private static final long serialVersionUID = 1L;

	public String getYear() {
		return year;
	}

	/**
	 * Clearing formattedYear makes the next getFormattedYear call derive it again from the new
	 * year.
	 */
	public void setYear(String year) {
		this.year = year;
		
		this.formattedYear  = null;
	}

	@Element(name = "year", required=false)
	private String year;

	public String getBottleId() {
		return bottleId;
	}

	public void setBottleId(String bottleId) {
		this.bottleId = bottleId;
	}

	@Element(name = "bottle_id", required=false)
	private String bottleId;

	public String getBottleUrl() {
		return bottleUrl;
	}

	public void setBottleUrl(String bottleUrl) {
		this.bottleUrl = bottleUrl;
	}

	@Element(name = "bottle_url", required=false)
	private String bottleUrl;
	
	@JsonIgnore(true)
	private String retailPrice;
	
	public String getRetailPrice() {
		return retailPrice;
	}

	public void setRetailPrice(String retailPrice) {
		this.retailPrice = retailPrice;
	}

	/**
	 * These setters can fill the price caches directly, and a non-empty value stops the matching
	 * lookup from calling BottleAPI.
	 */
	public void setAvgRetailPrice(String avgRetailPrice){
		this.avgRetailPrice = avgRetailPrice;
	}

	public void setIxverixRetailPrice(String ixverixRetailPrice){
		this.ixverixRetailPrice = ixverixRetailPrice;
	}

	/**
	 * Null or empty gives ""; any other value is trimmed and lowercased, so " True " reads as
	 * "true".
	 */
	public String getForSale() {
		String finalStr = "";
		if(forSale!=null && forSale.length()!=0){
			finalStr = forSale.trim().toLowerCase(Locale.US);
		}
		return finalStr;
	}

	public void setForSale(String forSale) {
		this.forSale = forSale;
	}

	public String getShippingSpeed() {
		return shippingSpeed;
	}

	public void setShippingSpeed(String shippingSpeed) {
		this.shippingSpeed = shippingSpeed;
	}

	@JsonIgnore(true)
	private String avgRetailPrice;

	@JsonIgnore(true) 
	private String ixverixRetailPrice;

	@Element(name = "for_sale", required=false)
	private String forSale;
	
	private String shippingSpeed;
	
	/**
	 * With forChangeVintage true only winery_url and style are copied, leaving year, bottle id,
	 * URL and sale flag null.
	 */
	public static Vintage initWithBottle(Bottle bottle,boolean forChangeVintage) {
		Vintage vintage = new Vintage();
		
		if(!forChangeVintage){
			vintage.setYear(bottle.getYear());
			vintage.setBottleId(bottle.getBottle_id());
			vintage.setBottleUrl(bottle.getBottle_url());
			vintage.setForSale(bottle.getFor_sale());
		}
		vintage.setWinery_url(bottle.getWinery_url());
		vintage.setStyle(bottle.getStyle());
		
		vintage.setFormattedYear(null);
		

		return vintage;
	}

	public String getWinery_url() {
		return winery_url;
	}

	public void setWinery_url(String winery_url) {
		this.winery_url = winery_url;
	}

	private String winery_url;

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	private String style;

	public String getFormattedYear(){
		//Cache the year formatting
		if(formattedYear==null){
			if(mayHaveYear()) {
				formattedYear = year;
			} else {
				formattedYear = "";
			}
		}



		return formattedYear;
	}

	public void setFormattedYear(String formattedYear) {
		this.formattedYear = formattedYear;
	}

	private String formattedYear;

	/**
	 * Treats the literal text "(null)" as no year, so getFormattedYear gives "" for it.
	 */
	private boolean mayHaveYear() {
		return year != null && year.length() != 0 && !year.equals("(null)");
	}


	@Override
	public int compareTo(Vintage another) {
		String timestamp1 = this.getYear();
		//Non-breaking spaces are normalized; “current” and “NV” count as year 0
		if (timestamp1 != null) {
			timestamp1 = timestamp1.trim();
			// A non-breaking space becomes a normal space, and the second trim removes any that
			// were at the ends.
			char c = (char) 160;
			timestamp1 = timestamp1.replace(String.valueOf(c), " ");
			timestamp1 = timestamp1.trim();
		}
		int t1 = 0;

		try {
			// Text that is not an integer, such as "N/A", throws, prints a stack trace and leaves
			// the year at 0.
			if (timestamp1 != null && timestamp1.length() > 0 && !timestamp1.equalsIgnoreCase("current") && !timestamp1.equalsIgnoreCase("NV"))
				t1 = Integer.parseInt(timestamp1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String timestamp2 = another.getYear();
		//Non-breaking spaces are normalized; “current” and “NV” count as year 0
		if (timestamp2 != null) {
			timestamp2 = timestamp2.trim();
			char c = (char) 160;
			timestamp2 = timestamp2.replace(String.valueOf(c), " ");
			timestamp2 = timestamp2.trim();
		}
		int t2 = 0;
		try {
			if (timestamp2 != null && timestamp2.length() > 0 && !timestamp2.equalsIgnoreCase("current") && !timestamp2.equalsIgnoreCase("NV"))
				t2 = Integer.parseInt(timestamp2.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Higher years sort first: with this year 10 and the other 15 the result is 5, so this
		// vintage comes after the other. Years counted as 0 sort last.
		return (t2 - t1);
	}

	/**
	 * True only when the price parses to a number above zero. A value like "$12" fails to parse
	 * and gives false. It may call BottleAPI through ixverix_retail_price.
	 */
	public boolean hasRetailPrice(Context ctx) {
		boolean returnVal = false;
		try{
			String price = this.ixverix_retail_price(ctx);
			float dollar = 0;
			if(price!=null && price.length()!=0)
			{
				dollar = Float.parseFloat(price);
			}
			if(dollar>0){
				returnVal = true;
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		return returnVal;
	}


	/**
	 * A null lookup result returns "" and is not cached, so the next call asks BottleAPI again; an
	 * empty result is also looked up again because the cache check needs length above zero.
	 */
	public String ixverix_retail_price(Context ctx) {
		String returnVal = "";
		
		// Caching added
		if(ixverixRetailPrice!=null && ixverixRetailPrice.length()>0){
			returnVal = ixverixRetailPrice;
		}else{
			BottleAPI bottleAPI = new BottleAPI(ctx);
			// bottleId is passed as it is, even when null.
			String retailPrice = bottleAPI.getIxverixRetailPriceForBottleId(bottleId);
			
			if(retailPrice != null){
				returnVal = retailPrice;
				
				ixverixRetailPrice = retailPrice;
			}
		}
		return returnVal;
	}

	/**
	 * Same caching rule as ixverix_retail_price, using the average price lookup.
	 */
	public String average_retail_price(Context ctx) {
		String returnVal = "";
		
		// Caching added
		if(avgRetailPrice!=null && avgRetailPrice.length()>0){
			returnVal = avgRetailPrice;
		}else{
			BottleAPI bottleAPI = new BottleAPI(ctx);
			String averagePrice = bottleAPI.getAverageRetailPriceForBottleId(bottleId);
			
			if(averagePrice != null){
				returnVal = averagePrice;
				
				avgRetailPrice = averagePrice;
			}
		}
		return returnVal;
	}
	
	@Override
	public String toString() {
		String result = null;
		try {
			result = JsonUtils.defaultMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return super.toString();
		}

		return result;
	}

	/**
	 * Copies the normalized sale value from getForSale. Winery URL, style, prices and display
	 * price are not copied.
	 */
	public static Vintage initWithVintage(Vintage iVintage) {
		Vintage vintage = new Vintage();
		vintage.setYear(iVintage.getYear());
		vintage.setBottleId(iVintage.getBottleId());
		vintage.setBottleUrl(iVintage.getBottleUrl());
		vintage.setForSale(iVintage.getForSale());
		
		vintage.setFormattedYear(null);

		return vintage;
	}


	/**
	 * True for any non-empty string, including one made of spaces.
	 */
	public boolean hasDisplayPrice() {
		return displayPrice != null && displayPrice.length() != 0;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	private String displayPrice;


	/**
	 * Reads the raw field, not getForSale, so only exactly "true" passes; "TRUE" or " true" gives
	 * false here even though getForSale reads them as "true".
	 */
	public boolean checkforSale(){
		boolean canForSale = (forSale != null && forSale.equals("true"));
		return canForSale;
	}

}
