/*
 * Gson answer for a wine-list order: the order under data, plus errors, an error message, an error
 * hash parsed into an ErrorHash object, and flash messages. It does not extend Resp, whose
 * error_hash is a plain string.
 */
package com.ixverix.services.response;

import com.ixverix.bean.Flash;
import com.ixverix.model.WLOrder;
import com.ixverix.services.object.ErrorHash;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseWLOrder {
	@SerializedName("data")
    WLOrder data;
	
	@SerializedName("errors")
    List<String> errors;
	
	@SerializedName("error_message")
	String error_message;
	
	@SerializedName("error_hash")
	ErrorHash error_hash;

    @SerializedName("flash")
    List<Flash> flash;
	public WLOrder getData() {
		return data;
	}
	public void setData(WLOrder data) {
		this.data = data;
	}
	public List<String> getErrors() {
		return errors;
	}
	public void setErrors(List<String> errors) {
		this.errors = errors;
	}
	public String getError_message() {
		return error_message;
	}
	public void setError_message(String error_message) {
		this.error_message = error_message;
	}
	public ErrorHash getError_hash() {
		return error_hash;
	}
	public void setError_hash(ErrorHash error_hash) {
		this.error_hash = error_hash;
	}
    public List<Flash> getFlash() {
        return flash;
    }
    public void setFlash(List<Flash> flash) {
        this.flash = flash;
    }
    /**
     * True only for a present, non-empty errors list, so an answer that carries just error_message
     * or error_hash reports false.
     */
    public boolean hasError(){
        return getErrors()!=null && getErrors().size()>0;
    }
}
