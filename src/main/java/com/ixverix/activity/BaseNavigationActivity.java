/*
 * Bottom-bar navigation shell: subclasses supply the layout, the container view, the bar id and
 * one root fragment per tab. Each root is wrapped in its own FragmentContainer that keeps that
 * tab's nested stack. Selecting a tab swaps its container into the container view. Back pops the
 * current tab's stack, then falls back to tab 0, then leaves the activity. The containers are
 * built once and kept across onNewIntent.
 */
package com.ixverix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixverix.utilities.FragmentContainer;
import com.ixverix.utilities.FragmentMetaData;
import com.ixverix.utilities.Utils;
import com.roughike.bottombar.BottomBar;

public abstract class BaseNavigationActivity extends WLBaseActivity {
	private BottomBar navigation;
    /**
     * One per tab, in the order of getInitialFragments; null until initNavigationFragment runs.
     */
    protected FragmentContainer[] fragmentContainers;
    /**
     * -1 means no tab chosen yet; onCreate selects tab 0.
     */
    protected int currentTabIndex = -1;
	
	protected abstract int getLayourResId();
	protected abstract Fragment[] getInitialFragments();
	protected abstract int getContainerResId();
	protected abstract int getBottomNavigationResId();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initNavigationFragment();
    }

    /**
	 * Once you have your layout
	 * Instantiate your intial fragments
	 * and set the navigation properties
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayourResId());
	    navigation = (BottomBar) findViewById(getBottomNavigationResId());
        initNavigationFragment();
        selectTab(0);
	}

    private void initNavigationFragment() {
        if(fragmentContainers==null){
            // getInitialFragments is called again for the length and for each element, so every
            // call must return an array of the same length.
            fragmentContainers = new FragmentContainer[getInitialFragments().length];
		    FragmentMetaData fragmentContainersMetaData[] = new FragmentMetaData[getInitialFragments().length];
            for(int i = 0; i<getInitialFragments().length;i++ ){
                fragmentContainersMetaData[i] = new FragmentMetaData(getInitialFragments()[i]);
                fragmentContainers[i] = (FragmentContainer) Fragment.instantiate(this, FragmentContainer.class.getName());
                fragmentContainers[i].addMetaData(fragmentContainersMetaData[i]);
            }
        }
    }

    public void addFragment(Fragment fragment){
		// Before any tab is selected, added fragments go onto tab 0's stack.
		if(currentTabIndex == -1){
			currentTabIndex = 0;
		}
		fragmentContainers[currentTabIndex].addNestedFragment(fragment);
	}
	
	public void replaceFragmentBy(Fragment fragment){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(getContainerResId(), fragment);
        // Allowing state loss keeps a tab switch made after the state is saved from throwing.
        fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		if(fragmentContainers[currentTabIndex].getFragmentSize()>1){
			try {
				fragmentContainers[currentTabIndex].onBackPressed();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else
        if(currentTabIndex!=0 && fragmentContainers[0].getFragmentSize()>0){
            navigation.selectTabAtPosition(0);
		}
        else{
			super.onBackPressed();
		}
	}
	
	public void selectTab(int index){
		if(currentTabIndex == index){
			Utils.log("===onTab current index == index");
		}else{
			Utils.log("===onTab switching");
			currentTabIndex = index;
			replaceFragmentBy(fragmentContainers[currentTabIndex]);
			// Switching to the tab at index 3 trims its stack back to the root fragment.
			if(currentTabIndex == 3){
				Utils.log("===onTab current index == index");
				if(fragmentContainers[currentTabIndex].getFragmentSize()>1){
					fragmentContainers[currentTabIndex].clearStackExceptRootFragment();
				}
			}
		}
	}

	public FragmentContainer getCurrentFragmentContainer(){
		// Needs a tab selected first; while the index is -1 the array access throws.
		return fragmentContainers[currentTabIndex];
	}
}
