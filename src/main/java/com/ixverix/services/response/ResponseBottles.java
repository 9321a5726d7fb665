package com.ixverix.services.response;

import com.ixverix.bean.Bottle;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="bottles", strict = false)
public class ResponseBottles extends Resp{
	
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
