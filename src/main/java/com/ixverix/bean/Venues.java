package com.ixverix.bean;

/**
 * A place near the user from the venue search: where a bottle was had. Distance is in metres, as
 * text. Venues sort nearest first; one without a distance (the "add custom location" placeholder,
 * or a previous location) counts as 0, so it keeps its place at the top.
 */
public class Venues implements Comparable<Venues> {

    private String id;
    private String name;
    private String address;
    private String city;
    private String state;
    private String country;
    private String cc;
    private String lat;
    private String lng;
    private String distance;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(Venues another) {
        return Double.compare(distanceInMetres(), another.distanceInMetres());
    }

    private double distanceInMetres() {
        try {
            return Double.parseDouble(distance);
        } catch (Exception e) {
            // null, "" or any text that is not a number
            return 0;
        }
    }
}
