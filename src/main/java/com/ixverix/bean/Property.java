/*
 * Maps an XML property element for the Simple framework to four optional child elements: name,
 * value, filters and key. Each is left null when absent. The filters element is stored in the
 * field filter and exposed through getFilters and setFilters.
 */
package com.ixverix.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;

@Element(name = "property")
public class Property implements Serializable {

    public String getName() {
        return name;
    }

    public void setName(String _value) {
        this.name = _value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String _value) {
        this.value = _value;
    }

    public Filter getFilters() {
        return filter;
    }

    public void setFilters(Filter _value) {
        this.filter = _value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String _value) {
        this.key = _value;
    }

    @Element(name = "name", required=false)
    String name;
    @Element(name = "value", required=false)
    String value;
    @Element(name = "filters", required=false)
    Filter filter;
    @Element(name = "key", required=false)
    String key;

}
