/*
 * Hosts a stack of child fragments in one container view, keeping its own list of FragmentMetaData
 * alongside the child FragmentManager's back stack. New fragments are pushed through
 * addNestedFragment or addMetaData, and each shown fragment replaces the previous one in
 * R.id.nestedContainer. onBackPressed pops both the manager's back stack and the list, then
 * reshows the new top. onCreateView always reshows the list's top entry, so the list must hold at
 * least one fragment before the view is created.
 */
package com.ixverix.utilities;

import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixverix.fragment.WLPdpFragment;
import com.ixverix.fragment.WLWineryViewFragment;
import com.ixverix.tnb.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentContainer extends Fragment {

    /**
     * Mirrors the navigation history: the last element is the visible fragment and index 0 is the
     * root.
     */
    private final List<FragmentMetaData> fragmentMetaDataStack = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_container, null);

        // Throws if the list is empty. The top is shown with isRestoreState true, so it is not
        // pushed again, and it joins the back stack only when it sits above the root.
        FragmentMetaData metaData = fragmentMetaDataStack.get(fragmentMetaDataStack.size() - 1);
        showNestedFragment(metaData.getFragment(), fragmentMetaDataStack.indexOf(metaData) > 0, true);
        return view;
    }

    @Override
    @RequiresApi(api = 17)
    public void onResume() {
        super.onResume();
        // When the child manager holds more fragments than the list, the child at the list's top
        // index is resumed by hand.
        if( getChildFragmentManager().getFragments() != null && fragmentMetaDataStack.size() != 0 ) {
     	   int stackDepth = getChildFragmentManager().getFragments().size();
     	   if( stackDepth > 0 && fragmentMetaDataStack.size() < stackDepth ) {
     		   if( getChildFragmentManager().getFragments().get(fragmentMetaDataStack.size() - 1) != null ) {
     			  ((Fragment) getChildFragmentManager().getFragments().get(fragmentMetaDataStack.size() - 1)).onResume();
     		   }
     	   }
        }
    }
    
    public void addNestedFragment( Fragment fragment ){
    	// The first fragment added is not put on the back stack, so back presses stop at the root.
    	addNestedFragment(fragment, fragmentMetaDataStack.size() > 0, false);
    }
    
    public void addNestedFragment( Fragment fragment, boolean bAddToBackStack, boolean isRestoreState ){
    	showNestedFragment(fragment, bAddToBackStack , isRestoreState );
    }


    public void showNestedFragment(Fragment fragment, boolean addToBackStack, boolean isRestoreState){
        showNestedFragment(fragment, R.id.nestedContainer, addToBackStack, isRestoreState);
    }

    public void showNestedFragment(final Fragment fragment, int resourceId, boolean addToBackStack, boolean isRestoreState){
    	// Does nothing while this fragment is not attached. A failure to begin or commit a
    	// transaction is swallowed, and the list is updated only when a transaction was created.
    	if (isAdded()) {
    		FragmentTransaction fragmentTransaction = null;
    		try {
    			fragmentTransaction = getChildFragmentManager()
    					.beginTransaction();
    		} catch (Exception e) {
    			// ignored, no transaction is made
    		}
    		if( fragmentTransaction != null ){
    			// WLPdpFragment and WLWineryViewFragment instances appear without the fade
    			// animations used for every other fragment.
    			if (!(fragment instanceof WLPdpFragment || fragment instanceof WLWineryViewFragment)) {
    				fragmentTransaction.setCustomAnimations(R.anim.fadein,
    						R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
    			}
    			fragmentTransaction.replace(resourceId, fragment);
    			if (addToBackStack) {
    				fragmentTransaction.addToBackStack(null);
    			}
    			// Restoring reshows a fragment already in the list, so it is not added twice.
    			if (!isRestoreState) {
    				fragmentMetaDataStack.add(new FragmentMetaData(fragment));
    			}
    			try {
    				// Allowing state loss lets navigation proceed after the host's state was
    				// saved, at the cost that the change may not survive a restore.
    				fragmentTransaction.commitAllowingStateLoss();
    			} catch (Exception e) {
    				// ignored
    			}
    		}
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    
    }

    public void onBackPressed() {
        FragmentManager manager = getChildFragmentManager();
        // With an empty back stack nothing happens, leaving the caller to handle the press.
        if (manager.getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            popMetadata();
        }
    }

    public void addMetaData(FragmentMetaData metaData){
        fragmentMetaDataStack.add(metaData);
    }

    /**
     * Trims only the list down to the root; the child manager's back stack is not touched here.
     */
    public void clearStackExceptRootFragment(){
        for (int i = fragmentMetaDataStack.size()-1; i >= 1; i--) {
            fragmentMetaDataStack.remove(i);
        }
    }

    /**
     * Throws on an empty list.
     */
    public Fragment getTopFragment(){
        return fragmentMetaDataStack.get(fragmentMetaDataStack.size()-1).getFragment();
    }

    public int getFragmentSize(){
        return fragmentMetaDataStack.size();
    }

    /**
     * Needs at least two entries: the top is removed from the list and from the manager, then the
     * new top is reshown without being pushed again.
     */
    public void popMetadata(){
        FragmentMetaData topStack = fragmentMetaDataStack.remove(fragmentMetaDataStack.size() - 1);
        getChildFragmentManager().beginTransaction().
                remove(topStack.getFragment()).commitAllowingStateLoss();
        fragmentMetaDataStack.remove(topStack);
        FragmentMetaData metaData = fragmentMetaDataStack.get(fragmentMetaDataStack.size()-1);
        showNestedFragment(metaData.getFragment(), false, true);
    }

}
