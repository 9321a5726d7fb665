/*
 * Dialog-styled list picker whose mode comes from the "for" extra. In "qty" mode it picks a bottle
 * quantity and in "year" mode a vintage. In "cart" mode it edits or removes a cart item through
 * CartAPI, and in "states" mode it picks a shipping state from StatesPresenter. Rows are built in
 * onCreate from extras or from the fixed bottle lists. A tap returns the choice as result extras
 * and finishes.
 */
package com.ixverix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixverix.bean.CartItem;
import com.ixverix.bean.State;
import com.ixverix.fragment.ShippingAddressFragment;
import com.ixverix.presenter.StatesPresenter;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.AppDelegate;
import com.ixverix.utilities.AppURLs;
import com.ixverix.utilities.CartAPI;
import com.ixverix.views.StatesView;
import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ListDialogActivity extends BaseActivity implements AdapterView.OnItemClickListener, StatesView {
    /**
     * Held so a tapped row position maps back to its State; set in onCreate or by setStates.
     */
    private ArrayList<State> states;


    private String forStr;
    private ListView list;
    private String calledBy;
    /**
     * Fallback rows for "cart" when no quantities extra is given; row 0 is the remove option,
     * which the tap handler recognises by position alone.
     */
    private String[] wineCartQuantityWithRemove = {
            "Remove from Cart",
            "2 Bottles",
            "4 Bottles",
            "6 Bottles",
            "12 Bottles",
            "24 Bottles"
    };

    /**
     * Fallback rows for "qty" when the quantities extra is missing or empty.
     */
    private String[] wineCartQuantity = {
            "2 Bottles",
            "4 Bottles",
            "6 Bottles",
            "12 Bottles",
            "24 Bottles"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local to onCreate and used only by the "states" mode below.
        StatesPresenter statesPresenter = new StatesPresenter(ListDialogActivity.this, ListDialogActivity.this);
        AppConstants.mCurrentActivity = this;
        if (AppURLs.CRASHLYTICS)
            Fabric.with(this, new Crashlytics());
        setContentView(R.layout.s_list_dialog);

        ((TextView) findViewById(R.id.s_list_dialog_title)).setText("Select Quantity");
        list = (ListView) findViewById(R.id.s_dialog_list);
        forStr = getIntent().getStringExtra("for");
        calledBy = getIntent().getStringExtra("calledBy");
        if (forStr != null && forStr.equals("qty")) {
            String quantities = getIntent().getStringExtra("quantities");
            ArrayAdapter<String> adapter;
            if (quantities != null && quantities.length() > 0) {
                // The extra is a comma-separated list of numbers, and each gets " Bottles"
                // appended; for example, "2,6" becomes "2 Bottles" and "6 Bottles".
                String[] items = quantities.split(",");
                for (int i = 0; i < items.length; i++) {
                    items[i] += " Bottles";
                }
                adapter = new ArrayAdapter<String>(
                        ListDialogActivity.this,
                        R.layout.e_dialog_list_textview,
                        items);
            } else {
                adapter = new ArrayAdapter<String>(
                        ListDialogActivity.this,
                        R.layout.e_dialog_list_textview,
                        wineCartQuantity);
            }
            list.setAdapter(adapter);
        } else if (forStr != null && forStr.equals("year")) {
            ((TextView) findViewById(R.id.s_list_dialog_title)).setText("Select Vintage");
            // Rows are the yearList extra as given; a tap returns both its position and its text.
            ArrayList<String> yearList = getIntent().getStringArrayListExtra("yearList");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    ListDialogActivity.this,
                    R.layout.e_dialog_list_textview,
                    yearList);
            list.setAdapter(adapter);
        } else if (forStr != null && forStr.equals("cart")) {
            ((TextView) findViewById(R.id.s_list_dialog_title)).setText("Edit Quantity");
            String quantities = getIntent().getStringExtra("quantities");
            ArrayAdapter<String> adapter;
            if (quantities != null && quantities.length() > 0) {
                // The remove row is put first so position 0 always means remove, and the loop
                // skips it; for example, "3,6" gives "Remove from Cart", "3 Bottles" and "6
                // Bottles".
                String[] items = ("Remove from Cart," + quantities).split(",");
                for (int i = 0; i < items.length; i++) {
                    if (i == 0) continue;
                    items[i] += " Bottles";
                }
                adapter = new ArrayAdapter<String>(
                        ListDialogActivity.this,
                        R.layout.e_dialog_list_textview,
                        items);
            } else {
                adapter = new ArrayAdapter<String>(
                        ListDialogActivity.this,
                        R.layout.e_dialog_list_textview,
                        wineCartQuantityWithRemove);
            }
            list.setAdapter(adapter);
        } else if (forStr != null && forStr.equals("states")) {
            ((TextView) findViewById(R.id.s_list_dialog_title)).setText("Select State");
            states = statesPresenter.getAvailableStates(this);
            showStates(states);
        }
        // Set for every mode; with a missing or unknown "for" the list has no adapter and shows no
        // rows.
        list.setOnItemClickListener(this);
    }

    private void showStates(ArrayList<State> states) {
        // With nothing to show, the activity closes at once without setting a result.
        if (states == null || states.size() == 0) {
            Toast.makeText(ListDialogActivity.this, "No states available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ArrayAdapter<State> adapter = new ArrayAdapter<State>(
                ListDialogActivity.this,
                R.layout.e_dialog_list_textview,
                states);
        list.setAdapter(adapter);
    }

    @Override
    public void setStates(List<State> items) {
        // The list must be an ArrayList; any other List type fails this cast. The rows shown are
        // the states a tap picks from.
        states = (ArrayList<State>) items;
        showStates(states);
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {

        if (forStr != null && forStr.equals("qty")) {
            // The row text is returned as shown, suffix included, for example "6 Bottles".
            String qty = ((TextView) view).getText().toString();
            Intent intent = new Intent();
            intent.putExtra("qty", qty);
            setResult(RESULT_OK, intent);
            finish();
        } else if (forStr != null && forStr.equals("year")) {
            Intent intent = new Intent();
            intent.putExtra("index", pos);
            intent.putExtra("year", ((TextView) view).getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else if (forStr != null && forStr.equals("cart")) {
            if (pos == 0) {
                // Removal waits for confirmation: only Yes removes the item and finishes, and No
                // leaves the list open.
                openAlertDialog("Are you sure you want to remove this item?");
            } else {
                CartItem item = (CartItem) getIntent().getSerializableExtra("cartItem");
                CartAPI api = new CartAPI(ListDialogActivity.this);
                // The number is recovered by stripping "Bottles" and spaces, so "12 Bottles" gives
                // 12. The cart is updated here, and the caller gets only RESULT_OK with no data.
                api.updateCartItemWithQuatity(item, Integer.parseInt(((TextView) view).getText().toString().replace("Bottles", "").trim()));
                setResult(RESULT_OK);
                finish();
            }
        } else if (forStr != null && forStr.equals("states")) {
            if (states != null && states.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("state_name", states.get(pos).getStateName());
                intent.putExtra("state_code", states.get(pos).getStateCode());
                // Without calledBy, a pick always returns RESULT_OK. With "shipping_address", the
                // state's ship-to flag chooses between RESULT_OK and RESULT_CHANGE_STATE_DIALOG.
                // With any other calledBy no result is set, so the caller sees RESULT_CANCELED.
                if (calledBy != null) {
                    if (calledBy.equalsIgnoreCase("shipping_address")) {
                        if (states.get(pos).isShipToState()) {
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(ShippingAddressFragment.RESULT_CHANGE_STATE_DIALOG, intent);
                        }
                    }
                } else {
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    private void openAlertDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ListDialogActivity.this);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, close current activity
                dialog.dismiss();
                // The cart item arrives as a serialized extra from the caller and is removed
                // through CartAPI before finishing.
                CartItem item = (CartItem) getIntent().getSerializableExtra("cartItem");
                CartAPI api = new CartAPI(ListDialogActivity.this);
                api.removeItemFromWineCart(item);
                setResult(RESULT_OK);
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "");
        UAirship.shared().getAnalytics().activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDelegate.activityResumed();
        ((AppDelegate) getApplication()).exportLog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDelegate.activityPaused();
        // Once this screen pauses, the launch-source flags are reset, so they no longer read true
        // for later screens.
        AppConstants.launchedFromNotification = false;
        AppConstants.launchedFromURLScheme = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
