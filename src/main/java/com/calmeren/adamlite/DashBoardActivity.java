/*
 * Shows the signed-in user's sites and, once a site is chosen, loads that site's post categories
 * and media categories before opening the post editor or the blog list. The sites request runs on
 * creation and fills both the autocomplete field and the spinner. A button click resolves the
 * typed URL to a site through selectSite, then getCategory(Intent, Site) starts two downloads that
 * run at the same time. Each download's callback runs on the UI thread through the shared handler.
 * They share downloadCownt, which counts successes, so Navigate runs only after the second one
 * succeeds.
 */
package com.calmeren.adamlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.MediaCategory;
import com.calmeren.models.Response.SiteCategoriesResponse;
import com.calmeren.models.Response.SitesResponse;
import com.calmeren.models.Site;
import com.calmeren.models.SiteCategory;
import com.calmeren.services.ServiceCallback;
import com.calmeren.services.WebService;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DashBoardActivity extends Activity {

    Context context;
    AutoCompleteTextView autoCompleteTextView;
    Spinner spinner;
    SitesResponse sitesResponse;
    SiteCategoriesResponse siteCategoriesResponse;
    ProgressDialog progressDialog;
    TextView textView;
    Handler handler = new Handler();
    /**
     * Counts finished category downloads for the current selection: 0 at start, 2 means both
     * succeeded, and -1 after any failure.
     */
    int downloadCownt = 0;
    Intent nextIntent;
    Site siteSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);
        context = this;
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTexView);
        spinner = (Spinner)findViewById(R.id.spiner);

        // Creating the dialog with show and dismissing it at once leaves one instance that the
        // download methods show and dismiss later.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_dialog_text));
        progressDialog.dismiss();
        textView = (TextView)findViewById(R.id.dash_board_user_text_view);
        textView.setText(App.User.userName.toUpperCase());

        progressDialog.show();
        // The response callback's finishCalling stores the status and body and posts the callback
        // itself to the handler, so run, which touches views, executes on the UI thread.
        WebService.callGetWS(String.format(App.SitesApiUrl, App.User.id) , new ServiceCallback() {
            @Override
            public void finishCalling(int _statusCode, String _data) {
                this.statusCode = _statusCode;
                // Wraps the raw body as the value of a "data" field so Gson can map it onto the
                // array field of SitesResponse. A failed call's message is shown as it is.
                this.response = _statusCode == -1 ? _data : "{\"data\":" +_data + "}";
                handler.post(this);
            }

            @Override
            public void run() {
                // A status of -1 marks a failed call, and response then holds the message to show.
                progressDialog.dismiss();
                if (statusCode == -1){
                    App.MessageBox(context, response);
                }else{
                    try {
                        App.Log(response);

                        Gson gson = new Gson();
                        sitesResponse = gson.fromJson(response, SitesResponse.class);
                        ArrayAdapter<Site> adapter = new ArrayAdapter<Site>(context,
                                android.R.layout.select_dialog_item, sitesResponse.data);
                        // With a threshold of 1, suggestions appear after the first typed
                        // character.
                        autoCompleteTextView.setThreshold(1);
                        autoCompleteTextView.setAdapter(adapter);

                        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                                // Picking a suggestion hides the soft keyboard.
                                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                            }
                        });

                        // The spinner lists the same parsed array as the autocomplete field, so a
                        // position indexes sitesResponse.data directly.
                        ArrayAdapter<Site> spinnerArrayAdapter = new ArrayAdapter<Site>(context, android.R.layout.select_dialog_item, sitesResponse.data);
                        spinner.setAdapter(spinnerArrayAdapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                if (sitesResponse.data.length > 0) {
                                    // Copies the chosen site's URL into the text field. The
                                    // trailing space is harmless because selectSite removes all
                                    // spaces before matching.
                                    autoCompleteTextView.setText(sitesResponse.data[position].siteUrl + " ");
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });

                    }catch (Exception e){
                        // Any exception while parsing or binding, such as malformed JSON or a null
                        // data array, ends in one generic parse-error message.
                        App.MessageBox(context, getString(R.string.message_parse_error));
                    }

                }
            }
        });



    }

    public void setEditTextFocus(boolean isFocused) {
        autoCompleteTextView.setCursorVisible(isFocused);
        if (isFocused) {
            autoCompleteTextView.requestFocus();
        }
    }

    /**
     * Matches the typed text, with all spaces removed, exactly against each siteUrl and returns
     * the first match, or null if none matches or the site list has not loaded.
     */
    public Site selectSite(){
        String url = autoCompleteTextView.getText().toString().replace(" ","");
        for(int i=0; sitesResponse != null && i< sitesResponse.data.length; i++)
        {
            if(url.equals(sitesResponse.data[i].siteUrl)) {
                App.Log(i);
                return sitesResponse.data[i];
            }
        }
        return null;
    }

    /**
     * Resolves the site first, and a site that cannot be resolved stops here with an error
     * message. Otherwise getCategory loads the categories and opens NewPostActivity.
     */
    public void newpost_button_onclick(View v) {
        Intent intent = new Intent(context, NewPostActivity.class);
        Site site = selectSite();
        if (site == null){
            App.MessageBox(context, getString(R.string.dash_board_site_error));
        }else {
            getCategory(intent, site);
        }
    }

    /**
     * Works like newpost_button_onclick, but opens BlogActivity.
     */
    public void editpost_button_onclick(View v) {
        Intent intent = new Intent(context, BlogActivity.class);
        Site site = selectSite();
        if (site == null){
            App.MessageBox(context, getString(R.string.dash_board_site_error));
        }else {
            getCategory(intent, site);
        }
    }

    /**
     * Stores the site and the target intent in fields so that Navigate can reach them after the
     * asynchronous downloads. The intent carries the site's id and URL as extras.
     */
    public void getCategory(Intent intent, Site site){
        downloadCownt = 0;
        siteSelected = site;
        intent.putExtra("siteId", site.id);
        intent.putExtra("siteName", site.siteUrl);
        nextIntent = intent;
        App.Log("Next page");

        // App.SiteId names the site whose categories are currently held in App; only Navigate sets
        // it, and only after both downloads succeed. Until then no site counts as held.
        if (App.SiteId != site.id){
            App.SiteId = -1;
            // Both requests are sent at once and may finish in either order. Whichever finishes
            // second sees downloadCownt reach 2 and navigates.
            getCategory(site.id);
            getMediaCategory(site.id);
        }else{
            startActivity(nextIntent);
        }
    }

    /**
     * Only this download shows the progress dialog. It stays up until both downloads succeed or
     * either one fails.
     */
    public void getCategory(int _siteId){
        progressDialog.show();
        WebService.callGetWS(String.format(App.SiteCategoryApiUrl, _siteId) , new ServiceCallback() {
            @Override
            public void finishCalling(int _statusCode, String _data) {
                this.statusCode = _statusCode;
                this.response = _statusCode == -1 ? _data : "{\"data\":" +_data + "}";
                handler.post(this);
            }

            @Override
            public void run() {
                if (statusCode == -1){
                    // If the other download already failed, the count is -1 and no second message
                    // is shown.
                    if (downloadCownt >= 0) {
                        App.MessageBox(context, response);
                    }
                    downloadCownt = -1;
                    progressDialog.dismiss();
                }else{
                    try {

                        Gson gson = new Gson();
                        siteCategoriesResponse = gson.fromJson(response, SiteCategoriesResponse.class);

                        // Replaces the app-wide category list and rebuilds the id-to-name table
                        // with the id converted to a string key, for example id 7 gives the key
                        // "7".
                        App.SiteCategories = siteCategoriesResponse.data;


                        App.CategoryIdHashTable.clear();
                        for (SiteCategory category : siteCategoriesResponse.data){
                            App.CategoryIdHashTable.put(category.id + "", category.name);
                        }
                        downloadCownt ++;

                        // Navigate once both the site and media categories are loaded
                        if (downloadCownt > 1){
                            progressDialog.dismiss();
                            Navigate();
                        }

                    }catch (Exception e){
                        // After -1 is set, a later success from the other download brings the
                        // count only to 0, so no navigation happens.
                        App.MessageBox(context, getString(R.string.message_parse_error));
                        downloadCownt = -1;
                        progressDialog.dismiss();
                    }

                }
            }
        });
    }

    /**
     * The media-category body is not wrapped or parsed by Gson. It is taken apart by hand as a
     * flat JSON object of key and value pairs.
     */
    public void getMediaCategory(int siteId){
        WebService.callGetWS(String.format(App.MediaCategoryApiUrl, siteId) , new ServiceCallback() {
            @Override
            public void finishCalling(int _statusCode, String _data) {
                this.statusCode = _statusCode;
                this.response = _data;
                handler.post(this);
            }

            @Override
            public void run() {
                App.Log(response);
                if (statusCode == -1){
                    // A failure from the other download has already been reported, so no further
                    // message is shown.
                    if (downloadCownt >= 0) {
                        App.MessageBox(context, response);
                    }
                    downloadCownt = -1;
                    progressDialog.dismiss();
                }else{
                    // Both the list and the table are reset before parsing, so an empty body
                    // leaves them empty.
                    App.MediaCategories = new ArrayList<MediaCategory>();
                    App.MediaCategoryIdHashTable.clear();
                    response = response.trim();
                    // For example, {"3":"Photos","4":"Video"} becomes 3:Photos,4:Video, which
                    // splits into the pairs 3 with Photos and 4 with Video.
                    response = response.replace("\"", "").replace("{", "").replace("}","");
                    if (response.length() > 0)
                    {
                        String[] words = response.split(",");
                        for(String word : words )
                        {
                            // Only the first two colon-separated pieces are used, and line breaks
                            // and spaces are removed from both.
                            String[] parse = word.split(":");
                            // An entry without a key and a value, such as an empty array, is skipped
                            if (parse.length < 2) continue;
                            String key = parse[0].replace("\n", "").replace("\r", "").replace(" ","");
                            String value = parse[1].replace("\n", "").replace("\r", "").replace(" ","");
                            MediaCategory category = new MediaCategory(key, value);
                            App.MediaCategoryIdHashTable.put(category.id, category.name);
                            App.MediaCategories.add(category);
                        }
                    }
                    downloadCownt ++;
                    // For example, if this download finishes first the count goes from 0 to 1 and
                    // nothing happens. The category download then raises it to 2 and navigates.
                    if (downloadCownt > 1){
                        progressDialog.dismiss();
                        Navigate();
                    }

                }
            }
        });
    }

    /**
     * Records the selected site as the one whose categories App now holds, so the next getCategory
     * for the same site opens nextIntent without downloading again.
     */
    public void Navigate(){
        App.SiteId = siteSelected.id;

        startActivity(nextIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dash_board, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it closes only after the user confirms the quit
        // dialog.
        App.ConfirmBox(this, getString(R.string.confirm_quit_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();

            }
        });
    }

}
