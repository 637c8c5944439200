/*
 * Robolectric tests of the dashboard. They cover the site list with its spinner and autocomplete,
 * and the loading of a site's post and media categories into App before the posts screen or the
 * editor opens. They also check the messages shown when a download fails, cannot be parsed, or
 * names an unknown site. A failure is made by pointing one App URL template at a dead port or at
 * the wrong endpoint while the others stay intact.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.SiteCategory;

import org.junit.Test;

public class DashBoardTest extends AppTest {

    @Test
    public void loadsTheSitesAndASpinnerPickFillsTheField() throws Exception {
        DashBoardActivity dash = signIn();
        Spinner spinner = dash.findViewById(R.id.spiner);
        AutoCompleteTextView field = dash.findViewById(R.id.autoCompleteTexView);
        // The seeded editor has two sites.
        assertEquals(2, spinner.getAdapter().getCount());
        field.setText("tra");
        // The filtering is polled until only the matching site remains.
        waitFor(() -> field.getAdapter().getCount() == 1 && field.getAdapter().getItem(0).toString().equals("travel.calmeren.test"));
        spinner.setSelection(1);
        // A spinner pick writes the site name followed by a space into the field.
        waitFor(() -> field.getText().toString().equals("travel.calmeren.test "));
    }

    @Test
    public void editPostsLoadsTheCategoriesOnceAndOpensThePosts() throws Exception {
        DashBoardActivity dash = signIn();
        type(dash, R.id.autoCompleteTexView, "blog.calmeren.test");
        click(dash, "Edit posts");
        BlogActivity blog = next(dash, BlogActivity.class);
        assertEquals(1, blog.siteId);
        assertEquals("blog.calmeren.test", blog.siteNameString);
        assertEquals(2, App.SiteCategories.length);
        // Category names are looked up by their id as a string.
        assertEquals("Reviews", App.CategoryIdHashTable.get("12"));
        assertEquals(2, App.MediaCategories.size());
        // Media category keys join two numbers with a bar.
        assertEquals("Drawings", App.MediaCategoryIdHashTable.get("6|1"));

        // Emptying the categories and opening the same site again shows they are not fetched a
        // second time: the posts screen opens while the list stays empty.
        App.SiteCategories = new SiteCategory[0];
        click(dash, "Edit posts");
        Intent again = shadowOf(dash).getNextStartedActivity();
        assertEquals(BlogActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(0, App.SiteCategories.length);
    }

    @Test
    public void newPostLoadsTheCategoriesAndOpensTheEditor() throws Exception {
        // The trailing space, as the spinner writes it, must still find the site.
        NewPostActivity editor = openSite("travel.calmeren.test ", "New post", NewPostActivity.class);
        assertEquals(2, editor.siteId);
        assertEquals("Trips", App.SiteCategories[0].name);
    }

    @Test
    public void failedDownloadsShowTheirMessageAndHoldNoSite() throws Exception {
        LoginActivity login = pressSignIn();
        // Changed between pressing Sign in and building the dashboard, so the dashboard's sites
        // call fails.
        App.SitesApiUrl = App.SitesApiUrl.replace(App.ProductServer, "http://localhost:1");
        DashBoardActivity offline = next(login, DashBoardActivity.class);
        assertEquals("Please check your internet connection", dialogText());
        answer(true);
        type(offline, R.id.autoCompleteTexView, "blog.calmeren.test");
        click(offline, "Edit posts");
        // With no sites loaded, any name counts as an unknown site.
        assertEquals(offline.getString(R.string.dash_board_site_error), dialogText());
        answer(true);

        // A fresh sign-in gives a working dashboard for the remaining cases.
        DashBoardActivity dash = signIn();
        type(dash, R.id.autoCompleteTexView, "blog.calmeren.test");
        click(dash, "Edit posts");
        next(dash, BlogActivity.class);
        String categories = App.SiteCategoryApiUrl;
        // The single-post endpoint answers with something other than a category list, which brings
        // up the parse error.
        App.SiteCategoryApiUrl = App.ArticlePostApiUrl;
        type(dash, R.id.autoCompleteTexView, "travel.calmeren.test");
        click(dash, "Edit posts");
        assertEquals(dash.getString(R.string.message_parse_error), dialogText());
        // The progress dialog must close before the box is answered.
        waitFor(() -> !dash.progressDialog.isShowing());
        answer(true);
        App.SiteCategoryApiUrl = categories;
        type(dash, R.id.autoCompleteTexView, "blog.calmeren.test");
        click(dash, "Edit posts");
        next(dash, BlogActivity.class);
        // Going back to the first site after the failure still leaves its media categories in
        // place.
        assertEquals("Drawings", App.MediaCategoryIdHashTable.get("6|1"));

        // The media URL now fetches site 9's post categories, with no %d left. The posts screen
        // still opens, and the media list ends up empty.
        App.MediaCategoryApiUrl = App.SiteCategoryApiUrl.replace("%d", "9");
        type(dash, R.id.autoCompleteTexView, "travel.calmeren.test");
        click(dash, "Edit posts");
        next(dash, BlogActivity.class);
        assertEquals(0, App.MediaCategories.size());
    }

    @Test
    public void anUnknownSiteShowsItsError() throws Exception {
        DashBoardActivity dash = signIn();
        type(dash, R.id.autoCompleteTexView, "nowhere.test");
        click(dash, "Edit posts");
        assertEquals(dash.getString(R.string.dash_board_site_error), dialogText());
    }

    @Test
    public void backAsksToQuit() throws Exception {
        DashBoardActivity dash = signIn();
        dash.onBackPressed();
        assertEquals(dash.getString(R.string.confirm_quit_app), dialogText());
        answer(false);
        // No closes the box and keeps the dashboard; Yes finishes it.
        assertTrue(!dash.isFinishing());
        dash.onBackPressed();
        answer(true);
        assertTrue(dash.isFinishing());
    }
}
