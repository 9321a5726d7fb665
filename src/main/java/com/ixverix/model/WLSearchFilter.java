/*
 * Wraps a search choice, given either as a Filter or as a Property whose filters are adopted, and
 * getSearchParams turns it into request parameters. Because the Property constructor sets the
 * filter through setProperty, a property that has filters yields grape, region and style
 * parameters rather than its own key and value.
 */
package com.ixverix.model;

import com.ixverix.bean.Filter;
import com.ixverix.bean.Property;
import com.ixverix.utilities.StringUtils;

import java.util.HashMap;

public class WLSearchFilter {
	
	private int imageFilter;
	private Property property;
	private Filter filter;
	
	/**
	 * Leaves property null, so getName and getValue throw, and getSearchParams needs filters to be
	 * non-null.
	 */
	public WLSearchFilter(int filtered, Filter filters) {
		this.imageFilter = filtered;
		this.filter = filters;
	}
	
	public WLSearchFilter(int filtered, Property property) {
		this.imageFilter = filtered;
		this.setProperty(property);
	}

	public int getImageFilter() {
		return imageFilter;
	}

	public void setImageFilter(int imageFilter) {
		this.imageFilter = imageFilter;
	}

	/**
	 * property must be non-null. Any filter already set is overwritten with the property's own
	 * filters, which may be null.
	 */
	public void setProperty(Property property) {
		this.property = property;
		this.setFilter(property.getFilters());
	}
	
	public Property getProperty() {
		return property;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public String getName() {
		return property.getName();
	}
	
	public String getValue() {
		return property.getValue();
	}
	
	/**
	 * With a filter, adds only the non-blank grape, region and style: grape "Merlot" with a blank
	 * region gives {grape=Merlot}, and an all-blank filter gives an empty map. Without a filter,
	 * uses the property's lowercased key: key "Color" and value "Red" give {color=Red}.
	 */
	public HashMap<String, String> getSearchParams() {
		HashMap<String, String> mParams = new HashMap<String, String>();
		if (filter != null) {
			String grape = filter.getGrape();
			String region = filter.getRegion();
			String style = filter.getStyle();
			
			if (!StringUtils.isBlank(grape)) {
				mParams.put("grape", grape);
			}
			
			if (!StringUtils.isBlank(region)) {
				mParams.put("region", region);	
			}
			
			if (!StringUtils.isBlank(style)) {
				mParams.put("style", style);
			}
		} else {
			mParams.put(property.getKey().toLowerCase(), property.getValue());	
		}
		
		return mParams;
	}
}
