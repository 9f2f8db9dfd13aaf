/*
 * Adds a search view to the UsersActivity user list and decides, on each query change or submit,
 * whether to load users from the server or filter the loaded list. queryForSearchUsers holds the
 * query of the last load and currentQueryForSearchUsers the latest text, both kept in
 * UsersActivity with message, adapter, filterAdapter and runTaskForLoadingUsers.
 */
package com.cyrotia;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

public class SearchUsersActivity extends UsersActivity {
    private static final String TAG = SearchUsersActivity.class.getSimpleName();

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);

        // Below API 11 the menu is inflated without any search view setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem menuItem = menu.findItem(R.id.menu_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            // The SearchView's inner views are looked up by id to swap icons and text colours;
            // each is null-checked, since a lookup may find nothing.
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            if (closeButton != null) {
                closeButton.setImageResource(R.drawable.ic_close_white_24dp);
            }
            ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            if (magImage != null) {
                magImage.setImageResource(R.drawable.ic_search_white_24dp);
            }
            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            if (searchButton != null) {
                searchButton.setImageResource(R.drawable.ic_back);
            }

            SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            if (searchTextView != null) {
                searchTextView.setHintTextColor(Color.GRAY);
                searchTextView.setTextColor(Color.WHITE);
            }

            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
            // Not iconified, so the search field shows expanded at once.
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Change and submit both go through handleQuery, so every keystroke can start a
                // load; returning true marks the event handled.
                public boolean onQueryTextChange(String newText) {
                    Log.d(TAG, "query: " + newText);
                    handleQuery(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "query: " + query);
                    handleQuery(query);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * A load starts only when the first two characters change; otherwise the loaded list is
     * filtered. For example, with a last load of "ab", typing "abc" filters by "abc", while "ac"
     * loads again and becomes the new base.
     */
    private void handleQuery(String query) {
        currentQueryForSearchUsers = query;
        // Empty text leaves the list and the base query untouched.
        if (!TextUtils.isEmpty(query)) {
            // The first non-empty query only sets the base; for example "a" becomes the base and
            // then reaches the last branch, which clears the list.
            if (queryForSearchUsers == null) {
                queryForSearchUsers = query;
            }
            // A one-letter base followed by a two-letter query, as "a" then "ab", starts a load.
            if (queryForSearchUsers.length() == 1 && query.length() == 2) {
                queryForSearchUsers = query;
                message.setText(R.string.friends_loading_dialog_wait_text);
                runTaskForLoadingUsers();
            } else if (queryForSearchUsers.length() > 1 && query.length() > 1) {
                // Both lengths exceed one here, so taking two characters cannot throw.
                String current = queryForSearchUsers.substring(0, 2);
                String newQ = query.substring(0, 2);
                if (!current.equals(newQ)) {
                    queryForSearchUsers = query;
                    message.setText(R.string.friends_loading_dialog_wait_text);
                    runTaskForLoadingUsers();
                } else {
                    if (adapter != null) {
                        filterAdapter(query);
                    }
                }
            } else {
                // Any other case, such as a one-letter query after a longer base, clears the list.
                if (adapter != null) {
                    adapter.clear();
                }
            }
        }
    }
}
