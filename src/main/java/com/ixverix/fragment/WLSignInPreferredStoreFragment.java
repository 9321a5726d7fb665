/*
 * Runs the store-picking step of sign-in: it asks for the stores that serve the selected address
 * and either picks a lone store at once or lists them for the user to choose. onActivityCreated
 * reads the skip-notification flag, shows progress, starts the inherited
 * getFulfillersFromSelectedAddress lookup and wires the RecyclerView to a WLPreferredStoreAdapter.
 * Results come back through setFulfillers, and the flag set by setFromMain decides whether a
 * single result is chosen automatically. Both a row tap and the automatic pick go through the
 * inherited selectFulfiller.
 */
package com.ixverix.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.activity.WLSignUpActivity;
import com.ixverix.adapter.WLPreferredStoreAdapter;
import com.ixverix.bean.Fulfiller;
import com.ixverix.tnb.R;

import java.util.ArrayList;
import java.util.List;

public class WLSignInPreferredStoreFragment extends BaseAuthLocationFragment {

    /**
     * Empty list given to the adapter when it is built; later results reach the adapter through
     * setFulfillers rather than being added here.
     */
    private final ArrayList<Fulfiller> fulfillers = new ArrayList<>();
    private RecyclerView listPreferredStore;
    private WLPreferredStoreAdapter preferredStoreAdapter;

    /**
     * While true, setFulfillers always shows the list, even with one store; only setFromMain sets
     * it.
     */
    private boolean fromMain = false;

    public WLSignInPreferredStoreFragment() {
        // Required empty public constructor
    }

    /**
     * The flag goes into the arguments bundle under "skip_notification", where the framework keeps
     * it across re-creation; onActivityCreated reads it back.
     */
    public static WLSignInPreferredStoreFragment newInstance(boolean skipNotification) {

        WLSignInPreferredStoreFragment frag = new WLSignInPreferredStoreFragment();

        Bundle args = new Bundle();

        args.putBoolean("skip_notification", skipNotification);

        frag.setArguments(args);

        return frag;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.f_wl_signin_preferred_store, container, false);

        listPreferredStore = (RecyclerView) rootView.findViewById(R.id.listPreferredStore);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without arguments the skip flag is left as it is; a bundle without the key yields false.
        if (getArguments() != null) {
            setSkipNotification(getArguments().getBoolean("skip_notification", false));
        }

        // Progress stays up until setFulfillers hides it, or until a selection takes over.
        showProgress(getString(R.string.loading));

        getFulfillersFromSelectedAddress();

        // A row tap shows progress again and hands that store to the inherited selectFulfiller.
        preferredStoreAdapter = new WLPreferredStoreAdapter(getFragmentManager(), fulfillers, context, new WLPreferredStoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Fulfiller fulfiller) {
                showProgress(getString(R.string.loading));
                selectFulfiller(fulfiller);
            }
        });

        listPreferredStore.setLayoutManager(new LinearLayoutManager(context));

        listPreferredStore.setAdapter(preferredStoreAdapter);

    }

    /**
     * Example: one store with fromMain false is selected at once and progress stays up; two
     * stores, or one store with fromMain true, hide both spinners and redraw the list. An empty
     * list also takes the else branch and shows an empty list.
     */
    @Override
    public void setFulfillers(List<Fulfiller> fulfillers) {

        // A single store is selected directly unless opened from the main screen
        if (fulfillers.size() == 1 && !fromMain) {

            selectFulfiller(fulfillers.get(0));

        } else {

            // The host is cast to WLSignUpActivity to hide its own spinner; the null check covers
            // a detached fragment.
            if (getActivity() != null) {
                ((WLSignUpActivity) getActivity()).hideProgress();
            }

            hideProgress();

            preferredStoreAdapter.setFulfillers(fulfillers);
            preferredStoreAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Used on the path from the main screen: single results are listed instead of auto-selected,
     * and notifications are skipped.
     */
    public void setFromMain() {

        fromMain = true;
        setSkipNotification(true);

    }
}
