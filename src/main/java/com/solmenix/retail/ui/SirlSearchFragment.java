/*
 * Builds its own view tree in code: a query field where every edit runs a search, and a column of
 * tappable result rows below it. Shelves are loaded once, lazily, for the store that
 * SirlPipsManager reports, and then filtered in memory. Tapping a row wraps that shelf as a
 * RoutedObject and asks the map fragment for a route. attachMapFragment and
 * registerRouteStatusListener can be called any time before a result is chosen, since both are
 * read only then.
 */
package com.solmenix.retail.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.models.backend.ShelfRepository;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.mapping.MapFragment;
import com.solmenix.mapping.R;
import com.solmenix.mapping.routeutils.RouteStatusListener;
import com.solmenix.mapping.routeutils.RoutedObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A search box over the store map. It finds the current store's shelves by name; choosing a
 * result routes to that shelf through the attached map fragment, whose route listener is the one
 * registered here.
 */
public class SirlSearchFragment extends Fragment {
    /**
     * Null until attachMapFragment is called; until then choose only clears the list.
     */
    private MapFragment mMapFragment;
    private RouteStatusListener mRouteStatusListener;
    /**
     * Null until the first fetch succeeds; a failed fetch leaves it null, so the next search tries
     * again.
     */
    private List<Shelf> mShelves;
    /**
     * Prevents a second request while one is in flight, since every keystroke calls search.
     */
    private boolean mFetching = false;
    private EditText mQueryView;
    private LinearLayout mResultsView;

    public SirlSearchFragment() {
    }

    public void registerRouteStatusListener(RouteStatusListener listener) {
        mRouteStatusListener = listener;
    }

    public void attachMapFragment(MapFragment mapFragment) {
        mMapFragment = mapFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mQueryView = new EditText(getContext());
        mQueryView.setId(R.id.sirl_search_query);
        mQueryView.setHint("Search products");
        mQueryView.setSingleLine(true);
        root.addView(mQueryView);

        mResultsView = new LinearLayout(getContext());
        mResultsView.setId(R.id.sirl_search_results);
        mResultsView.setOrientation(LinearLayout.VERTICAL);
        root.addView(mResultsView);

        mQueryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions included, so clearing the field empties the list.
                search(s.toString());
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the views dropped, a late shelf callback sees null and skips drawing into a view
        // that is gone.
        mQueryView = null;
        mResultsView = null;
    }

    /**
     * The store's shelves are fetched on the first search; results follow once they arrive.
     */
    void search(String query) {
        if (mShelves == null) {
            fetchShelves();
        }
        // On the first call mShelves is still null, so find returns an empty list. The rows stay
        // empty until the fetch callback redraws them.
        showResults(find(mShelves, query));
    }

    // Shelves whose name holds the query, ignoring case. An empty query finds nothing.
    static List<Shelf> find(List<Shelf> shelves, String query) {
        // Example: the query "  Milk " becomes "milk" and matches a shelf named "Oat MILK". A
        // query of only spaces trims to empty and finds nothing.
        String wanted = query.trim().toLowerCase(Locale.ROOT);
        if (shelves == null || wanted.isEmpty()) {
            return Collections.emptyList();
        }
        List<Shelf> found = new ArrayList<>();
        for (Shelf shelf : shelves) {
            // Shelves without a name never match and are skipped rather than throwing.
            if (shelf.getName() != null && shelf.getName().toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(shelf);
            }
        }
        return found;
    }

    private void fetchShelves() {
        SirlPipsManager manager = SirlPipsManager.getInstance();
        // Without a manager, a current store or an attached context there is nothing to fetch, and
        // search keeps returning empty results.
        MappedLocation store = manager == null ? null : manager.getCurrentMlid();
        if (mFetching || store == null || getContext() == null) {
            return;
        }
        mFetching = true;
        new ShelfRepository(getContext()).fetchShelves(store, new RemoteListCallback<Shelf>() {
            @Override
            public void onCallback(List<Shelf> list) {
                mFetching = false;
                mShelves = list;
                if (mQueryView != null) {
                    // The redraw reads the field's current text, not the query that started the
                    // fetch.
                    showResults(find(mShelves, mQueryView.getText().toString()));
                }
            }

            @Override
            public void onError(Throwable error) {
                // Only the flag is reset, so the next search starts a new fetch.
                mFetching = false;
                Log.e("SirlSearchFragment", "Unable to get shelves: " + error);
            }
        });
    }

    private void showResults(List<Shelf> results) {
        if (mResultsView == null) {
            return;
        }
        // Old rows go first, so each search shows only its own results.
        mResultsView.removeAllViews();
        for (final Shelf shelf : results) {
            TextView result = new TextView(getContext());
            result.setId(R.id.sirl_search_result);
            result.setText(shelf.getName());
            result.setPadding(24, 16, 24, 16);
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    choose(shelf);
                }
            });
            mResultsView.addView(result);
        }
    }

    /**
     * Routes to the shelf and closes the result list. Without a map fragment nothing is routed.
     */
    void choose(final Shelf shelf) {
        if (mResultsView != null) {
            // Cleared before routing, so the list closes even when no map fragment is attached.
            mResultsView.removeAllViews();
        }
        if (mMapFragment == null) {
            return;
        }
        List<RoutedObject> items = new ArrayList<>();
        // The shelf becomes a single-item route. getMetaData builds a fresh map on each call, with
        // the shelf's name under "info", the key the marker uses for its label.
        items.add(new RoutedObject() {
            @Override
            public double getX() {
                return shelf.getX();
            }

            @Override
            public double getY() {
                return shelf.getY();
            }

            @Nullable
            @Override
            public Map<String, String> getMetaData() {
                Map<String, String> meta = new HashMap<>();
                meta.put("info", shelf.getName());
                return meta;
            }
        });
        // The listener passed on is the last one registered, or null if none was.
        mMapFragment.showRouteToItems(items, mRouteStatusListener);
    }
}
