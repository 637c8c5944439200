/*
 * Drives NewPostActivity end to end: opening it for a new or existing post, editing fields,
 * saving, publishing, scheduling with its calendar dialog, deleting, and leaving with Back. Field
 * edits go through child activities that the editor starts for a result. The helpers capture the
 * started intent, build that activity with Robolectric, act in it, and feed its result back
 * through receiveResult, which is how edits reach the editor. Assertions read the test server's
 * posts: 28 are seeded, so the next created post gets id 29.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmeren.adamlite.Commons.HEditText;
import com.calmeren.models.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewPostTest extends AppTest {

    /**
     * The newest post on the test server, where a newly created post lands.
     */
    Post newest() {
        return server.data.posts.get(server.data.posts.size() - 1);
    }

    /** Opens the editor for a new post of the first site. */
    NewPostActivity newPost() throws Exception {
        return openSite("blog.calmeren.test", "New post", NewPostActivity.class);
    }

    /** Opens the editor from the post list's row for this post and waits for its article. */
    NewPostActivity existing(int id) throws Exception {
        // Clicks the row whose post id matches the one asked for. The editor loads that post's
        // images in the background, so the wait on postImages keeps tests from reading a
        // half-filled editor.
        BlogActivity blog = openBlog();
        for (int row = 0; row < blog.postsResponse.posts.size(); row++) {
            if (blog.postsResponse.posts.get(row).id == id) {
                BlogTest.posts(blog).getChildAt(row).performClick();
            }
        }
        NewPostActivity editor = next(blog, NewPostActivity.class);
        waitFor(() -> editor.curentPost.postImages != null);
        return editor;
    }

    /** Brings up the activity that the editor started for a result, and hands its result back. */
    static <T extends Activity> T started(NewPostActivity editor, Class<T> type, Intent[] request) {
        // The one-element array hands the request intent back to the caller, which needs it later
        // for handBack.
        request[0] = shadowOf(editor).getNextStartedActivity();
        return Robolectric.buildActivity(type, request[0]).setup().get();
    }

    static void handBack(NewPostActivity editor, Activity from, Intent request) {
        // Delivers the result as Android would for that request, using whatever result code and
        // intent the child activity set.
        shadowOf(editor).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Edits a field through the edit button beside it and EditTextAcitivity. */
    static void edit(NewPostActivity editor, HEditText field, String text) throws Exception {
        // Each editable field sits in a row whose second child is its edit button.
        editWith(editor, ((ViewGroup) field.getParent()).getChildAt(1), text);
    }

    /** Presses an edit button that opens EditTextAcitivity, types the text and saves it. */
    static void editWith(NewPostActivity editor, View button, String text) throws Exception {
        button.performClick();
        Intent[] request = new Intent[1];
        EditTextAcitivity textEditor = started(editor, EditTextAcitivity.class, request);
        type(textEditor, R.id.edit_text, text);
        click(textEditor, "Save");
        // Saving in the text editor raises a dialog, which is confirmed before the result goes
        // back to the post editor.
        answer(true);
        handBack(editor, textEditor, request[0]);
    }

    /** Edits the body through EditBodyActivity; the page hands its text back on save. */
    static void editBody(NewPostActivity editor, String html) throws Exception {
        ((ViewGroup) editor.body.getParent()).getChildAt(1).performClick();
        Intent[] request = new Intent[1];
        EditBodyActivity page = started(editor, EditBodyActivity.class, request);
        // Save asks the page for its text by loading javascript:getText(). The page's reply is
        // then imitated by calling the registered AndroidFunction interface with the new HTML.
        click(page, "Save");
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("javascript:getText();", shadowOf(webView).getLastLoadedUrl());
        EditBodyActivity.MyJavaScriptInterface function =
                (EditBodyActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("AndroidFunction");
        // fromPage makes the call the way the page's script would; the confirmation is then
        // accepted and the result passed back.
        TextEditorsTest.fromPage(() -> function.showToast(html));
        answer(true);
        handBack(editor, page, request[0]);
    }

    @Test
    public void writeANewPostAndSaveIt() throws Exception {
        NewPostActivity editor = newPost();
        edit(editor, editor.title, "Harbour lights");
        edit(editor, editor.subtitle, "An evening walk");
        editBody(editor, "<p>Lights on the water.</p>");
        edit(editor, editor.targetKeyPhrase, "harbour");
        edit(editor, editor.slug, "harbour-lights");
        // The field shows a label before the value, yet the saved post holds only the typed text.
        assertEquals("Title: Harbour lights", editor.title.getText().toString());
        ((Spinner) editor.findViewById(R.id.new_post_spinner)).setSelection(1);
        // Spinner choice 1 fills the category field asynchronously with "Reviews " (note the
        // trailing space), so the test waits for it.
        waitFor(() -> editor.category.getText().toString().equals("Reviews "));
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        Post created = newest();
        // With 28 posts seeded, the new post is 29. The saved ids are 12 for the Reviews category
        // and 1 for the first site.
        assertEquals(29, created.id);
        assertEquals("Harbour lights", created.title);
        assertEquals("An evening walk", created.subtitle);
        assertTrue(created.body.contains("Lights on the water."));
        // The body is stored as the HTML from the page, without the "Body:" label that the field
        // shows.
        assertTrue(created.body, created.body.startsWith("<p") && !created.body.contains("Body:"));
        assertEquals("harbour", created.targetkeyPhrase);
        assertEquals("harbour-lights", created.slug);
        assertEquals(12, created.categoryId);
        assertEquals(1, created.siteId);
    }

    @Test
    public void aTypedCategoryMustBeOneOfTheSites() throws Exception {
        NewPostActivity editor = newPost();
        // Typed without the trailing space, "Reviews" still matches the category and saves as 12.
        // Calling the click handler directly with a null view behaves like pressing Save.
        editor.category.setText("Reviews");
        editor.newPostSaveButtonOnClick(null);
        assertEquals("Completed", dialogText());
        assertEquals(12, newest().categoryId);
        answer(true);

        // A name that is not one of this site's categories blocks the save with the category
        // error.
        editor.category.setText("Gossip");
        click(editor, "Save");
        assertEquals(editor.getString(R.string.new_post_category_error), dialogText());
        answer(true);

        // Categories belong to each site: the second site accepts its own "Travel tips " and saves
        // it as 22.
        NewPostActivity travel = openSite("travel.calmeren.test", "New post", NewPostActivity.class);
        travel.category.setText("Travel tips ");
        click(travel, "Save");
        assertEquals("Completed", dialogText());
        assertEquals(22, newest().categoryId);
    }

    @Test
    public void editAnExistingPost() throws Exception {
        NewPostActivity editor = existing(25);
        // An existing post fills each field with its label followed by the stored value.
        assertEquals("Title: Bridge notes 25", editor.title.getText().toString());
        assertEquals("Subtitle: Week 10", editor.subtitle.getText().toString());
        assertTrue(editor.body.getText().toString().contains("The bridge in 2026-12."));
        assertEquals("News ", editor.category.getText().toString());
        // The image strip's first child holds one thumbnail per image, two for post 25.
        assertEquals(2, ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.listview)).getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.new_post_delete_button).getVisibility());

        edit(editor, editor.title, "Bridge notes, revised");
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        assertEquals("Bridge notes, revised", server.post(25).title);
        // Saving the edited title keeps both of the post's images attached on the server.
        assertEquals(2, server.post(25).postImages.size());
    }

    @Test
    public void publishNow() throws Exception {
        NewPostActivity editor = newPost();
        edit(editor, editor.title, "Fresh news");
        click(editor, "Publish");
        // Publish on an unsaved post both creates it as 29 and gives it status 3 on the server;
        // the wait covers the background calls.
        waitFor(() -> newest().id == 29 && newest().statusId == 3);
        assertEquals("Fresh news", newest().title);

        NewPostActivity unpublished = existing(25);
        click(unpublished, "Publish");
        // An existing post that is not yet published is updated in place to status 3.
        waitFor(() -> server.post(25).statusId == 3);

        NewPostActivity published = existing(24);
        click(published, "Publish");
        // Publishing post 24 again is refused with the already-published message.
        assertEquals(published.getString(R.string.already_publish), dialogText());
    }

    static Dialog calendar() {
        // The calendar is whichever dialog was shown last.
        return ShadowDialog.getLatestDialog();
    }

    /** The calendar's cell for this day, once the grid shows the month. */
    static Button day(Dialog calendar, int day) throws Exception {
        GridView days = calendar.findViewById(R.id.calendar);
        // The grid fills in after layout, so this waits until it has at least the requested number
        // of cells. Day n is cell n - 1, so day 20 is child 19.
        waitFor(() -> !days.isLayoutRequested() && days.getChildCount() >= day);
        return (Button) days.getChildAt(day - 1);
    }

    @Test
    public void scheduleWithTheCalendar() throws Exception {
        NewPostActivity editor = existing(25);
        click(editor, "Schedule");
        Dialog calendar = calendar();
        assertTrue(calendar.isShowing());
        TextView month = calendar.findViewById(R.id.calender_month);
        TextView year = calendar.findViewById(R.id.calender_year);
        Calendar now = Calendar.getInstance();
        // The calendar opens on the current month.
        assertEquals(new SimpleDateFormat("MMMM").format(now.getTime()), month.getText().toString());
        // Twelve steps forward reach the same month next year. Eleven steps back then leave the
        // view one month ahead of now.
        for (int i = 0; i < 12; i++) {
            calendar.findViewById(R.id.calender_next_month_button).performClick();
        }
        assertEquals(String.valueOf(now.get(Calendar.YEAR) + 1), year.getText().toString());
        for (int i = 0; i < 11; i++) {
            calendar.findViewById(R.id.calender_pre_month_button).performClick();
        }
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("MMMM").format(next.getTime()), month.getText().toString());
        day(calendar, 20).performClick();
        // Only the chosen cell takes the selected background; day 19 keeps the plain one.
        assertEquals(R.drawable.calander_cell_selected, shadowOf(day(calendar, 20).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.calander_cell, shadowOf(day(calendar, 19).getBackground()).getCreatedFromResId());

        calendar.findViewById(R.id.calender_hour).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:05 shows as hour "03" and minute "05", with PM drawn black and AM grey.
        picker.updateTime(15, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("03", ((Button) calendar.findViewById(R.id.calender_hour)).getText().toString());
        assertEquals("05", ((Button) calendar.findViewById(R.id.calender_minute)).getText().toString());
        assertEquals(Color.BLACK, ((TextView) calendar.findViewById(R.id.calender_pm)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) calendar.findViewById(R.id.calender_am)).getCurrentTextColor());
        // Confirming the picker again without changing the time keeps PM selected.
        calendar.findViewById(R.id.calender_hour).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Color.BLACK, ((TextView) calendar.findViewById(R.id.calender_pm)).getCurrentTextColor());

        calendar.findViewById(R.id.calender_save_button).performClick();
        // The date is sent with an unpadded minute. For 15:05 on the 20th of next month the server
        // receives yyyy-MM-20T15:5:00, and post 25 gets status 3.
        String date = new SimpleDateFormat("yyyy-MM").format(next.getTime()) + "-20T15:5:00";
        waitFor(() -> date.equals(server.publishDates.get(25)) && server.post(25).statusId == 3);
    }

    @Test
    public void scheduleANewPostAndRefuseAPastTime() throws Exception {
        NewPostActivity editor = newPost();
        edit(editor, editor.title, "Coming soon");
        click(editor, "Schedule");
        Dialog calendar = calendar();
        // Day 1 of last month lies in the past, so Save is refused and no post is created, leaving
        // 28.
        calendar.findViewById(R.id.calender_pre_month_button).performClick();
        day(calendar, 1).performClick();
        calendar.findViewById(R.id.calender_save_button).performClick();
        assertEquals("Please select a future time", dialogText());
        answer(true);
        assertEquals(28, server.data.posts.size());

        click(editor, "Schedule");
        // A date a month ahead is accepted, so the editor creates the post as 29, schedules it,
        // and sends a date on the first of the month.
        calendar.findViewById(R.id.calender_next_month_button).performClick();
        day(calendar, 1).performClick();
        calendar.findViewById(R.id.calender_save_button).performClick();
        waitFor(() -> newest().id == 29 && newest().statusId == 3);
        assertEquals("Coming soon", newest().title);
        assertTrue(server.publishDates.get(29).contains("-01T"));
    }

    @Test
    public void deleteThePost() throws Exception {
        NewPostActivity editor = existing(25);
        // Delete asks for confirmation. Once it is accepted, the post is removed on the server and
        // the editor finishes with RESULT_OK and an "action" extra of "DELETED" for its caller.
        click(editor, "Delete");
        assertEquals(editor.getString(R.string.confirm_delete_post), dialogText());
        answer(true);
        waitFor(() -> editor.isFinishing());
        assertEquals(null, server.post(25));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("DELETED", shadowOf(editor).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void backAsksToSaveAChangedPost() throws Exception {
        NewPostActivity editor = newPost();
        edit(editor, editor.title, "Draft");
        // Back on a changed post asks whether to save. Answering no finishes without creating
        // anything, so 28 posts remain.
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.confirm_save), dialogText());
        answer(false);
        assertTrue(editor.isFinishing());
        assertEquals(28, server.data.posts.size());

        NewPostActivity again = newPost();
        edit(again, again.title, "Draft");
        again.onBackPressed();
        // Answering yes saves first and finishes once the save is done, whether the post is new or
        // existing.
        answer(true);
        waitFor(() -> again.isFinishing());
        assertEquals("Draft", newest().title);

        NewPostActivity existing = existing(25);
        edit(existing, existing.subtitle, "Week ten");
        existing.onBackPressed();
        answer(true);
        waitFor(() -> existing.isFinishing());
        assertEquals("Week ten", server.post(25).subtitle);
    }

    @Test
    public void theMediaButtonOpensAndClosesTheBottomMenu() throws Exception {
        NewPostActivity editor = newPost();
        View menu = editor.findViewById(R.id.new_post_bottom_menu_layout);
        View mask = editor.findViewById(R.id.new_post_mask);
        View media = editor.findViewById(R.id.new_post_media_button);
        // The bottom menu starts hidden.
        assertFalse(menu.isShown());
        click(editor, "Media");
        // The menu and its mask appear and disappear together, and the Media button switches
        // between two backgrounds to show which state it is in.
        assertTrue(menu.isShown() && mask.isShown());
        assertEquals(R.drawable.new_post_media_button, shadowOf(media.getBackground()).getCreatedFromResId());
        click(editor, "Media");
        assertFalse(menu.isShown() || mask.isShown());
        assertEquals(R.drawable.new_post_media_up_button, shadowOf(media.getBackground()).getCreatedFromResId());
    }
}
