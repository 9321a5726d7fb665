package com.ixverix.services.response;

import com.ixverix.bean.Bottle;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="bottles", strict = false)
public class ResponseBottles extends Resp{

	/**
	 * A venue list's own fields, kept so that the list cached from this answer still names its
	 * venue and banner (a pushed wine list shows them).
	 */
	@Element(name="venue_name", required = false)
	private String venueName;
	@Element(required = false)
	private String banner;
	@Element(name="banner_url", required = false)
	private String bannerUrl;
	@Element(name="list_image", required = false)
	private String listImage;
	
	/**
	 * Bottle elements sit directly under the root with no wrapper element. The list stays null
	 * when none appear.
	 */
	@ElementList(inline=true, name="bottle", required = false)
	private List<Bottle> bottles;

	public List<Bottle> getBottles() {
		return bottles;
	}
}
