/*
 * Maps one XML element named "bottle" to this class; strict = false makes Simple ignore elements
 * not declared here. Every field is an optional String, so a missing element leaves null, and
 * numeric-looking values such as cork_rating, bottle_count, paid_per_bottle, latitude and
 * longitude are not parsed or checked during deserialization. No constructor, accessor or method
 * is declared, so these private fields are read and written by Simple through reflection.
 */
package com.ixverix.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root name differs from the class name, so this class binds to documents whose root is
 * "bottle".
 */
@Root(name = "bottle", strict = false)
public class Cork {

    @Element(name = "id", required = false)
    private String id;

    @Element(name = "cork_rating", required = false)
    private String cork_rating;

    @Element(name = "drank", required = false)
    private String drank;

    @Element(name = "want", required = false)
    private String want;

    @Element(name = "paid_per_bottle", required = false)
    private String paid_per_bottle;

    @Element(name = "bottle_count", required = false)
    private String bottle_count;

    @Element(name = "own", required = false)
    private String own;

    @Element(name = "description", required = false)
    private String description;


    @Element(name = "purchased_at", required = false)
    private String purchased_at;


    @Element(name = "uuid", required = false)
    private String uuid;


    @Element(name = "ordered", required = false)
    private String ordered;


    /**
     * Kept apart from original_bottle_id at 770; the two are separate elements and no code here
     * links them.
     */
    @Element(name = "bottle_id", required = false)
    private String bottle_id;



    @Element(name = "alcohol_content", required = false)
    private String alcohol_content;


    @Element(name = "deleted_at", required = false)
    private String deleted_at;


    @Element(name = "tag", required = false)
    private String tag;

    @Element(name = "bottle_size", required = false)
    private String bottle_size;

    @Element(name = "confident_year", required = false)
    private String confident_year;


    @Element(name = "label_content_type", required = false)
    private String label_content_type;

    @Element(name = "user_region", required = false)
    private String user_region;

    @Element(name = "cellar_location", required = false)
    private String cellar_location;

    @Element(name = "original_bottle_id", required = false)
    private String original_bottle_id;


    @Element(name = "created_at", required = false)
    private String created_at;

    @Element(name = "location", required = false)
    private String location;

    @Element(name = "label_update_at", required = false)
    private String label_update_at;


    @Element(name = "update_at", required = false)
    private String update_at;


    @Element(name = "user_price", required = false)
    private String user_price;


    @Element(name = "experienced_at", required = false)
    private String experienced_at;


    @Element(name = "user_style", required = false)
    private String user_style;

    @Element(name = "label_processing", required = false)
    private String label_processing;

    @Element(name = "secondary_varietals", required = false)
    private String secondary_varietals;


    @Element(name = "user_drink_by", required = false)
    private String user_drink_by;


    @Element(name = "user_name", required = false)
    private String user_name;



    @Element(name = "poi", required = false)
    private String poi;


    @Element(name = "user_year", required = false)
    private String user_year;


    @Element(name = "referer", required = false)
    private String referer;


    /**
     * The element name is matched literally against the incoming XML, so this spelling must stay
     * as the server sends it; changing it would leave the field null.
     */
    @Element(name = "user_date_purcahsed", required = false)
    private String user_date_purcahsed;


    @Element(name = "search_request_id", required = false)
    private String search_request_id;


    @Element(name = "public_note", required = false)
    private String public_note;

    @Element(name = "user_grape", required = false)
    private String user_grape;


    @Element(name = "label_file_size", required = false)
    private String label_file_size;


    @Element(name = "venue_id", required = false)
    private String venue_id;


    @Element(name = "user_id", required = false)
    private String user_id;

    @Element(name = "label_file_name", required = false)
    private String label_file_name;


    @Element(name = "venue_identifier", required = false)
    private String venue_identifier;

    /**
     * Kept as text, so coordinates are stored exactly as received, and any conversion to numbers
     * has to happen wherever they are used.
     */
    @Element(name = "latitude", required = false)
    private String latitude;


    @Element(name = "longitude", required = false)
    private String longitude;


    @Element(name = "location_url", required = false)
    private String location_url;
}
