/*
 * Shows a captured image and lets the user choose what to do after a label could not be matched.
 * The host activity's intent supplies the image as an "image" string extra, which Glide loads into
 * the photo view. Each button ends the host activity with a distinct result code for its caller,
 * except text search, which first opens the search screen, and help, which only shows a message.
 */
package com.ixverix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixverix.activity.RetakeImageActivity;
import com.ixverix.activity.SearchActivity;
import com.ixverix.preference.IxverixPref;
import com.ixverix.tnb.R;

public class RetakeImageFragMent extends BaseFragment implements View.OnClickListener{

	private IxverixPref ixverixPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment manager; container only supplies
		// layout parameters.
		View view = inflater.inflate(R.layout.f_retake_image_view, container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View mView = getView();
		getActivity();
		ImageView imgContainer = (ImageView) mView
				.findViewById(R.id.your_photo_imageview);
		Button mBtn_retake = (Button) mView.findViewById(R.id.btn_retake);
		Button mBtn_send_for_review = (Button) mView
				.findViewById(R.id.btn_send_for_review);
		Button btn_text_search = (Button) mView.findViewById(R.id.btn_text_search);
		ImageView mBtn_help = (ImageView) mView
				.findViewById(R.id.btn_send_for_review_help);
		
		// All four views share this fragment as listener, and onClick tells them apart by view id.
		mBtn_retake.setOnClickListener(this);
		mBtn_send_for_review.setOnClickListener(this);
		btn_text_search.setOnClickListener(this);
		mBtn_help.setOnClickListener(this);
		// get image from intent and show it
		String imageUrl = getActivity().getIntent().getStringExtra("image");
		Glide.with(RetakeImageFragMent.this).load(imageUrl).placeholder(R.drawable.default_wine_image)
				.into(imgContainer);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_retake:
			// The result code tells the activity that launched the host which choice was made;
			// finish then returns control to it.
			getActivity().setResult(RetakeImageActivity.RESULT_RETAKE_IMAGE);
			getActivity().finish();
			break;
		case R.id.btn_send_for_review:
			getActivity().setResult(RetakeImageActivity.RESULT_SEND_FOR_REVIEW);
			getActivity().finish();
			break;
		case R.id.btn_text_search:
			Intent textsearchIntent = new Intent(getActivity(),SearchActivity.class);
	     	// With CLEAR_TOP, an existing SearchActivity in the task has the activities above it
	     	// removed and receives this intent.
	     	textsearchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	textsearchIntent.putExtra("isFromCouldNotMatchView", true);
	     	// Passes on the same image extra this screen displayed.
	     	textsearchIntent.putExtra("image", getActivity().getIntent().getStringExtra("image"));
			startActivity(textsearchIntent);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			break;
		case R.id.btn_send_for_review_help:
			// Help keeps the activity open and sets no result.
			Toast.makeText(getActivity(),
					"If you send for review, our curation team will hand match your wine label.", Toast.LENGTH_LONG)
					.show();
			break;
		default:
			break;
		}
	}

}
