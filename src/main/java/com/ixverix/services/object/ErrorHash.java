/*
 * Collects server validation messages per order field, and Gson parses each field as a list of
 * strings under its JSON key. Each per-field count method turns a null or empty list into 0 and
 * otherwise returns the list's size. getTotalErrors adds all ten counts together. Some getters and
 * count methods are private and exist only to feed that sum.
 */
package com.ixverix.services.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorHash {

    @SerializedName("items")
    private List<String> items;

    @SerializedName("name")
    private List<String> name;

    /**
     * This holds messages about the order's "total" field, not a grand total of errors;
     * getTotalErrorCount counts only this list.
     */
    @SerializedName("total")
    private List<String> total;

    /**
     * These field names keep the JSON's snake_case, and their getters and setters follow that
     * spelling.
     */
    @SerializedName("phone_number")
    private List<String> phone_number;

    @SerializedName("state")
    private List<String> state;

    @SerializedName("street1")
    private List<String> street1;

    @SerializedName("city")
    private List<String> city;

    @SerializedName("zip")
    private List<String> zip;

    @SerializedName("promo_code")
    private List<String> promo_code;

    @SerializedName("fulfillment_method")
    private List<String> fulfillment_method;

    private List<String> getItems() {
        return items;
    }

    /**
     * Each setter replaces a field's whole message list; passing null drops that field's count to
     * zero.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getName() {
        return name;
    }

    public void setName(List<String> name) {
        this.name = name;
    }

    public List<String> getTotal() {
        return total;
    }

    public void setTotal(List<String> total) {
        this.total = total;
    }

    public List<String> getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(List<String> phone_number) {
        this.phone_number = phone_number;
    }

    public List<String> getState() {
        return state;
    }

    public void setState(List<String> state) {
        this.state = state;
    }

    private List<String> getStreet1() {
        return street1;
    }

    public void setStreet1(List<String> street1) {
        this.street1 = street1;
    }

    private List<String> getCity() {
        return city;
    }

    public void setCity(List<String> city) {
        this.city = city;
    }

    public List<String> getZip() {
        return zip;
    }

    public void setZip(List<String> zip) {
        this.zip = zip;
    }

    public List<String> getPromo_code() {
        return promo_code;
    }

    public void setPromo_code(List<String> promo_code) {
        this.promo_code = promo_code;
    }

    public List<String> getFulfillment_method() {
        return fulfillment_method;
    }

    public void setFulfillment_method(List<String> fulfillment_method) {
        this.fulfillment_method = fulfillment_method;
    }

    /**
     * A null list means the server sent no messages for that field, so it counts as zero instead
     * of throwing.
     */
    private int getItemsErrorCount(){return items!=null && !items.isEmpty() ? items.size() : 0;}

    private int getNameErrorCount(){return name!=null && !name.isEmpty() ? name.size() : 0;}

    /**
     * This counts only the "total" field's messages; getTotalErrors gives the sum over every
     * field.
     */
    public int getTotalErrorCount(){return total!=null && !total.isEmpty() ? total.size() : 0;}

    public int getPhoneNumberErrorCount(){return phone_number!=null && !phone_number.isEmpty() ? phone_number.size() : 0;}

    private int getStateErrorCount(){return state!=null && !state.isEmpty() ? state.size() : 0;}

    private int getStreetErrorCount(){return street1!=null && !street1.isEmpty() ? street1.size() : 0;}

    private int getCityErrorCount(){return city!=null && !city.isEmpty() ? city.size() : 0;}

    private int getZipErrorCount(){return zip!=null && !zip.isEmpty() ? zip.size() : 0;}

    public int getPromoCodeErrorCount(){return promo_code!=null && !promo_code.isEmpty() ? promo_code.size() : 0;}

    public int getFulfillmentMethodErrorCount(){return fulfillment_method!=null && !fulfillment_method.isEmpty() ? fulfillment_method.size() : 0;}

    /**
     * Adds up the ten per-field counts. For example, with two messages under "name", one under
     * "zip" and every other list null or empty, the result is 2 + 1 = 3. A result of 0 means no
     * field reported an error.
     */
    public int getTotalErrors(){
        int errorCount;

        errorCount = getItemsErrorCount() + getNameErrorCount() + getTotalErrorCount() +
                getPhoneNumberErrorCount() + getStateErrorCount() + getStreetErrorCount() + getCityErrorCount()
                + getZipErrorCount() + getPromoCodeErrorCount() + getFulfillmentMethodErrorCount();

        return errorCount;
    }

}
