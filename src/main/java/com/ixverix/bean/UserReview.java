/*
 * Maps one user review to fields for Jackson JSON (userreview_ keys) and SimpleXML elements, with
 * every XML element optional. compareTo parses both timestamps and orders reviews newest first,
 * and it returns 0 when a timestamp is missing or cannot be parsed.
 */
package com.ixverix.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;

@JsonIgnoreProperties(ignoreUnknown = true)
@Element(name = "user_review")
public class UserReview implements Serializable,
		Comparable<UserReview> {
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@JsonProperty("userreview_userName")
	@Element(name = "user_name", required=false)
	private String userName;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty("userreview_timestamp")
	@Element(name = "timestamp", required=false)
	private String timestamp;

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	@JsonProperty("userreview_rating")
	@Element(name = "rating", required=false)
	private String rating;
	
	
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@JsonProperty("userreview_text")
	@Element(name = "text", required=false)
	private String text;



	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@JsonProperty("userreview_imageUrl")
	@Element(name= "user_profile_url", required = false)
	private String imageUrl;

	public String getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
	}


	@JsonProperty("userreview_userPicture")
	@Element(name= "user_picture", required = false)
	private String userPicture;

	/**
	 * A fresh formatter is built on each call. The pattern expects a date, a 24-hour time and a
	 * numeric zone offset. A null timestamp on either side, equal times or a ParseException all
	 * give 0, so such reviews keep no fixed order against others. The later time gives -1: when
	 * this review is newer it sorts before the other.
	 */
	@Override
	public int compareTo(UserReview another) {
		int result =0;
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",Locale.US);
		Date td1 = null,td2 = null;
		try
		{
		    if(this.getTimestamp()!=null && another.getTimestamp()!=null) {
		        td1 = formatter.parse(this.getTimestamp());
				td2 = formatter.parse(another.getTimestamp());
		        
		        if(td1==null || td2==null)
		        	return result;
		        
				if(td1.getTime() >  td2.getTime()){                       
			        result = -1;
			    }else if(td1.getTime() <  td2.getTime()){                       
			        result = 1;
			    }
		    }	
		}catch (ParseException e){
			//Don't crash just because a comparison didn't work because of formatting issues
			return result;
		}
		return result;
	}

}
