/*
 * Holds one user's account data: profile text, counters, privacy and sharing switches, login
 * flags, shipping details and a list of enabled features, almost all kept as strings. Field names
 * double as JSON keys except where @SerializedName renames them. setShippingAddress and
 * setContactInfo copy parts of a structured object into the flat fields, and updateUserInfo copies
 * identity and contact fields from another bean. The id and _id fields fill each other in lazily.
 * Display names are built from the name and shipping fields, and feature checks read the array
 * held in enabledFeatures.
 */
package com.ixverix.bean;

import android.text.TextUtils;

import com.ixverix.model.WLContactInfo;
import com.ixverix.services.response.Resp;
import com.ixverix.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Resp and is Serializable, so a whole user can be passed wherever a response or a
 * serialized object is expected; serialVersionUID fixes the stream version.
 */
public class UserBean extends Resp implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id ;
	private String _id ;
	private String user_name ;
	private String first_name ;
	private String last_name ;
	private String email ;
    @SerializedName("phone_number")
    private String phone_number ;
    private String shipping_full_name;
	private String shipping_street ;
	private String shipping_city ;
	private String shipping_state ;
	private String shipping_zipcode ;
    private String shipping_email;
    /**
     * Separate from shipping_zipcode; its getter never returns null.
     */
    private String shopping_zipcode;

	private String avatar_url ;
	private String cork_count ;
	private String cellar_count ;
	private String short_bio ;

	private String zipcode ;
	private String gender ;
	private String errormsg ;

	private String rating_count ;
	private String visible ;
	private String followers_only ;
	private String following_count ;
	private String follower_count ;
	private String anonymous ;
	private String auto_accept_follow_request ;
	private String auto_follow ;

	public AppAddress getShippingAddress() {
		return shippingAddress;
	}

	/**
	 * The address must not be null, because its getters run right away. Each call overwrites the
	 * flat shipping fields and phone_number with the address values, so later reads of those
	 * getters reflect the last address set.
	 */
	public void setShippingAddress(AppAddress shippingAddress) {
		this.shippingAddress = shippingAddress;
        shipping_full_name = shippingAddress.getFirstNameStr();
        shipping_street = shippingAddress.getStreetAddress1Str();
        shipping_city = shippingAddress.getCityStr();
        shipping_state = shippingAddress.getCodeStateStr();
        shipping_zipcode = shippingAddress.getZipCodeStr();
        shipping_email = shippingAddress.getEmailId();
        phone_number = shippingAddress.getPhoneNo();

	}

	public List<AppAddress> getShippingAddresses() {
		return shippingAddresses;
	}

	public void setShippingAddresses(List<AppAddress> shippingAddresses) {
		this.shippingAddresses = shippingAddresses;
	}

	@SerializedName("shipping_address")
	private AppAddress shippingAddress;

	@SerializedName("shipping_addresses")
	private List<AppAddress> shippingAddresses;


    private String open_view ;
	private String notifications ;
	private String glasses_per_week ;
	private String income ;
	private String activation ;

    private String cellar_updates_visible;
    private String facebook_auto_share;
	private String has_password;
	private String has_facebook_connect;
	private String has_google_plus;


	public String getOpen_view() {
		return open_view;
	}

	public void setOpen_view(String open_view) {
		this.open_view = open_view;
	}

    public String getShipping_full_name() {
        return shipping_full_name;
    }

    public void setShipping_full_name(String shipping_full_name) {
        this.shipping_full_name = shipping_full_name;
    }

    public String getShipping_street() {
        return shipping_street;
    }

    public void setShipping_street(String shipping_street) {
        this.shipping_street = shipping_street;
    }

    public String getShipping_city() {
        return shipping_city;
    }

    public void setShipping_city(String shipping_city) {
        this.shipping_city = shipping_city;
    }

    public String getShipping_state() {
        return shipping_state;
    }

    public void setShipping_state(String shipping_state) {
        this.shipping_state = shipping_state;
    }

    public String getShipping_zipcode() {
        return shipping_zipcode;
    }

    public void setShipping_zipcode(String shipping_zipcode) {
        this.shipping_zipcode = shipping_zipcode;
    }

    public String getShipping_email() {
        return shipping_email;
    }

    public void setShipping_email(String shipping_email) {
        this.shipping_email = shipping_email;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

	/**
	 * A missing value comes back as "00000", so callers always get a five-character string when
	 * nothing was set; an empty string is returned as it is.
	 */
	public String getShopping_zipcode() {
		if(shopping_zipcode==null ) {
			return "00000";
		}
		return shopping_zipcode;
	}

	public void setShopping_zipcode(String shopping_zipcode) {
		this.shopping_zipcode = shopping_zipcode;
	}

	public String getActivation() {
        return activation;
    }

    public void setActivation(String activation) {
        this.activation = activation;
    }
    /**
     * The fallback writes _id into id, so after the first call id keeps that value even if _id
     * changes later.
     */
    public String getId() {
		//Falls back to _id when id was not set
		if(id == null || id.isEmpty()){
			id = _id;
		}

		return id;
	}

	/**
	 * Setting both fields keeps getId and get_id in agreement.
	 */
	public void setId(String id) {
		this._id = id;
		this.id = id;
	}

	/**
	 * Unlike getId this falls back only on null, so an empty _id is returned as "" even when id
	 * holds a value.
	 */
	public String get_id() {
		if(_id == null) {
			_id = id;
		}
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getShort_bio() {
		return short_bio;
	}

	public void setShort_bio(String short_bio) {
		this.short_bio = short_bio;
	}

	public String getFollowing_count() {
		return following_count;
	}

	public void setFollowing_count(String following_count) {
		this.following_count = following_count;
	}

	public String getFollower_count() {
		return follower_count;
	}

	public void setFollower_count(String follower_count) {
		this.follower_count = follower_count;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getFollowers_only() {
		return followers_only;
	}

	public void setFollowers_only(String followers_only) {
		this.followers_only = followers_only;
	}

	public String getRating_count() {
		return rating_count;
	}

	public void setRating_count(String rating_count) {
		this.rating_count = rating_count;
	}

	public String getCellar_count() {
		return cellar_count;
	}

	public void setCellar_count(String cellar_count) {
		this.cellar_count = cellar_count;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(String anonymous) {
		this.anonymous = anonymous;
	}

	public String getAuto_accept_follow_request() {
		return auto_accept_follow_request;
	}

	public void setAuto_accept_follow_request(String auto_accept_follow_request) {
		this.auto_accept_follow_request = auto_accept_follow_request;
	}

	public String getAuto_follow() {
		return auto_follow;
	}

	public void setAuto_follow(String auto_follow) {
		this.auto_follow = auto_follow;
	}

    public String getCellar_updates_visible() {
        return cellar_updates_visible;
    }

    public void setCellar_updates_visible(String cellar_updates_visible) {
        this.cellar_updates_visible = cellar_updates_visible;
    }

	public String getNotifications() {
		return notifications;
	}

	public void setNotifications(String notifications) {
		this.notifications = notifications;
	}

	public String getGlasses_per_week() {
		return glasses_per_week;
	}

	public void setGlasses_per_week(String glasses_per_week) {
		this.glasses_per_week = glasses_per_week;
	}

	public String getIncome() {
		return income;
	}

	public void setIncome(String income) {
		this.income = income;
	}

	public String getErrormsg() {
		return errormsg;
	}
	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCork_count() {
		return cork_count;
	}
	public void setCork_count(String cork_count) {
		this.cork_count = cork_count;
	}
	public String getHas_password() {
		return has_password;
	}
	public void setHas_password(String has_password) {
		this.has_password = has_password;
	}
	public String getHas_facebook_connect() {
		return has_facebook_connect;
	}
	public void setHas_facebook_connect(String has_facebook_connect) {
		this.has_facebook_connect = has_facebook_connect;
	}
	public String getHas_google_plus() {
		return has_google_plus;
	}
	public void setHas_google_plus(String has_google_plus) {
		this.has_google_plus = has_google_plus;
	}

	/**
	 * Copied by updateUserInfo alongside the identity fields.
	 */
	private boolean guest;

	/**
	 * Anything that is not a UserBean, including null, leaves this bean unchanged. Only identity,
	 * name, contact, zipcode, avatar and guest fields are copied; counters, settings and shipping
	 * data stay as they were.
	 */
	public void updateUserInfo(Object cUser){

        if(cUser!=null && cUser instanceof UserBean){
            UserBean user = (UserBean)cUser;
            // get_id on the source falls back to its id, and setId then writes the value into both
            // fields here.
            setId(user.get_id());
            user_name = user.getUser_name();
            first_name = user.getFirst_name();
            last_name = user.getLast_name();
            email = user.getEmail();
            phone_number = user.getPhone_number();
            // The getter is used, so a source with no value stores "00000" here rather than null.
            shopping_zipcode = user.getShopping_zipcode();
            avatar_url = user.getAvatar_url();
            guest = user.isGuest();
        }
	}

	public void updateUserInfoFromXIxverixAccountDictionary(){

	}


	/**
	 * Returns the stored string, not a boolean: "true" or "false" after setFacebookAutoShare, or
	 * whatever value deserialization placed there.
	 */
	public String isFacebookAutoShare() {
		return facebook_auto_share;
	}

	public void setFacebookAutoShare(boolean facebookAutoShare) {
		if(facebookAutoShare)
			this.facebook_auto_share = "true";
		else
			this.facebook_auto_share = "false";
	}

	private String avatarData;

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	public String getFirst_name() {
		return this.first_name;
	}
	public String getLast_name() {
		return this.last_name;
	}

	public String getAvatarData() {
		return avatarData;
	}

	public void setAvatarData(String avatarData) {
		this.avatarData = avatarData;
	}

	@SerializedName("enabled_features")
	private String[] enabledFeatures; //All the features enabled for this specific user

	public void setEnabledFeatures(String[] features) {
		enabledFeatures = features;
	}

	/**
	 * Accepts the enabled features as a comma separated list.
	 */
	public void setEnabledFeatures(String features) {
		// A blank argument returns early and keeps the previous array rather than clearing it.
		if(StringUtils.isBlank(features)){
			return;
		}
		// Entries are not trimmed, so "a, b" yields "a" and " b".
		String[] featuresArray = features.split(",");
		setEnabledFeatures(featuresArray);
	}

	public String[] getEnabledFeatures(){
		return enabledFeatures;
	}

	/**
	 * Joins with commas, the same separator the String setter splits on; null or empty arrays give
	 * "".
	 */
	public String getEnabledFeaturesString() {
		return featuresEmpty() ? "" : TextUtils.join(",", enabledFeatures);
	}

	private boolean featuresEmpty() {
		return enabledFeatures == null || ((enabledFeatures != null) && (enabledFeatures.length == 0));
	}

	/**
	 * Only the argument is lowercased, while the stored entries are compared exactly, so a match
	 * needs them stored in lowercase; "Beta" in the list is not found by a query for "beta".
	 */
	public boolean featureEnabled(String feature) {
		if (StringUtils.isBlank(feature)) {
			return false;
		}
		feature = feature.toLowerCase();

		List<String> lcFeatures = getFeaturesList();

		return lcFeatures.contains(feature);
	}

	/**
	 * Returns a new list on every call, so changing it does not alter enabledFeatures; with no
	 * features it is empty, never null.
	 */
	public List<String> getFeaturesList() {
		List<String> featureList = new ArrayList<String>();

		if (!featuresEmpty()) {
			for (String feature : getEnabledFeatures()) {
				featureList.add(feature);
			}
		}
		return featureList;
	}

	public boolean hasUsername() {
		return !StringUtils.isBlank(this.getUser_name());
	}


	/**
	 * transient keeps it out of Java serialization and out of Gson output by default.
	 */
	private transient WLContactInfo contactInfo;


	/**
	 * The argument must not be null. Its name, mobile number and email overwrite the profile
	 * fields.
	 */
	public void setContactInfo(WLContactInfo contactInfo) {
		this.contactInfo = contactInfo;

		this.first_name = contactInfo.firstName;
		this.last_name = contactInfo.lastName;
		this.phone_number = contactInfo.getMobileNumber();
		this.email = contactInfo.email;
	}

	/**
	 * Builds a new WLContactInfo from the current fields instead of returning the stored object,
	 * so later edits to the names, phone or email show up here.
	 */
	public WLContactInfo getContactInfo() {
		WLContactInfo ci = new WLContactInfo(this.first_name,this.last_name,this.phone_number,this.email);
		return ci;
	}



	/**
	 * The shipping name wins when it is not blank. Otherwise first and last names are joined with
	 * a space: "Ann" and "Lee" give "Ann Lee", a blank first name with "Lee" gives " Lee", and two
	 * blank names give "".
	 */
	public String getShippingFullname() {
		String fullName = "";

        if(!StringUtils.isBlank(this.first_name)) {
            fullName = this.first_name;
        }

        if(!StringUtils.isBlank(this.last_name)) {
            fullName = fullName + " " + this.last_name;
        }

        if(!StringUtils.isBlank(this.shipping_full_name)) {
            fullName = this.shipping_full_name;
        }

		return fullName;
	}

	public String getFullName(){

        String fName = getShippingFullname();

        if(StringUtils.isBlank(fName)) {
            // With no shipping address the call throws a NullPointerException, which is caught,
            // and the blank name is returned.
            try {
                fName = getShippingAddress().getFirstNameStr();
            }catch (NullPointerException ex){
            }

        }

		return fName;
	}


        public boolean isGuest() {
            return guest;
        }

        public void setGuest(boolean guest) {
            this.guest = guest;
        }


}
