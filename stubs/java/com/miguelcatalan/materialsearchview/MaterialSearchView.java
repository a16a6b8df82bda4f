/*
 * Stand-in for MaterialSearchView (com.miguelcatalan:materialsearchview), which no reachable
 * registry serves: a search box that a menu item opens over the toolbar, with a list under it of
 * the suggestions that hold the typed text. Only the members the app calls.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();
    }

    private boolean searchOpen;
    public final EditText box;
    public final ListView suggestionList;
    private String[] suggestions = new String[0];
    private OnQueryTextListener queryListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setBackgroundColor(Color.WHITE);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        box = new EditText(context);
        box.setSingleLine();
        box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        suggestionList = new ListView(context);
        column.addView(box);
        column.addView(suggestionList);
        addView(column);

        box.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showSuggestions();
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (queryListener != null) {
                    queryListener.onQueryTextSubmit(box.getText().toString());
                }
                return true;
            }
        });
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                box.setText((String) parent.getItemAtPosition(position));
            }
        });
    }

    /** The item opens the search. */
    public void setMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                setVisibility(VISIBLE);
                searchOpen = true;
                box.requestFocus();
                if (searchViewListener != null) {
                    searchViewListener.onSearchViewShown();
                }
                return true;
            }
        });
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void closeSearch() {
        // Keeps the typed text and the shown suggestions; the library's closeSearch also empties
        // the box, dismisses the suggestions and tells its listener the search closed.
        searchOpen = false;
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setSuggestions(String[] texts) {
        suggestions = texts;
        showSuggestions();
    }

    private void showSuggestions() {
        String typed = box.getText().toString().toLowerCase();
        List<String> shown = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (suggestion.toLowerCase().contains(typed)) {
                shown.add(suggestion);
            }
        }
        suggestionList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, shown));
    }
}
