package com.ixverix.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A named link about a bottle, read from a "source" element. Both values may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Root(name = "source", strict = false)
public class Source implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "url", required = false)
    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
