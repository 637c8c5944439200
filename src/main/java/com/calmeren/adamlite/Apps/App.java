/*
 * Holds static state that every activity shares: the signed-in user, the chosen site with its post
 * and media categories, and the API URL templates. The URL fields stay null until one of the
 * SetXServer methods runs. Each of those methods fills every template from one base, leaving %s
 * and %d slots for the caller to fill. onCreate sets up the shared ImageLoader once. The static
 * helpers give debug logging, MD5 hex digests, message and yes/no dialogs, and the list of months
 * for the menu.
 */
package com.calmeren.adamlite.Apps;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;

import com.calmeren.adamlite.BuildConfig;
import com.calmeren.adamlite.R;
import com.calmeren.models.MediaCategory;
import com.calmeren.models.MonthMenu;
import com.calmeren.models.SiteCategory;
import com.calmeren.models.UserInfo;
import com.calmeren.services.WebService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The application: shared state of the signed-in session, the CMS API addresses and the dialogs
 * every screen uses.
 */
public class App extends Application {

    /** The three CMS servers; each points at this machine. */
    public static String ProductServer = "http://localhost:8080";
    /**
     * These and ProductServer are not final, so a base can be changed before SetServer reads it;
     * the tests do this for ProductServer.
     */
    public static String DevServer = "http://localhost:8081";
    public static String StgServer = "http://localhost:8082";

    public static final String SecretKey = "adamlite-api-secret";
    /**
     * Rows per page of posts; the posts list shows 20 rows on its first page.
     */
    public static final int PageSize = 20;
    /**
     * Request codes for picking a picture or taking a photo. They differ, so a returned result can
     * be told apart.
     */
    public static final int SELECT_PICTURE = 100;
    public static final int TAKE_PHOTO = 101;

    /**
     * Null until sign-in; the tests reset it before each case.
     */
    public static UserInfo User;
    /** The site whose categories are held below; -1 until the first site is picked. */
    public static int SiteId = -1;
    /**
     * Starts empty rather than null, so it can be read and iterated before any categories are
     * loaded.
     */
    public static SiteCategory[] SiteCategories = new SiteCategory[0];
    /**
     * Both tables map an id string to a category name. The media table's keys join two numbers
     * with a bar, such as "6|1".
     */
    public static Hashtable<String, String> CategoryIdHashTable = new Hashtable<String, String>();
    public static Hashtable<String, String> MediaCategoryIdHashTable = new Hashtable<String, String>();
    public static ArrayList<MediaCategory> MediaCategories = new ArrayList<MediaCategory>();

    /**
     * All of these stay null until SetProductServer, SetDevServer or SetStgServer runs.
     */
    public static String LoginApiUrl;
    public static String SitesApiUrl;
    public static String SiteCategoryApiUrl;
    public static String MediaCategoryApiUrl;
    public static String PostsApiUrl;
    public static String PostsInMonthApiUrl;
    public static String ArticlePostApiUrl;
    public static String CreatePostApiUrl;
    public static String UpdatePostApiUrl;
    public static String DeletePostApiUrl;
    public static String PublishPostApiUrl;
    public static String UploadImageApiUrl;
    public static String PostImageApiUrl;
    public static String UpdateImageApiUrl;
    public static String GetPostImageApiUrl;
    public static String ImageServerUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialises the ImageLoader singleton once per process, before any screen displays
        // images through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static void SetProductServer() {
        SetServer(ProductServer);
    }

    public static void SetDevServer() {
        SetServer(DevServer);
    }

    public static void SetStgServer() {
        SetServer(StgServer);
    }

    /**
     * Every template ends with the same expires parameter, added after a trailing & when other
     * parameters come first and after ? otherwise. The slots are filled in order, so LoginApiUrl
     * takes the password before the username.
     */
    private static void SetServer(String base) {
        String expires = "expires=EXPIRE_TIMESTAMP";
        LoginApiUrl = base + "/api/login?password=%s&username=%s&" + expires;
        SitesApiUrl = base + "/api/users/%d/sites?" + expires;
        SiteCategoryApiUrl = base + "/api/sites/%d/categories?" + expires;
        MediaCategoryApiUrl = base + "/api/sites/%d/mediacategories?" + expires;
        PostsApiUrl = base + "/api/posts?pagesize=%d&siteid=%d&page=%d&" + expires;
        // The slots are end date, page size, site id, start date and page, in that order.
        PostsInMonthApiUrl = base + "/api/posts?enddate=%s&pagesize=%d&siteid=%d&startdate=%s&page=%d&" + expires;
        ArticlePostApiUrl = base + "/api/posts/%d?" + expires;
        CreatePostApiUrl = base + "/api/posts?" + expires;
        UpdatePostApiUrl = base + "/api/posts?" + expires;
        DeletePostApiUrl = base + "/api/posts/%d?" + expires;
        PublishPostApiUrl = base + "/api/posts/%d/publish?date=%s&userid=%d&" + expires;
        UploadImageApiUrl = base + "/api/files?" + expires;
        PostImageApiUrl = base + "/api/images?" + expires;
        UpdateImageApiUrl = base + "/api/images/update?" + expires;
        GetPostImageApiUrl = base + "/api/images/%d?" + expires;
        // Images are served from the base address itself, with no path.
        ImageServerUrl = base;
    }

    public static void Log(Object message) {
        // Logs only in debug builds; String.valueOf prints a null message as "null".
        if (BuildConfig.DEBUG) {
            Log.d("Adamlite", String.valueOf(message));
        }
    }

    public static void MessageBox(Context context, String message) {
        // The button has no listener, so a tap only closes the box.
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.message_box_button, null).show();
    }

    public static void ConfirmBox(Context context, String message, OnClickListener yes) {
        // No has no listener, so that button only closes the box.
        ConfirmBox(context, message, yes, null);
    }

    public static void ConfirmBox(Context context, String message, OnClickListener yes, OnClickListener no) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(R.string.confirm_button_yes, yes)
                .setNegativeButton(R.string.confirm_button_no, no).show();
    }

    public static String Md5(String text) {
        try {
            // Hashes the UTF-8 bytes and turns them into hex with WebService.bytesToHex. Any
            // exception gives back an empty string.
            return WebService.bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /** The English name of a zero-based month. */
    public static String getMonth(int month) {
        // Indexes the US month names directly, so month must be 0 to 11, as Calendar.MONTH gives
        // it.
        return new DateFormatSymbols(Locale.US).getMonths()[month];
    }

    /** "All", then this month and the eleven before it, newest first. */
    public static ArrayList<MonthMenu> GenMonths() {
        ArrayList<MonthMenu> months = new ArrayList<MonthMenu>();
        months.add(new MonthMenu("All"));
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 12; i++) {
            // Read before the calendar moves, so each entry gets this month's number, year and
            // length.
            int month = calendar.get(Calendar.MONTH);
            months.add(new MonthMenu(getMonth(month), month, calendar.get(Calendar.YEAR),
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            // Day 1 exists in every month, so stepping back a month never has to clamp the day.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
        }
        // Gives 13 entries: "All" at index 0 and this month at index 1, so last month is index 2,
        // the row the month-menu test picks.
        return months;
    }
}
