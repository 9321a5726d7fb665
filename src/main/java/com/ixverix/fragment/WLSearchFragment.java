/*
 * Runs the search screen: it lists the categories of the first segment the presenter delivers,
 * shows autocomplete suggestions while the user types in a search field placed in the activity
 * toolbar, and opens a result page for a submitted term, a suggestion or a chosen style. The
 * presenter calls back through setSegments and onFailure; each search path replaces the shared
 * preference and hands it to a new WLSearchResultFragment, added through the activity or, with no
 * activity attached, posted as an AddFragmentEvent. The toolbar view is inflated in onResume, and
 * onCreateOptionsMenu binds the search field only once it exists. A deeplink stores a prepared
 * result page that the next onResume opens.
 */
package com.ixverix.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.ixverix.activity.WLMainActivity;
import com.ixverix.adapter.WLSearchCategoryAdapter;
import com.ixverix.adapter.WLSearchSuggestionAdapter;
import com.ixverix.event.AddFragmentEvent;
import com.ixverix.interfaces.FilterValueListener;
import com.ixverix.interfaces.OnItemClickListener;
import com.ixverix.presenter.SearchPresenter;
import com.ixverix.services.object.SearchPreference;
import com.ixverix.services.response.ResponseSearchWines;
import com.ixverix.services.response.Segment;
import com.ixverix.services.response.SegmentValue;
import com.ixverix.tnb.R;
import com.ixverix.utilities.AppConstants;
import com.ixverix.utilities.StringUtils;
import com.ixverix.utilities.Utils;
import com.ixverix.utilities.WLPrestoCommand;
import com.ixverix.utilities.WLSearchTagger;
import com.ixverix.views.SearchView;
import com.orhanobut.hawk.Hawk;

import de.hdodenhof.circleimageview.CircleImageView;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Also acts as the presenter's SearchView callback; onResponse is left empty, so only category
 * loading and errors reach this screen.
 */
public class WLSearchFragment extends BaseFragment implements View.OnClickListener, SearchView {
    /**
     * Search state for the next result page; every path (typed term, suggestion, style, deeplink)
     * replaces it with a new instance rather than changing the previous one.
     */
    private SearchPreference preference;
    private android.support.v7.widget.SearchView searchView;
    private Button buttonSearch;
    private Button cancelButton;
    private CircleImageView imageSearch;
    private View toolbarView;
    private Toolbar toolbar;
    private ViewAnimator animatorMain;
    private ViewAnimator animatorCategories;
    private RecyclerView listFilters;
    private RecyclerView listSuggestions;
    private LayoutInflater layoutInflater;
    private final List<String> suggestions = new ArrayList<>();
    private final List<SegmentValue> categories = new ArrayList<>();
    private SearchPresenter searchPresenter;
    /**
     * One-shot request set by setTextFocused; checkSearchFocus consumes it and resets it, so focus
     * is requested only on the next menu creation.
     */
    private boolean textFocused;
    /**
     * First segment from the last setSegments call; category clicks pair it with the tapped value,
     * so it must be set before any category row is shown.
     */
    private Segment segment;
    /**
     * Prepared by showSearchResultFromDeeplink and opened by onResume when isFromDeeplink is set.
     */
    private WLSearchResultFragment deeplinkSearchResultFragment;
    private HashMap<String, String> deeplinkParams;
    private boolean isFromDeeplink = false;
    /**
     * Timing tagger: started in onCreate and stopped in onDestroyView, while search terms and
     * autocomplete picks are recorded in between.
     */
    private WLSearchTagger mEventTagger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment survives configuration changes, so the suggestion and category lists and the
        // presenter are kept rather than rebuilt.
        setRetainInstance(true);
        mEventTagger = new WLSearchTagger(getContext());
        mEventTagger.onStart(System.currentTimeMillis());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                // PERMISSION_GRANTED is 0 and a denial is -1, so the sum is 0 only when camera and
                // storage are both granted; for example 0 + -1 = -1 shows the denied toast.
                if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showScanPage();
                } else {
                    showCameraDeniedMessage();
                }
            }
            break;
            default: {
                break;
            }
        }
    }

    private void showCameraDeniedMessage() {
        Toast.makeText(getContext(), R.string.camera_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Utils.log("onCreateView");
        // Kept so onResume can inflate the toolbar search view with the same inflater.
        layoutInflater = inflater;
        if (container != null) {
            // Clears whatever the container still holds before this view is returned for it.
            container.removeAllViews();
        }
        View view = inflater.inflate(R.layout.f_wl_search, container, false);
        imageSearch = (CircleImageView) view.findViewById(R.id.imageSearchByLabel);
        buttonSearch = (Button) view.findViewById(R.id.buttonSearchByLabel);
        listSuggestions = (RecyclerView) view.findViewById(R.id.listSearchSuggestions);
        animatorMain = (ViewAnimator) view.findViewById(R.id.animatorMain);
        animatorCategories = (ViewAnimator) view.findViewById(R.id.animatorCategories);
        View refreshButton = view.findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBottleCategories();
            }
        });
        listFilters = (RecyclerView) view.findViewById(R.id.listSearchFilters);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listFilters.setLayoutManager(layoutManager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listFilters.getContext(), layoutManager.getOrientation());
        listFilters.addItemDecoration(dividerItemDecoration);
        final LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity());
        listSuggestions.setLayoutManager(layoutManager1);
        // The same divider decoration is reused for the suggestions list.
        listSuggestions.addItemDecoration(dividerItemDecoration);
        listSuggestions.setAdapter(new WLSearchSuggestionAdapter(suggestions, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                final String suggestion = suggestions.get(position);
                mEventTagger.onAutocompleteSelected();
                // The query is set after the result page is requested; setQuery with submit false
                // does not call onQueryTextSubmit but does call onQueryTextChange, which may show
                // the suggestions again, so child 0 is restored afterwards.
                updateSearchQuery(suggestion);
                searchView.setQuery(suggestion, false);
                animatorMain.setDisplayedChild(0);
                // Blocks further taps while the result page opens; onResume enables the list
                // again.
                listSuggestions.setEnabled(false);
            }
        }));
        WLSearchCategoryAdapter adapter = new WLSearchCategoryAdapter(categories, R.layout.wl_row_search_filter, new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                final SegmentValue category = categories.get(position);
                showStylePage(segment, category);
            }
        });
        listFilters.setAdapter(adapter);
        // Categories are requested each time the view is created; with a retained fragment the old
        // list stays visible during the reload.
        getBottleCategories();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Undoes the adjust-nothing mode set in onResume so other screens get pan behaviour
            // back.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        hideSoftKeyboard();
    }

    @Override
    public void onDestroyView() {
        // Errors are ignored here, for example when the toolbar was never set. The tagger's
        // onDestroy runs first, so a failing removeView does not skip it.
        try {
            mEventTagger.onDestroy(System.currentTimeMillis());
            toolbar.removeView(toolbarView);
        } catch (Exception e) {
        }
        toolbarView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter outlives view recreation because the instance is retained, so it is only
        // dropped when the fragment itself is destroyed.
        searchPresenter = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buttonSearch.setOnClickListener(this);
        imageSearch.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // toolbarView is created in onResume; if the menu is built before that, the search field
        // stays unbound until the next menu creation.
        if (toolbarView != null) {
            searchView = (android.support.v7.widget.SearchView) toolbarView.findViewById(R.id.sv_main);
            if (searchView != null) {
                // Lets the search field stretch across the full toolbar width.
                searchView.setMaxWidth(Integer.MAX_VALUE);
                cancelButton = (Button) toolbarView.findViewById(R.id.b_cancel);
                if (cancelButton != null) {
                    cancelButton.setOnClickListener(this);
                    cancelButton.setVisibility(View.GONE);
                }

                changeSearchViewElements(searchView);
                // Keeps the field expanded as a text box instead of collapsing it to an icon.
                searchView.onActionViewExpanded();
                searchView.setIconifiedByDefault(false);
                searchView.setIconified(false);
                searchView.setQueryHint(getResources().getString(R.string.search_query_hint));

                final ImageView searchIcon = (ImageView) searchView.findViewById(com.facebook.R.id.search_mag_icon);

                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // While the field has focus the cancel button replaces the magnifier icon,
                        // and the icon comes back when focus is lost.
                        if (cancelButton != null) {
                            cancelButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                        }
                        searchIcon.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                    }
                });

                searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The field is cleared and the main child reset before acting; the query
                        // argument still holds the submitted text.
                        searchView.setQuery("", false);
                        showSearchSuggestions("");
                        // Text recognised by WLPrestoCommand is executed instead of being
                        // searched.
                        if (getContext() != null && WLPrestoCommand.isPrestoCommand(getContext(), query)) {
                            WLPrestoCommand.execute(getContext(), query);
                        } else {
                            updateSearchQuery(query);
                        }
                        // Returning false leaves the SearchView's default submit handling in
                        // place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        showSearchSuggestions(s);
                        return false;
                    }
                });
                // Applies any focus requested through setTextFocused, otherwise drops focus so the
                // keyboard does not open.
                checkSearchFocus();
            }
        }
    }

    private void checkSearchFocus() {
        if (textFocused) {
            searchView.requestFocus();
            textFocused = false;
        } else {
            searchView.clearFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the suggestions list that a suggestion click disabled.
        listSuggestions.setEnabled(true);
        SearchPresenter.setQueryPreference(preference, "");
        toolbar = ((WLMainActivity) getActivity()).getToolbar();
        if (toolbar != null) {
            // The toolbar view is inflated once per fragment view and reused across resumes; it is
            // dropped in onDestroyView.
            if (toolbarView == null) {
                toolbarView = layoutInflater.inflate(R.layout.wl_menu_search, null);
            }
            // Removing before adding keeps the reused view from being attached to this toolbar
            // twice across resumes.
            toolbar.removeView(toolbarView);
            toolbar.addView(toolbarView);
            // Removes menu items so only the custom search layout shows in the toolbar.
            toolbar.getMenu().clear();
            ((WLMainActivity) getActivity()).refreshNavigationState();
        }
        if (getActivity() != null) {
            // The keyboard overlays the screen without resizing or panning it while this page is
            // shown; onPause reverts this.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        Hawk.delete("FILTERED_SEGMENT");
        ((WLMainActivity) getActivity()).setBagCountIcon();
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
        // Copies the bundled asset files into app storage only when the suggestion words file is
        // missing; an IOException is just printed.
        if (getContext() != null && !Utils.getSuggestionWordsFile(getContext()).exists()) {
            try {
                Utils.writeFilesFromAssetsToIxverixStorage(getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (searchView != null) {
            searchView.setQuery("",false);
        }

        if (isFromDeeplink) {
            // The flag is reset first, so the deeplink result page is added only once.
            isFromDeeplink = false;
            if (getActivity() != null) {
                ((WLMainActivity) getActivity()).addFragment(deeplinkSearchResultFragment);
            } else {
                EventBus.getDefault().post(new AddFragmentEvent(deeplinkSearchResultFragment));
            }

        }

    }

    // Removes the left margin of the search field and its icon, walking the view tree recursively.
    private void changeSearchViewElements(View view) {
        if (view != null) {
            // Only the edit frame and magnifier icon are changed; their layout params are cast to
            // LinearLayout params, so they must sit in a LinearLayout.
            if (view.getId() == com.facebook.R.id.search_edit_frame || view.getId() == com.facebook.R.id.search_mag_icon) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
                p.leftMargin = 0;
                view.setLayoutParams(p);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    changeSearchViewElements(viewGroup.getChildAt(i));
            }
        }
    }

    private void showStylePage(Segment segment, SegmentValue segmentValue) {
        // The new preference has an empty query and the tapped category as its only segment before
        // the style dialog opens.
        preference = new SearchPreference("");
        SearchPresenter.addSegmentPreference(preference, segment, segmentValue);
        getChildFragmentManager();
        final WLSearchFilterValueDialog frag = WLSearchFilterValueDialog.newInstance(getString(R.string.title_style));
        frag.setPreference(preference);
        frag.setFromSearchFragment();
        frag.setListener(new FilterValueListener() {
            @Override
            public void onSegmentValueSelected(Segment segment, SegmentValue segmentValue) {
                // The chosen style replaces the category segment, so the result page filters by
                // that style alone.
                preference.getSegments().clear();
                SearchPresenter.addSegmentPreference(preference, segment, segmentValue);
                segment.setSelectedValue(segmentValue.getValue());
                showResultPage(segment);
            }
        });
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(frag);
        }
    }

    /**
     * Builds the result page for a deeplink but does not show it; onResume adds it, so this must
     * be called before the fragment resumes.
     */
    public void showSearchResultFromDeeplink(HashMap<String, String> params) {
        Utils.loge("---->> showSearchResultFromDeeplink params ");
        preference = new SearchPreference("");
        isFromDeeplink = true;
        deeplinkParams = params;
        Segment tempSegment = new Segment();
        SegmentValue tempSegmentValue = new SegmentValue();
        List<SegmentValue> tempValues = new ArrayList<>();
        String value = "";
        String name = "";
        // One key is used, by priority term, then style, then category; for params style=Red and
        // category=X the segment is named style with the single value Red.
        if (!StringUtils.isBlank(deeplinkParams.get("term"))) {
            value = deeplinkParams.get("term");
            name = "query";
        } else if (!StringUtils.isBlank(deeplinkParams.get("style"))) {
            value = deeplinkParams.get("style");
            name = "style";
        } else if (!StringUtils.isBlank(deeplinkParams.get("category"))){
            value = deeplinkParams.get("category");
            name = "category";
        }
        tempSegmentValue.setName(value);
        tempSegmentValue.setValue(value);
        tempSegment.setName(name);
        tempSegment.setDisplayName(name);
        tempValues.add(tempSegmentValue);
        tempSegment.setValues(tempValues);
        SearchPresenter.addSegmentPreference(preference, tempSegment, tempSegmentValue);
        // A term deeplink is also stored as a segment named query, and the preference's query is
        // cleared below.
        deeplinkSearchResultFragment = new WLSearchResultFragment();
        if (tempSegment != null) {
            deeplinkSearchResultFragment.setFilteredSegment(tempSegment);
            preference.setQuery("");
        }
        deeplinkSearchResultFragment.setPreference(preference);
    }

    private void getBottleCategories() {
        // Created lazily and reused, so refresh clicks and recreated views share one presenter.
        if (searchPresenter == null) {
            searchPresenter = new SearchPresenter(getContext(), this);
        }
        // The progress child is shown first; showProgress then switches back to the list if
        // categories are already cached.
        animatorCategories.setDisplayedChild(1);
        showProgress();
        searchPresenter.getBottleCategories();
    }

    private void updateSearchQuery(String query) {
        animatorMain.setDisplayedChild(0);
        // A fresh preference drops any earlier segment choices, so a typed search is not combined
        // with a previous category.
        preference = new SearchPreference(query);
        mEventTagger.onSearchTerChanged(query);
        showResultPage();
    }

    private void showResultPage(Segment segment) {
        final WLSearchResultFragment searchResultFragment = new WLSearchResultFragment();
        // With a segment the text query is cleared, so results are filtered by the segment only.
        if (segment != null) {
            searchResultFragment.setFilteredSegment(segment);
            preference.setQuery("");
        }
        searchResultFragment.setPreference(preference);
        // Without an attached activity the page is handed to an AddFragmentEvent subscriber
        // instead.
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).addFragment(searchResultFragment);
        } else {
            EventBus.getDefault().post(new AddFragmentEvent(searchResultFragment));
        }
    }

    private void showResultPage() {
        showResultPage(null);
    }

    private void showSearchSuggestions(String query) {
        // An empty query returns to the main child but keeps the old suggestion list.
        if (query.length() == 0) {
            animatorMain.setDisplayedChild(0);
        } else {
            suggestions.clear();
            suggestions.addAll(SearchFragment.getSuggestions(getContext(), query));
            listSuggestions.getAdapter().notifyDataSetChanged();
            // Typing with three matches switches to child 1; text with no matches switches back to
            // child 0, and the child is set only when it changes.
            if (animatorMain.getDisplayedChild() != 1 && !suggestions.isEmpty()) {
                animatorMain.setDisplayedChild(1);
            } else if (animatorMain.getDisplayedChild() != 0 && suggestions.isEmpty()) {
                animatorMain.setDisplayedChild(0);
            }
        }
    }

    private void requestCameraPermission() {
        // Devices without any camera get a toast and no permission prompt.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showToast(R.string.no_camera);
            return;
        }
        // If either camera or storage permission is missing, an explanation dialog is shown first;
        // only when both are granted does the scan page open directly.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.camera_permission)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 2 is the case handled in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    })
                    .show();
        } else {
            showScanPage();
        }
    }

    private void showScanPage() {
        if (getActivity() != null) {
            ((WLMainActivity) getActivity()).showScanPage();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageSearchByLabel:
                requestCameraPermission();
                break;
            case R.id.buttonSearchByLabel:
                requestCameraPermission();
                break;
            case R.id.b_cancel:
                // Clearing focus also hides the cancel button through the focus listener.
                clearSearchFocus();
                break;
        }
    }

    private void clearSearchFocus() {
        searchView.setQuery("", false);
        searchView.clearFocus();
    }

    @Override
    public void onFailure(String message) {
        Utils.displayErrorMessage(getContext(), message, "");
    }

    @Override
    public void onResponse(ResponseSearchWines response) {
    }

    private void showProgress() {
        // Child 0 is the category list and child 1 the progress view; cached categories stay
        // visible during a reload.
        animatorCategories.setDisplayedChild(categories.size() > 0 ? 0 : 1);
    }

    private void hideProgress() {
        // After loading, an empty category list shows the third child, otherwise the list.
        animatorCategories.setDisplayedChild(categories.size() > 0 ? 0 : 2);
    }

    @Override
    public void setSegments(List<Segment> segments) {
        // Only the first segment is used, both for the rows and for later category clicks.
        segment = segments.get(0);
        categories.clear();
        categories.addAll(segments.get(0).getValues());
        // Assign a bundled image to categories that have none, matched by name.
        for (SegmentValue value : categories) {
            if (value.getImageResId() == 0) {
                int index = 0;
                // SEARCH_SEGMENT_NAMES and SEARCH_SEGMENT_IMAGES are matched by index: a name
                // found at position 3 gets the image at index 3; unmatched names keep image 0.
                for (String name : AppConstants.SEARCH_SEGMENT_NAMES) {
                    if (name.equals(value.getName())) {
                        value.setImageResId(AppConstants.SEARCH_SEGMENT_IMAGES[index]);
                        break;
                    }
                    index++;
                }
            }
        }
        listFilters.getAdapter().notifyDataSetChanged();
        hideProgress();
    }

    /**
     * Set before the menu is built; checkSearchFocus then requests focus once and clears the flag.
     */
    public void setTextFocused(boolean withFocus) {
        textFocused = withFocus;
    }
    
}
