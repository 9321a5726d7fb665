/*
 * Gson answer for venues, split into a meta object and a response object, and standing alone
 * rather than extending Resp. Both fields carry Expose, so a Gson that maps only exposed fields
 * still fills them. The setters allow an answer to be built by hand.
 */
package com.ixverix.services.response;

import com.ixverix.services.object.ResponseVenuesContent;
import com.ixverix.services.object.ResponseVenuesMeta;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseVenues  {
	
	@Expose
	@SerializedName("meta")
	private ResponseVenuesMeta meta;
	
	@Expose
	@SerializedName("response")
	private ResponseVenuesContent response;
	
	public ResponseVenuesMeta getMeta() {
		return meta;
	}
	public void setMeta(ResponseVenuesMeta meta) {
		this.meta = meta;
	}
	public ResponseVenuesContent getResponse() {
		return response;
	}
	public void setResponse(ResponseVenuesContent response) {
		this.response = response;
	}
	

}
