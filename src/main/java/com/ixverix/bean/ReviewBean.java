/*
 * Simple XML maps each child element of a "review" element onto a string field by name.
 * strict=false skips elements with no field, and required=false leaves an absent element as null.
 * JsonIgnoreProperties likewise lets Jackson skip unknown properties when the class is read from
 * JSON.
 */
package com.ixverix.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A published review of a bottle, read from a "review" element. Every value may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Root(name = "review", strict = false)
public class ReviewBean implements Serializable {
    /**
     * A fixed serialVersionUID stops the Java serialization id from being recomputed whenever the
     * class changes, so it is only changed on purpose.
     */
    private static final long serialVersionUID = 1L;

    @Element(name = "publisher", required = false)
    private String publisher;

    @Element(name = "rating", required = false)
    private String rating;

    @Element(name = "review_source", required = false)
    private String review_source;

    @Element(name = "review_category", required = false)
    private String review_category;

    @Element(name = "text", required = false)
    private String text;

    @Element(name = "url", required = false)
    private String url;

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReview_source() {
        return review_source;
    }

    public void setReview_source(String review_source) {
        this.review_source = review_source;
    }

    public void setReview_category(String review_category) {
        this.review_category = review_category;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
