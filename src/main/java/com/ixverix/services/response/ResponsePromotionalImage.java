/*
 * Gson answer holding a promotional text and an image string, read from promotional_text and
 * promotional_image, beside the shared Resp keys.
 */
package com.ixverix.services.response;

import com.google.gson.annotations.SerializedName;

public class ResponsePromotionalImage  extends  Resp{
	
	@SerializedName("promotional_text")
	private String promotionalText;
	
	public String getPromotionalText() {
		return promotionalText;
	}

	@SerializedName("promotional_image")
	private String promotionalImage;
	
	public String getPromotionalImage() {
		return promotionalImage;
	}

}
