/*
 * Shows a vertical list of categories fetched over the app's shared socket and opens a video list
 * for the tapped one. onCreateView wires the views, emits a "getCategory" request and then
 * registers a listener for "categorydata". Replies arrive off the UI thread and are posted to it,
 * checked with StatusUtils, and then either parsed into the categories list or turned into the
 * no-internet message. The adapter holds the same list object that the parser clears and refills,
 * so notifyDataSetChanged is enough to show new data. Retry and swipe refresh reuse the same
 * request path, and the listener is removed in onDestroyView.
 */
package com.telvidor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telvidor.Category;
import com.telvidor.StatusUtils;
import com.telvidor.TamilStatusApp;
import com.telvidor.VideoListActivity;
import com.tamil.statusvideo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

public class CategoryFragment extends Fragment {
    /**
     * Filled from the tapped row just before openVideoList, which copies them into the intent
     * extras.
     */
    private String categoryId, categoryName, categoryType;
    /**
     * One list instance for the fragment's life: the adapter keeps a reference to it, so
     * parseCategories must clear and fill it in place rather than assign a new list.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView messageView;
    private LinearLayout emptyLayout;
    private CategoryAdapter adapter;
    /**
     * Kept in one field so the same instance is passed to both on and off; a lambda created again
     * at removal time would be a different object and would not match the registered one.
     */
    private final Emitter.Listener categoryDataListener = args -> CategoryFragment.this.onCategoryDataReceived(args);

    /**
     * Hiding the error layout first means that only a new failure brings it back.
     */
    private void onRetryClick(View view) {
        emptyLayout.setVisibility(View.GONE);
        requestCategories(true);
    }

    /**
     * Runs on the UI thread. The JSON object is turned back into text because both the StatusUtils
     * check and parseCategories take strings; any reply that fails the check shows the no-internet
     * message.
     */
    private void handleResponse(JSONObject data) {
        if (StatusUtils.isSuccessResponse(data.toString())) {
            parseCategories(data.toString());
        } else {
            showNoInternet();
        }
    }

    /**
     * With a null socket nothing is sent and no reply will come. The answer is not returned here;
     * it arrives later through categoryDataListener.
     */
    private void requestCategories(boolean showProgress) {
        if (TamilStatusApp.socket != null) {
            progressBar.setVisibility(View.VISIBLE);
            TamilStatusApp.socket.emit("getCategory");
        }
    }

    /**
     * Called on the socket's thread. Only an event with exactly one argument is handled, and the
     * cast expects a JSONObject. When the fragment is detached, getActivity is null and the reply
     * is dropped, because there is no activity to post to the UI thread.
     */
    private void onCategoryDataReceived(final Object[] args) {
        if (args.length == 1) {
            final JSONObject data = (JSONObject) args[0];
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> CategoryFragment.this.handleResponse(data));

        }
    }

    /**
     * Without a socket nothing is registered, so replies to later requests would not reach this
     * fragment.
     */
    private void subscribeCategoryData() {
        if (TamilStatusApp.socket != null) {
            TamilStatusApp.socket.on("categorydata", categoryDataListener);
        }
    }

    /**
     * Hides the spinner and redraws every row from the refilled list.
     */
    private void refreshList() {
        progressBar.setVisibility(View.GONE);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Reads the three fields that onItemClick set and sends them as the extras category,
     * category_name and cat_type, using request code 10.
     */
    private void openVideoList() {
        Intent intent = new Intent(getActivity(), VideoListActivity.class);
        intent.putExtra("category", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("cat_type", categoryType);
        startActivityForResult(intent, 10);
    }

    /**
     * Same path as retry, except that the SwipeRefreshLayout shows its own indicator;
     * parseCategories and showNoInternet both stop it.
     */
    private void onSwipeRefresh() {
        emptyLayout.setVisibility(View.GONE);
        requestCategories(false);
    }

    /**
     * Binds rows from the list it is given, which is the fragment's categories list, so it sees
     * every refill.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Category> categories;
        LayoutInflater inflater;

        private CategoryAdapter(Context context, ArrayList<Category> categories) {
            this.categories = categories;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getItemCount() {
            return categories.size();
        }

        /**
         * Glide loads the image into the row's ImageView, and the title comes from the category
         * name.
         */
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            final Category category = categories.get(position);
            // The URL is baseUrl followed by the category's "category_image" path.
            Glide.with(getActivity()).load(StatusUtils.baseUrl + category.getImage()).apply(StatusUtils.createImageOptions()).into(categoryViewHolder.imageView);
            categoryViewHolder.titleView.setText(category.getName());
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            assert inflater != null;
            View view = inflater.inflate(R.layout.maincatlist, parent, false);
            CategoryViewHolder holder = new CategoryViewHolder(view);
            return holder;
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            TextView titleView;

            private CategoryViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.txtcategory);
                imageView = view.findViewById(R.id.gifview);
                // Each row view gets its click listener once, when the holder is created, not on
                // every bind.
                view.setOnClickListener(view1 -> onItemClick(view1));
            }

            private void onItemClick(View v) {
                // getAdapterPosition is read at click time, so the row's current index is used
                // even after rows have been rebound.
                categoryId = categories.get(getAdapterPosition()).getId();
                categoryName = categories.get(getAdapterPosition()).getName();
                categoryType = categories.get(getAdapterPosition()).getUrl();
                openVideoList();
            }
        }
    }

    /**
     * Used for any reply that is not a success, not only for a lost connection. It also stops both
     * progress indicators so the user can retry.
     */
    public void showNoInternet() {
        emptyLayout.setVisibility(View.VISIBLE);
        messageView.setText(getResources().getString(R.string.internetmesage));
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

    }

    /**
     * The list is cleared first, so a refresh or retry replaces the entries. A JSON error stops the
     * loop: entries already added stay, the list is not refreshed, and the spinner is already hidden.
     */
    public void parseCategories(String response){
        swipeRefresh.setRefreshing(false);
        emptyLayout.setVisibility(View.GONE);
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject jsonObject = new JSONObject(response);
            // A reply without a "ResultData" array throws here, before clear runs, so the previous
            // entries stay on screen.
            JSONArray jsonArray = jsonObject.getJSONArray("ResultData");
            categories.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Category category = new Category();
                category.setId(temp.getString("category_id"));
                category.setName(temp.getString("category_name"));
                category.setImage(temp.getString("category_image"));
                categories.add(category);
            }
            refreshList();
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are looked up and stored in fields before any request is made, because the reply
        // handlers use them.
        View view = inflater.inflate(R.layout.categorylayout, container, false);
        RecyclerView mRecyclerView = view.findViewById(R.id.mRecycleview);
        Button buttonRetry = view.findViewById(R.id.buttonretry);
        progressBar = view.findViewById(R.id.progressBar);
        messageView = view.findViewById(R.id.txtfragment);
        emptyLayout = view.findViewById(R.id.lldownloadfile);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = new CategoryAdapter(getActivity(), categories);
        mRecyclerView.setAdapter(adapter);
        buttonRetry.setOnClickListener(view1 -> onRetryClick(view1));
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());
        // The first load shows the spinner.
        requestCategories(true);
        subscribeCategoryData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener stops replies that arrive after the view is gone from reaching
        // handlers that use these views.
        if (TamilStatusApp.socket != null)
            TamilStatusApp.socket.off("categorydata", categoryDataListener);
        super.onDestroyView();
    }


}
