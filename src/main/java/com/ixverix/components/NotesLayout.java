/*
 * Shows one user review as an inflated row of avatar, name, note and age text. setUserReview fills
 * the text views from a UserReview and turns its timestamp into a coarse age string through
 * countDateDiff. displayImage loads the avatar separately through Glide. The child views are
 * looked up once in the constructor, so the inflated layout must contain all four ids.
 */
package com.ixverix.components;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixverix.bean.UserReview;
import com.ixverix.tnb.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotesLayout extends LinearLayout {

    private ImageView mImageView;
    private TextView mUserName;
    private TextView mUserNote;
    private TextView mTime;

    public NotesLayout(Context context) {
        this(context, null);
    }

    public NotesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.e_notes_layout, this);

        mImageView = (ImageView) findViewById(R.id.e_notes_layout_user_imageview);
        mUserName = (TextView) findViewById(R.id.e_notes_layout_user_name_textview);
        mUserNote = (TextView) findViewById(R.id.e_notes_layout_user_note_textview);
        mTime = (TextView) findViewById(R.id.e_notes_layout_note_time_textview);
    }

    public void setUserReview(UserReview review) {
        mUserName.setText(review.getUserName());
        // A null or empty note hides the note view completely instead of leaving a blank line.
        // Otherwise the text is rendered as HTML.
        if (review.getText() != null && review.getText().length() > 0) {
            mUserNote.setVisibility(VISIBLE);
            mUserNote.setText(Html.fromHtml(review.getText()));
        } else {
            mUserNote.setVisibility(GONE);
        }
        mTime.setText(countDateDiff(review.getTimestamp()));
    }

    public void displayImage(String url) {
        // The default image shows until the URL finishes loading.
        Glide.with(getContext()).load(url).placeholder(R.drawable.default_image).into(mImageView);
    }

    public String countDateDiff(String lastDateString) {
        String differentStr = "";
        // converts the timestamp into a readable age string, e.g. "3 hours" or "2 months"
        if (lastDateString != null && lastDateString.length() != 0) {

            // The pattern expects a numeric zone offset after the time. Any other shape is caught
            // below and gives an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

            Date nowdate = new Date();
            Date lastdateObj;

            try {
                // get the date time of the last updated
                lastdateObj = sdf.parse(lastDateString);
            } catch (ParseException e) {
                // if the server sends us an unparseable timestamp we just won't display anything
                return differentStr;
            }

            Date currentDate = new Date();

            long diff = currentDate.getTime() - lastdateObj.getTime();

            // calculate years, months, days, hours and minutes
            int numberOfYears = (int) (diff / (1000 * 60 * 60 * 24));
            // Years and months are counted from whole days in blocks of 365 and 30. So 45 days
            // gives 0 years and 1 month, shown as "1 month", and 400 days shows "1 year".
            numberOfYears = numberOfYears / 365;

            int numberOfMonths = (int) (diff / (1000 * 60 * 60 * 24));
            numberOfMonths = numberOfMonths / 30;

            int numberOfDays = (int) (diff / (1000 * 60 * 60 * 24));
            int numberOfHours = (int) (diff / (1000 * 60 * 60));
            int numberOfMinutes = (int) (diff / (1000 * 60));

            // The largest non-zero unit wins. Under an hour but at least a minute shows "Just
            // now". Under a minute, or a timestamp in the future, leaves the empty string.
            if (numberOfYears > 0) {
                differentStr = (numberOfYears == 1) ? "1 year" : Integer.toString(numberOfYears) + " years";
            } else if (numberOfMonths > 0) {
                differentStr = (numberOfMonths == 1) ? "1 month" : Integer.toString(numberOfMonths) + " months";
            } else if (numberOfDays > 0) {
                differentStr = (numberOfDays == 1) ? "1 day" : Integer.toString(numberOfDays) + " days";
            } else if (numberOfHours > 0) {
                differentStr = (numberOfHours == 1) ? "1 hour" : Integer.toString(numberOfHours) + " hours";
            } else if (numberOfMinutes > 0) {
                differentStr = "Just now";
            }
        }

        return differentStr;
    }

    public void setBarVisibility(int visibility) {
        // The bar is looked up on every call, so the inflated layout must contain a view with id
        // bar.
        View bar = findViewById(R.id.bar);
        bar.setVisibility(visibility);
    }

}
