/*
 * Shows one site's posts as a paged list, filtered either to all posts or to one month picked from
 * a sliding side menu, and lets the user edit, publish or delete a post. Each request goes through
 * WebService with a callback that stores the status code and body, then posts itself to the
 * handler so its run method updates the views on the main thread. Paging state is shared across
 * the class: apiType and currentMonth pick the URL shape, currentIndex counts pages loaded and so
 * sets the next page number, total caps paging, and isLoading stops overlapping page requests.
 * postsResponse.posts is the list the adapter shows, so each change to it is followed by
 * notifyDataSetChanged or a new adapter.
 */
package com.calmeren.adamlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.calmeren.adamlite.Adapters.MenuViewAdapter;
import com.calmeren.adamlite.Adapters.PostViewAdapter;
import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.MonthMenu;
import com.calmeren.models.Response.ErrorResponse;
import com.calmeren.models.Response.PostsResponse;
import com.calmeren.services.ServiceCallback;
import com.calmeren.services.WebService;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class BlogActivity extends Activity {

    /**
     * Selects which of the two list URLs getNextPageUrl and Refresh build: All pages through every
     * post of the site, Month through the posts between the start and end dates of
     * months[currentMonth].
     */
    public enum PostApiType {
        All,
        Month,
    }

    Activity blogActivity;

    /**
     * siteId and siteNameString come from the launching intent's extras and are passed on
     * unchanged to NewPostActivity; siteId also goes into every list URL.
     */
    int siteId;
    String siteNameString;

    /**
     * Created with the activity on the main thread, so the no-argument Handler binds to the main
     * looper and every callback posted to it touches the views there.
     */
    Handler handler = new Handler();
    /**
     * Created in onCreate by ProgressDialog.show and then reused: later requests call show and
     * dismiss on this same dialog.
     */
    ProgressDialog progressDialog;

    SlidingMenu menu;

    ListView list_menu_item;
    /**
     * Entries come from App.GenMonths; menuOnItemClick and the month URLs index into this list by
     * position.
     */
    ArrayList<MonthMenu> months;
    MenuViewAdapter menuViewAdapter;

    ListView list_post;
    /**
     * Holds the rows shown by postViewAdapter; stays null until a list response parses, either in
     * onCreate or in GetDataContext.
     */
    PostsResponse postsResponse;
    PostViewAdapter postViewAdapter;
    Context context;

    PostApiType apiType;
    /**
     * Position in months of the month filter; read only when apiType is Month.
     */
    int currentMonth = 0;
    /**
     * Number of pages loaded into the list for the current filter; the next page requested is
     * currentIndex + 1, and 0 means the next response replaces the list instead of appending to
     * it.
     */
    int currentIndex = 0;
    /**
     * Server's iTotalRecords from the latest non-empty page, lowered by one per successful delete
     * so it keeps matching the rows held locally.
     */
    int total = 0;
    /**
     * isLoading is true while a page request is out, so scrolling asks for each page once.
     */
    boolean isLoading = false;
    /**
     * Request code for the edit screen; onActivityResult reacts only to this code.
     */
    int editCode = 101;
    /**
     * Row opened for editing, or -1 when none; set by a row tap and reset whenever the filter
     * changes from the side menu.
     */
    int selectIndex = -1;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        // siteName falls back to an empty string when absent, while a missing siteId reads as 0.
        Bundle extra = getIntent().getExtras();
        siteId = extra.getInt("siteId");
        siteNameString = extra.getString("siteName", "");
        App.Log("Blog SiteId" + siteId);
        // Left-side sliding menu that opens on a swipe anywhere on the screen and fades the
        // content by 0.45 as it slides.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.45f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);

        blogActivity = this;
        context = this;

        list_post = (ListView) findViewById(R.id.blog_activity_list_post);

        list_menu_item = (ListView) findViewById(R.id.menu_list_month);
        months = App.GenMonths();
        App.Log(months.size());
        menuViewAdapter = new MenuViewAdapter(blogActivity, months,
                getResources());

        list_menu_item.setAdapter(menuViewAdapter);
        // The dialog stays up until the first page's callback runs.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.progress_dialog_text));
        // apiType must be set before getNextPageUrl, which reads it; with currentIndex still 0
        // this requests page 1 of all posts.
        apiType = PostApiType.All;
        WebService.callGetWS(getNextPageUrl(), new ServiceCallback() {
            public void finishCalling(int _statusCode, String _data) {
                statusCode = _statusCode;
                response = _data;
                handler.post(this);
            }

            public void run() {
                progressDialog.dismiss();
                // Only status -1 is treated as failure here, with its body shown as the message;
                // any other status is parsed as a post list.
                if (statusCode == -1) {
                    App.MessageBox(context, response);
                } else {

                    try {
                        Gson gson = new Gson();
                        postsResponse = gson.fromJson(response,
                                PostsResponse.class);
                        App.Log("Response:" + response);
                        App.Log("Post count:" + postsResponse.posts.size());

                        total = postsResponse.iTotalRecords;
                        // currentIndex goes from 0 to 1 after the first page, so the next URL
                        // built asks for page 2.
                        currentIndex++;
                        postViewAdapter = new PostViewAdapter(blogActivity,
                                postsResponse.posts, getResources());
                        list_post.setAdapter(postViewAdapter);
                        // The scroll listener is attached only once a list exists, so paging
                        // cannot start before the first page has parsed.
                        list_post.setOnScrollListener(endScrollListerner);
                    } catch (Exception e) {
                        App.MessageBox(context, getString(R.string.message_parse_error));
                    }

                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blog, menu);
        return true;
    }

    /**
     * Handles the three row actions the adapter reports, by position in postsResponse.posts.
     * Publish and delete ask for confirmation first, then call the server and update only that row
     * when the server answers 200.
     */
    public void onItemClick(final int mPosition,
            PostViewAdapter.PostItemClickType postItemClickType) {

        if (PostViewAdapter.PostItemClickType.SelecteItem == postItemClickType) {

            // Remembered so onActivityResult knows the edit screen was opened from a row and
            // reloads the list on return.
            selectIndex = mPosition;

            Intent i = new Intent(context, NewPostActivity.class);
            i.putExtra("siteId", siteId);
            i.putExtra("siteName", siteNameString);
            // The post is passed as an intent extra, so its class must be Serializable or
            // Parcelable for a putExtra overload to accept it.
            i.putExtra("post", postsResponse.posts.get(mPosition));

            startActivityForResult(i, editCode);

        } else if (PostViewAdapter.PostItemClickType.Publish == postItemClickType) {

            App.Log("Publish" + mPosition);
            // statusId 3 is treated as published; the publish branch below sets it on success.
            if (postsResponse.posts.get(mPosition).statusId == 3)
                App.MessageBox(context, getString(R.string.already_publish));
            else {
                App.ConfirmBox(context, getString(R.string.confirm_publish_post),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // The publish time is the current moment in UTC without zone or
                                // milliseconds, so half past two in the afternoon ends in
                                // T14:30:00.
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                System.out
                                        .println(sdf.format(new Date()));
                                progressDialog.show();
                                // The format arguments are the post id, the UTC time and the
                                // logged-in user's id, in that order.
                                WebService
                                        .callGetWS(
                                                String.format(
                                                        App.PublishPostApiUrl,
                                                        postsResponse.posts
                                                                .get(mPosition).id,
                                                        sdf.format(new Date()),
                                                        App.User.id),
                                                new ServiceCallback() {

                                                    @Override
                                                    public void finishCalling(
                                                            int _statusCode,
                                                            String _data) {
                                                        statusCode = _statusCode;
                                                        response = _data;
                                                        handler.post(this);
                                                    }

                                                    @Override
                                                    public void run() {
                                                        progressDialog
                                                                .dismiss();
                                                        App.Log(response);
                                                        // Status 0 means no answer and is reported as a
                                                        // failed publish; 200 marks the row published
                                                        // locally without a reload; any other status is
                                                        // expected to carry an ErrorResponse whose message
                                                        // is shown, with the parse-error message if it does
                                                        // not parse.
                                                        if (statusCode != 0) {
                                                            if (statusCode == 200) {
                                                                // After this local update a second publish tap on
                                                                // the row shows the already-published message
                                                                // instead of calling the server.
                                                                postsResponse.posts
                                                                        .get(mPosition).statusId = 3;
                                                                postViewAdapter
                                                                        .notifyDataSetChanged();
                                                            } else {
                                                                try {
                                                                    Gson gson = new Gson();
                                                                    ErrorResponse errorResponse = gson
                                                                            .fromJson(
                                                                                    response,
                                                                                    ErrorResponse.class);
                                                                    App.MessageBox(
                                                                            context,
                                                                            errorResponse.message);
                                                                } catch (Exception e) {
                                                                    App.MessageBox(
                                                                            context,
                                                                            getString(R.string.message_parse_error));
                                                                }
                                                            }
                                                        } else
                                                            App.MessageBox(
                                                                    context,
                                                                    getString(R.string.post_publish_fail));

                                                    }

                                                });

                            }
                        });

            }

        } else if (PostViewAdapter.PostItemClickType.Delete == postItemClickType) {
            App.Log("Delete" + mPosition);

            App.ConfirmBox(context, getString(R.string.confirm_delete_post),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            progressDialog
                                    .show();
                            // The id is read when the user confirms, so mPosition must still point
                            // at the same row at that moment.
                            WebService.callDeleteWS(String.format(
                                    App.DeletePostApiUrl,
                                    postsResponse.posts.get(mPosition).id),
                                    new ServiceCallback() {

                                        @Override
                                        public void finishCalling(
                                                int _statusCode, String _data) {
                                            statusCode = _statusCode;
                                            response = _data;
                                            handler.post(this);
                                        }

                                        @Override
                                        public void run() {
                                            progressDialog
                                            .dismiss();
                                            App.Log(response);
                                            if (statusCode != 0) {
                                                if (statusCode == 200) {
                                                    // Removing the row and decrementing total together
                                                    // keep the gap between posts.size() and total
                                                    // unchanged, so EndScrollPage's check is not shifted
                                                    // by the delete: with 20 of 45 loaded, one delete
                                                    // leaves 19 of 44.
                                                    postsResponse.posts
                                                            .remove(mPosition);
                                                    total--;
                                                    postViewAdapter
                                                            .notifyDataSetChanged();
                                                } else {
                                                    try {
                                                        Gson gson = new Gson();
                                                        ErrorResponse errorResponse = gson
                                                                .fromJson(
                                                                        response,
                                                                        ErrorResponse.class);
                                                        App.MessageBox(
                                                                context,
                                                                errorResponse.message);
                                                    } catch (Exception e) {
                                                        App.MessageBox(
                                                                context,
                                                                getString(R.string.message_parse_error));
                                                    }
                                                }
                                            } else
                                                App.MessageBox(context,
                                                        getString(R.string.post_delete_fail));
                                        }
                                    });

                        }
                    });

        }

    }

    /**
     * Loads one page from url and either replaces the list (currentIndex 0) or appends to it, then
     * advances currentIndex. Callers set currentIndex and build the URL first: menuOnItemClick and
     * onActivityResult start at page 1, EndScrollPage asks for the next page.
     */
    public void GetDataContext(String url) {
        progressDialog.show();
        // Set before the request and cleared first thing in run whatever the outcome, so a failed
        // page can be asked for again by scrolling.
        isLoading = true;

        App.Log("Url:" + url);
        WebService.callGetWS(url, new ServiceCallback() {
            public void finishCalling(int _statusCode, String _data) {
                progressDialog.dismiss();

                statusCode = _statusCode;
                response = _data;
                handler.post(this);
            }

            public void run() {
                isLoading = false;
                App.Log(response);
                // 0 means no response and shows the get-data failure message; -1 carries an error
                // text in the body, shown as is; every other status is parsed as a page of posts.
                if (statusCode != 0) {
                    if (statusCode == -1) {
                        App.MessageBox(context, response);
                    } else {
                        try {
                            Gson gson = new Gson();
                            PostsResponse _postResponse = gson.fromJson(
                                    response, PostsResponse.class);
                            App.Log("Size: " + _postResponse.posts.size());

                            if (_postResponse.posts.size() > 0) {

                                // total is only updated from non-empty pages.
                                total = _postResponse.iTotalRecords;

                                // Appends to the list the adapter already holds, so
                                // notifyDataSetChanged is enough and the scroll position is kept.
                                if (currentIndex != 0) {
                                    for (int i = 0; i < _postResponse.posts
                                            .size(); i++) {
                                        postsResponse.posts
                                                .add(_postResponse.posts.get(i));
                                    }
                                    postViewAdapter.notifyDataSetChanged();
                                } else {
                                    // The response is taken whole, so a list whose first load
                                    // failed gets one too, and scrolling pages on from it.
                                    postsResponse = _postResponse;
                                    postViewAdapter = new PostViewAdapter(
                                            blogActivity, postsResponse.posts,
                                            getResources());
                                    list_post.setAdapter(postViewAdapter);
                                    list_post.setOnScrollListener(endScrollListerner);
                                }

                                // After a filter switch, currentIndex 0 loads page 1, which
                                // replaces the list and sets currentIndex to 1; the next scroll
                                // then asks for page 2.
                                currentIndex++;
                            } else {
                                // An empty first page still clears the old rows and advances
                                // currentIndex. Empty later pages, or an empty first page with
                                // no list yet, change nothing.
                                if (currentIndex == 0 && postsResponse != null) {
                                    postsResponse.posts.clear();
                                    list_post.setSelection(0);
                                    postViewAdapter.notifyDataSetChanged();
                                    currentIndex++;
                                }
                            }

                        } catch (Exception e) {
                            App.MessageBox(context, getString(R.string.message_parse_error));
                        }
                    }
                } else
                    App.MessageBox(context,
                            getString(R.string.get_data_fail));
            }
        });
    }

    /**
     * Called with a position in months; switches the filter, resets paging and loads page 1 of the
     * new filter, replacing the list.
     */
    public void menuOnItemClick(int mPosition) {

        App.Log(months.get(mPosition).toString());

        // Closes the side menu so the list is in view while the new page loads.
        menu.showContent();
        // The entry whose Month is "All" switches back to all posts; any other entry filters to
        // that month by its position.
        if (months.get(mPosition).Month == "All") {
            App.Log("Get All");
            // currentIndex 0 makes getNextPageUrl ask for page 1 and GetDataContext replace rather
            // than append.
            currentIndex = 0;
            apiType = PostApiType.All;
            // Clears the row marker, so onActivityResult reloads only after an edit opened from
            // the newly shown list.
            selectIndex = -1;
            GetDataContext(getNextPageUrl());

        } else {
            App.Log("Get month");
            currentIndex = 0;
            selectIndex = -1;
            currentMonth = mPosition;
            apiType = PostApiType.Month;
            GetDataContext(getNextPageUrl());
        }
    }

    /**
     * Builds the URL for page currentIndex + 1 of the current filter without changing
     * currentIndex, which GetDataContext advances once a page arrives; with two pages loaded it
     * asks for page 3.
     */
    public String getNextPageUrl() {

        String url = null;
        int index = currentIndex + 1;
        if (apiType == PostApiType.All) {
            url = String.format(App.PostsApiUrl, App.PageSize, siteId, index);
        } else {
            // Month URL arguments in order: month end date, page size, site id, month start date,
            // page number.
            url = String.format(App.PostsInMonthApiUrl,
                    months.get(currentMonth).getEndDate(), App.PageSize,
                    siteId, months.get(currentMonth).getStartDate(), index);

        }
        return url;
    }

    /**
     * Builds the page-1 URL for the current filter and swaps in a new empty list and adapter
     * before the request. currentIndex goes back to 0, so the page-1 result counts as the first
     * page loaded and scrolling goes on from page 2.
     */
    public String Refresh() {

        String url = null;
        currentIndex = 0;
        if (apiType == PostApiType.All) {
            url = String.format(App.PostsApiUrl, App.PageSize, siteId, 1);
        } else {
            url = String.format(App.PostsInMonthApiUrl,
                    months.get(currentMonth).getEndDate(), App.PageSize,
                    siteId, months.get(currentMonth).getStartDate(), 1);
        }
        // postsResponse must already be non-null here, so Refresh works only after some list has
        // loaded; only its posts list is swapped until the page-1 response replaces the whole
        // object.
        postsResponse.posts = new ArrayList<>();

        postViewAdapter = new PostViewAdapter(blogActivity, postsResponse.posts,
                getResources());
        list_post.setAdapter(postViewAdapter);
        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so any return from an edit opened from a row, saved or not,
        // reloads page 1 of the current filter.
        if (requestCode == editCode) {
            if (selectIndex >= 0) {
                GetDataContext(Refresh());
            }
        }
    }

    /**
     * Opens the editor with no post extra and without a request code, so returning from it does
     * not reload the list.
     */
    public void newPostButtonOnClick(View v) {
        Intent i = new Intent(context, NewPostActivity.class);
        i.putExtra("siteId", siteId);
        i.putExtra("siteName", siteNameString);
        startActivity(i);
    }

    /**
     * On each scroll callback, checks whether the list bottom is reached and, if so, hands off to
     * EndScrollPage for the next page.
     */
    AbsListView.OnScrollListener endScrollListerner = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Load the next page once the last row is fully visible
            if (list_post.getLastVisiblePosition() == list_post.getAdapter()
                    .getCount() - 1
                    && list_post.getChildCount() > 0
                    && list_post.getChildAt(
                            list_post.getChildCount() - 1).getBottom() <= list_post
                            .getHeight()) {
                // The bottom-of-list check keeps firing while the list rests at the end. This
                // guard and the checks in EndScrollPage decide whether another request goes out.
                if (postsResponse.posts.size() > 0) {
                    App.Log("postSize:" + postsResponse.posts.size() + ":"
                            + list_post.getLastVisiblePosition());
                    EndScrollPage();
                }
            }
        }
    };

    public void EndScrollPage() {
        // Paging stops once the loaded count reaches the server's total. With 20 posts per page
        // and a total of 45, page 3 is fetched after 40 rows and then no more. A page still on its
        // way is not asked for again.
        if (!isLoading && postsResponse.posts.size() < total) {
            GetDataContext(getNextPageUrl());
        }
    }

}
