/*
 * Keeps a local table of states, seeded from a bundled JSON asset and refreshed with ship-to
 * states from the server, and keeps the user's last picked state in Hawk. getAvailableStates
 * clears the table once, guarded by a preference flag, and then reads it. When the table is empty,
 * it loads the asset, saves the states and starts the server refresh. That refresh marks the
 * returned states as ship-to, saves them and passes them to the view. Name and code lookups read
 * either the table or the asset directly.
 */
package com.ixverix.presenter;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.ixverix.bean.State;
import com.ixverix.database.StateDBUtils;
import com.ixverix.preference.IxverixPref;
import com.ixverix.services.response.ResponseStates;
import com.ixverix.views.StatesView;
import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatesPresenter extends BasePresenter<StatesView> {


    public StatesPresenter(Context context, StatesView view) {
        super(context, view);
    }


    /**
     * On a successful response every returned state is marked ship-to and saved using
     * FacebookSdk's application context. The cast requires the parsed list to be an ArrayList. The
     * view gets the list even when it is null or empty, and failed calls are ignored.
     */
    public void getShippingStates() {
        Call<ResponseStates> request = service.getShipToStates();
        request.enqueue(new Callback<ResponseStates>() {
            @Override
            public void onResponse(Call<ResponseStates> call, Response<ResponseStates> response) {
                if (response.isSuccessful()) {
                    ResponseStates responseStates = response.body();
                    List<State> shipToStates = responseStates.getStates();

                    if (shipToStates != null && shipToStates.size() > 0) {
                        for (State state : shipToStates) {
                            state.setShipToState(true);
                        }

                        try {
                            StateDBUtils.saveStates(FacebookSdk.getApplicationContext(), (ArrayList<State>) shipToStates);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }

                    view.setStates(shipToStates);
                }
            }

            @Override
            public void onFailure(Call<ResponseStates> call, Throwable t) {
            }
        });
    }

    /**
     * Returns what the table holds, first running the one-time reset. If the table is null or
     * empty, it returns the asset list, even when saving that list or starting the refresh throws
     * afterwards. If loading the asset itself throws, the null or empty table result is returned.
     */
    public ArrayList<State> getAvailableStates(Context context) {
        resetStatesCollection(context);

        ArrayList<State> availableStates = StateDBUtils.getAllStates(context);
        if (availableStates == null || availableStates.size() == 0) {
            try {
                availableStates = loadStatesFromAssets(context);
                StateDBUtils.saveStates(context, availableStates);

                //  Refresh ship to states
                getShippingStates();
            } catch (Exception e) {

            }
        }

        return availableStates;
    }

    /**
     * On the first run, deletes all stored states and sets the flag, so later calls keep the
     * table.
     */
    private void resetStatesCollection(Context context) {
        if (!new IxverixPref(context).isAlreadyStatesRest()){
            StateDBUtils.deleteAllStates(context);
            new IxverixPref(context).setStatesRest(true);
        }
    }

    /**
     * Reads the whole States.json asset as UTF-8 text, and returns null when the asset cannot be
     * opened or read.
     */
    private String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("app_data/States.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * A fixed fallback state, marked as ship-to.
     */
    public State defaultState() {
        State state = new State();
        state.setStateCode("MA");
        state.setStateName("Massachusetts");
        state.setShipToState(true);
        return state;
    }

    /**
     * Compares the given string with each asset entry's abbr, name and ship_to_state strings and
     * returns the first match with all three values, or null if none match. For example, "MA"
     * matches on abbr. A missing key throws JSONException.
     */
    public State matchWithState(Context context, String stateName) throws JSONException {
        JSONObject obj = new JSONObject(loadJSONFromAsset(context));
        JSONArray states = obj.getJSONArray("States");
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            if (state.getString("abbr").equals(stateName)
                    || state.getString("name").equals(stateName)
                    || state.getString("ship_to_state").equals(stateName)) {
                return new State(state.getString("name"), state.getString("abbr"), state.getString("ship_to_state"));
            }
        }

        // If can't match with any state.
        return null;
    }

    /**
     * Builds one State per entry of the asset's States array, in file order.
     */
    private ArrayList<State> loadStatesFromAssets(Context context) throws JSONException {
        ArrayList<State> states = new ArrayList<>();

        JSONObject obj = new JSONObject(loadJSONFromAsset(context));
        JSONArray statesJSONArray = obj.getJSONArray("States");
        for (int i = 0; i < statesJSONArray.length(); i++) {
            JSONObject stateJSONObject = statesJSONArray.getJSONObject(i);
            State state = new State(stateJSONObject.getString("name"), stateJSONObject.getString("abbr"), stateJSONObject.getString("ship_to_state"));
            states.add(state);
        }

        return states;
    }

    /**
     * Returns the first available state whose name or code equals the value exactly, or null if
     * none does. Going through getAvailableStates may trigger its one-time reset and seeding from
     * the asset.
     */
    public State stateWithName(String value, Context context) {
        State defaultState = null;

        ArrayList<State> allStates = getAvailableStates(context);
        for (State state : allStates) {
            if (state.getStateName().equals(value) || state.getStateCode().equals(value)) {
                return state;
            }
        }

        return defaultState;
    }

    /**
     * Stores the state in Hawk under pref_last_state, replacing any earlier choice.
     */
    public static void setLastSelectedState(State state) {
        Hawk.put("pref_last_state", state);
    }

    public static State getLastSelectedState() {
        State lastState = Hawk.get("pref_last_state");
        return lastState;
    }

    public static void clearLastSelectedState() {
        Hawk.delete("pref_last_state");
    }

    /**
     * Returns the position of the first state whose code equals the last selected state's code, or
     * 0 when the list or the saved state is null. With no match the loop runs to the end and
     * returns the list size, one past the last index; for a three-entry list that is 3.
     */
    public static int getLastSelectedStateIndex(List<State> states) {
        int i = 0;
        State lastState = StatesPresenter.getLastSelectedState();
        if (states == null || lastState == null) return i;

        for (State state : states) {
            if (state.getStateCode().equals(lastState.getStateCode())) {
                break;
            }
            i++;
        }
        return i;
    }
}
