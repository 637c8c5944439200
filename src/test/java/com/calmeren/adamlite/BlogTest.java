/*
 * Robolectric tests of the posts screen against the seeded server. They cover paging by scrolling,
 * the swipe-in month menu and its filter, publish and delete from a row, opening a post and
 * reloading on return, and starting a new post. The site under test has 25 posts, newest first, so
 * the first page shows 20 and a second request brings the rest. pagesAsked counts list requests in
 * the server's log to show that no extra page is fetched.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.Post;
import com.calmeren.models.PostImage;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BlogTest extends AppTest {

    static ListView posts(BlogActivity blog) {
        return blog.findViewById(R.id.blog_activity_list_post);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawable(View row, int id) {
        // Reads back the drawable resource the background came from, so a test can tell the
        // publish button's two images apart.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    int pagesAsked() {
        int pages = 0;
        for (String request : server.requests) {
            // Only list requests start with this; single-post, delete and publish paths have
            // "/api/posts/" followed by an id.
            pages += request.startsWith("GET /api/posts?") ? 1 : 0;
        }
        return pages;
    }

    /** Scrolls the list to its last row. */
    static void scrollToEnd(BlogActivity blog) throws Exception {
        ListView list = posts(blog);
        // Waiting for layout first means the adapter count and rows are current. setSelection then
        // requests another layout, which is waited out in turn.
        waitFor(() -> !list.isLayoutRequested());
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> !list.isLayoutRequested());
    }

    /** Scrolls down until all 25 posts are listed, then back to the first row. */
    static void loadAll(BlogActivity blog) throws Exception {
        scrollToEnd(blog);
        // Reaching the last row fetches the second page; 25 is the whole list.
        waitFor(() -> blog.postsResponse.posts.size() == 25);
        posts(blog).setSelection(0);
        waitFor(() -> posts(blog).getFirstVisiblePosition() == 0);
    }

    @Test
    public void listsTheFirstPageOfPosts() throws Exception {
        // A long non-ASCII teaser checks that the text arrives intact. Post 24 is the second
        // newest, hence index 1.
        String teaser = "\u20ac".repeat(1000);
        server.post(24).promoTeaser = teaser;
        BlogActivity blog = openBlog();
        assertEquals(teaser, blog.postsResponse.posts.get(1).promoTeaser);
        ListView list = posts(blog);
        // One page holds PageSize posts.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("12-11-26", text(row, R.id.post_item_date_text));
        assertEquals("Bridge notes 25", text(row, R.id.post_item_title));
        assertEquals("A short look at the bridge.", text(row, R.id.post_item_promoTeaser));
        assertEquals("(2)", text(row, R.id.post_item_media_count_text));
        // publish2 marks a post that is not yet published. After publishAPostFromItsRow publishes
        // post 25, its row switches to the plain image, which the second row already shows.
        assertEquals(R.drawable.post_item_publish2_button, drawable(row, R.id.post_item_publish_button));
        assertEquals(R.drawable.post_item_publish_button, drawable(list.getChildAt(1), R.id.post_item_publish_button));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheTotal() throws Exception {
        BlogActivity blog = openBlog();
        // The server answers only once the list has rested at its end twice.
        synchronized (server) {
            // Both scrolls run while the server object is locked, so the second one reaches the
            // end while page two is still unanswered.
            scrollToEnd(blog);
            scrollToEnd(blog);
        }
        waitFor(() -> blog.postsResponse.posts.size() == 25);
        scrollToEnd(blog);
        // The sleep and an extra looper turn give any third request time to be made and handled
        // before the count is checked.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(25, blog.postsResponse.posts.size());
        // Two requests: the first page and the rest. The extra scrolls asked for nothing more.
        assertEquals(2, pagesAsked());
        // Market notes 1 is the oldest post, so it ends the full list.
        assertEquals("Market notes 1", text(posts(blog).getChildAt(posts(blog).getChildCount() - 1), R.id.post_item_title));
    }

    /**
     * A quick horizontal drag at a fixed height, made of raw MotionEvents: down, one move and up
     * within 100 ms.
     */
    static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void theMonthMenuShowsOnlyThatMonthsPosts() throws Exception {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Last month as yyyy-MM, which is the prefix the createdOn strings are matched against.
        String month = new SimpleDateFormat("yyyy-MM").format(last.getTime());
        for (int id = 1; id <= 3; id++) {
            // Moves posts 1 to 3 onto days 01 to 03 of last month. id only reaches 3, so the
            // single leading 0 is enough.
            server.post(id).createdOn = month + "-0" + id + "T10:00:00";
        }
        int inMonth = 0;
        // Counts what the filter should return from the server's own data, including posts that
        // were already in that month.
        for (Post post : server.data.posts) {
            inMonth += post.siteId == 1 && post.createdOn.startsWith(month) ? 1 : 0;
        }
        BlogActivity blog = openBlog();
        View screen = blog.getWindow().getDecorView();
        ListView months = blog.findViewById(R.id.menu_list_month);
        // The menu is VISIBLE but not shown until the drag from x 20 to 300 opens it.
        assertTrue(months.getVisibility() == View.VISIBLE && !months.isShown());
        drag(screen, 20, 300);
        waitFor(() -> months.isShown());
        assertEquals("All", text(months.getChildAt(0), R.id.menu_item_month));
        // Index 2 is last month, since 0 is All and 1 is the current month, as App.GenMonths
        // orders them.
        View row = months.getChildAt(2);
        assertEquals(new SimpleDateFormat("MMMM").format(last.getTime()), text(row, R.id.menu_item_month));
        row.performClick();
        final int expected = inMonth;
        // The menu closes itself after a pick.
        waitFor(() -> !months.isShown() && blog.postsResponse.posts.size() == expected);
        for (Post post : blog.postsResponse.posts) {
            assertTrue(post.createdOn.startsWith(month));
        }
        // The picked month's row takes the tab bar colour, and the other rows keep the menu
        // colour.
        assertEquals(blog.getColor(R.color.blog_tab_bar_background), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(blog.getColor(R.color.menu_item_background), ((ColorDrawable) months.getChildAt(0).getBackground()).getColor());
        drag(screen, 20, 300);
        // Scrolling to the last of the 13 entries and back makes the list recycle its rows. The
        // colours must still follow the pick, not the recycled view.
        months.setSelection(12);
        waitFor(() -> !months.isLayoutRequested() && months.getLastVisiblePosition() == 12);
        months.setSelection(0);
        waitFor(() -> !months.isLayoutRequested() && months.getFirstVisiblePosition() == 0);
        assertEquals(blog.getColor(R.color.blog_tab_bar_background), ((ColorDrawable) months.getChildAt(2).getBackground()).getColor());
        assertEquals(blog.getColor(R.color.menu_item_background), ((ColorDrawable) months.getChildAt(0).getBackground()).getColor());

        Calendar empty = Calendar.getInstance();
        // Eleven months back is the last menu entry, index 12. All its posts are removed, so the
        // filter gives an empty list.
        empty.add(Calendar.MONTH, -11);
        String emptyMonth = new SimpleDateFormat("yyyy-MM").format(empty.getTime());
        server.data.posts.removeIf(post -> post.createdOn.startsWith(emptyMonth));
        drag(screen, 20, 300);
        months.setSelection(12);
        waitFor(() -> !months.isLayoutRequested() && months.getLastVisiblePosition() == 12);
        months.getChildAt(months.getChildCount() - 1).performClick();
        waitFor(() -> blog.postsResponse.posts.isEmpty());
        // An empty result still leaves a first row in the list, made invisible.
        assertEquals(View.INVISIBLE, posts(blog).getChildAt(0).getVisibility());

        drag(screen, 20, 300);
        months.setSelection(0);
        waitFor(() -> !months.isLayoutRequested() && months.getFirstVisiblePosition() == 0);
        // All brings back the unfiltered first page of 20.
        months.getChildAt(0).performClick();
        waitFor(() -> blog.postsResponse.posts.size() == 20);
        assertEquals(View.VISIBLE, posts(blog).getChildAt(0).getVisibility());
    }

    @Test
    public void aMonthLoadsAfterTheFirstPageFailed() throws Exception {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // Post 1 is put in last month, so the month pick has a known post to find.
        server.post(1).createdOn = new SimpleDateFormat("yyyy-MM").format(last.getTime()) + "-01T10:00:00";
        DashBoardActivity dash = signIn();
        String posts = App.PostsApiUrl;
        // Only the list URL points at a port where nothing answers, so the sites and categories
        // load but the first page fails.
        App.PostsApiUrl = posts.replace(App.ProductServer, "http://localhost:1");
        type(dash, R.id.autoCompleteTexView, "blog.calmeren.test");
        click(dash, "Edit posts");
        BlogActivity blog = next(dash, BlogActivity.class);
        assertEquals("Please check your internet connection", dialogText());
        answer(true);
        // Restored before the month pick, so only the first page failed.
        App.PostsApiUrl = posts;
        ListView months = blog.findViewById(R.id.menu_list_month);
        drag(blog.getWindow().getDecorView(), 20, 300);
        waitFor(() -> months.isShown());
        months.getChildAt(2).performClick();
        waitFor(() -> blog.postsResponse != null && blog.postsResponse.posts.stream().anyMatch(post -> post.id == 1));
        // After the failed first load, the adapter holds exactly the month's posts.
        assertEquals(blog.postsResponse.posts.size(), posts(blog).getAdapter().getCount());
    }

    @Test
    public void publishAPostFromItsRow() throws Exception {
        BlogActivity blog = openBlog();
        View row = posts(blog).getChildAt(0);
        row.findViewById(R.id.post_item_publish_button).performClick();
        assertEquals(blog.getString(R.string.confirm_publish_post), dialogText());
        answer(true);
        // Waits on the server's record first, then on the row redrawing with the plain image.
        waitFor(() -> server.post(25).statusId == 3);
        waitFor(() -> drawable(posts(blog).getChildAt(0), R.id.post_item_publish_button) == R.drawable.post_item_publish_button);

        posts(blog).getChildAt(1).findViewById(R.id.post_item_publish_button).performClick();
        // Pressing publish on a post that is already published shows a message instead of a
        // confirm.
        assertEquals(blog.getString(R.string.already_publish), dialogText());
    }

    @Test
    public void deleteAPostFromItsRow() throws Exception {
        BlogActivity blog = openBlog();
        // All 25 posts are loaded first, so the later scroll to the end has nothing left to fetch.
        loadAll(blog);
        posts(blog).getChildAt(0).findViewById(R.id.post_item_delete_button).performClick();
        assertEquals(blog.getString(R.string.confirm_delete_post), dialogText());
        answer(true);
        // The row goes from the list as well: 24 rows remain, and the server no longer has post
        // 25.
        waitFor(() -> server.post(25) == null && posts(blog).getAdapter().getCount() == 24);
        assertEquals("Bakery notes 24", text(posts(blog).getChildAt(0), R.id.post_item_title));
        scrollToEnd(blog);
        Thread.sleep(200);
        waitFor(() -> true);
        // Still two list requests, so deleting neither reloads the list nor makes its end ask for
        // more.
        assertEquals(2, pagesAsked());
    }

    @Test
    public void aRowOpensThePostAndComingBackReloadsTheList() throws Exception {
        BlogActivity blog = openBlog();
        loadAll(blog);
        // A listed post may carry its images; Android writes the post into a parcel to start the editor.
        blog.postsResponse.posts.get(0).postImages = new ArrayList<PostImage>(Arrays.asList(new PostImage(1, 1)));
        posts(blog).getChildAt(0).performClick();
        Intent edit = shadowOf(blog).getNextStartedActivityForResult().intent;
        // Writing the intent to a parcel fails if the post or its images cannot be serialized.
        edit.writeToParcel(Parcel.obtain(), 0);
        assertEquals(NewPostActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the whole Post as a Serializable extra.
        assertEquals(25, ((Post) edit.getSerializableExtra("post")).id);

        server.post(25).title = "Bridge notes, edited";
        // A RESULT_OK return reloads the list from page one, which picks up the edited title.
        shadowOf(blog).receiveResult(edit, Activity.RESULT_OK, new Intent());
        waitFor(() -> blog.postsResponse.posts.size() == 20);
        waitFor(() -> text(posts(blog).getChildAt(0), R.id.post_item_title).equals("Bridge notes, edited"));
        scrollToEnd(blog);
        waitFor(() -> blog.postsResponse.posts.size() == 25);
        // After the reload, scrolling again asks for page 2, so paging restarted from the
        // beginning.
        assertTrue(server.requests.get(server.requests.size() - 1).contains("&page=2&"));
    }

    @Test
    public void newPostOpensTheEditorForTheSite() throws Exception {
        BlogActivity blog = openBlog();
        click(blog, "New post");
        Intent intent = shadowOf(blog).getNextStartedActivity();
        assertEquals(NewPostActivity.class.getName(), intent.getComponent().getClassName());
        // A new post carries only the site id, here 1, and no post.
        assertEquals(1, intent.getIntExtra("siteId", 0));
        assertNull(intent.getSerializableExtra("post"));
    }
}
