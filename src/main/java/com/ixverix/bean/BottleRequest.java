/*
 * Plain holder pairing a Bottle with request parameters, a timestamp, an image path and an attempt
 * count; it does no work of its own.
 */
package com.ixverix.bean;

public class BottleRequest {
    private Bottle bottle;
    private String parameters;
    private String timestamp;
    private String imagePath;
    /**
     * Starts at 0 and changes only through setAttempt.
     */
    private int attempt;

    public int getAttempt() {
        return attempt;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public Bottle getBottle() {
        return bottle;
    }

    public void setBottle(Bottle bottle) {
        this.bottle = bottle;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
