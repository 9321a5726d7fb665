/*
 * Gson-mapped envelope shared by most of the JSON answers: each field is filled from the key in
 * its SerializedName, and T types the call-specific payload under data. Subclasses add their own
 * keys beside these, and keys absent from the JSON leave the fields null, or false for
 * user_exists.
 */
package com.ixverix.services.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Resp<T> {

	@SerializedName("error_hash")
	private String errorHash;
	@SerializedName("error_message")
    private String errorMessage;
	
    @SerializedName("ok")
    private String ok;

    @SerializedName("user_exists")
    private boolean user_exists;

    @SerializedName("errors")
    private List<String> errors;

    @SerializedName("data")
    T data;

    public T getData() {
        return data;
    }

	public List<String> getErrors() {
		return errors;
	}

	public String getOk() {
		return ok;
	}

	public boolean getUser_exists() {
		return user_exists;
	}

	public void setOk(String ok) {
		this.ok = ok;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setUser_exists(boolean user_exists) {
		this.user_exists = user_exists;
	}


	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorHash() {
		return errorHash;
	}

	/**
	 * Returns the same field as getUser_exists.
	 */
	public boolean isUser_exists() {
		return user_exists;
	}
}
