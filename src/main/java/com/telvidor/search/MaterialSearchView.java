/*
 * A search bar that stays hidden until its menu item or showSearch opens it. While open, it
 * forwards typing and IME search submits to the QueryTextListener and shows the suggestions it is
 * given under the field. The searchOpen flag gates everything: text changes reach the listener
 * only while it is true, so both showSearch and closeSearch clear the field while it is false.
 * Opening animates and reports onSearchViewShown when the animation ends; closing hides at once
 * and reports onSearchViewClosed in the same call.
 */
package com.telvidor.search;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.telvidor.util.AnimationHelper;
import com.tamil.statusvideo.R;

import java.util.List;

/**
 * A search bar laid over the toolbar. It opens from its menu item, hands typed and submitted text
 * to the QueryTextListener and lists the suggestions it is given under the text field.
 */
public class MaterialSearchView extends FrameLayout {
    private final EditText searchText;
    private final ListView suggestionList;
    private QueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private boolean searchOpen = false;

    public interface QueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        searchText = findViewById(R.id.searchTextView);
        suggestionList = findViewById(R.id.suggestion_list);
        findViewById(R.id.action_up_btn).setOnClickListener(v -> closeSearch());
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchOpen && queryTextListener != null)
                    queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME search action is forwarded, and the listener's return value says
            // whether it was consumed; other actions return false and keep the editor's default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && queryTextListener != null)
                return queryTextListener.onQueryTextSubmit(searchText.getText().toString());
            return false;
        });
        // The view starts hidden, and no line here sets it VISIBLE again; showing it is left to
        // the AnimationHelper call in showSearch.
        setVisibility(GONE);
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionList.setOnItemClickListener(listener);
    }

    public void setSuggestions(List<String> suggestions) {
        suggestionList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, suggestions));
        // The list must not be null, since isEmpty is called on it. Suggestions given while closed
        // are set but stay hidden, and showSearch does not reveal them, so they appear only after
        // another call while open.
        suggestionList.setVisibility(searchOpen && !suggestions.isEmpty() ? VISIBLE : GONE);
    }

    public void setMenuItem(MenuItem menuItem) {
        // Returning true consumes the click, so the menu does nothing else with it.
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    /**
     * This turns true at the start of showSearch, before the opening animation ends.
     */
    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch() {
        // A repeat call while open returns early, so the text is not cleared and the listener is
        // not told again.
        if (searchOpen)
            return;
        // Cleared before searchOpen is set, so opening sends no empty query.
        searchText.setText("");
        searchOpen = true;
        searchText.requestFocus();
        AnimationHelper.AnimationCallback callback = new AnimationHelper.AnimationCallback() {
            @Override
            public boolean onStart(View view) {
                return false;
            }

            @Override
            public boolean onEnd(View view) {
                if (searchViewListener != null)
                    searchViewListener.onSearchViewShown();
                return false;
            }

            @Override
            public boolean onCancel(View view) {
                return false;
            }
        };
        // API 21 and above use revealView; older versions fade in over DURATION_MEDIUM, and both
        // end in the same callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AnimationHelper.revealView(this, callback);
        else
            AnimationHelper.fadeIn(this, AnimationHelper.DURATION_MEDIUM, callback);
    }

    public void closeSearch() {
        if (!searchOpen)
            return;
        // The flag goes false before the text is cleared, so the clearing sends no query; closing
        // skips any animation.
        searchOpen = false;
        searchText.setText("");
        suggestionList.setVisibility(GONE);
        setVisibility(GONE);
        if (searchViewListener != null)
            searchViewListener.onSearchViewClosed();
    }
}
