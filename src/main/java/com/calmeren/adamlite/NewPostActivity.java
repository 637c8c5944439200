/*
 * Lets the user write a new post for one site or edit an existing one, then save it, schedule it,
 * publish it or delete it through web calls. Each text field shows a bold label followed by its
 * value, and curentPost is refreshed from those fields before every send; postToSend then shapes
 * it into the request body. Each ServiceCallback hands itself to the activity's handler from
 * finishCalling, so its run() works on the thread that built the activity. Pictures come from the
 * gallery or the camera, are described in an image-detail dialog, then are uploaded, registered as
 * images and kept in images alongside curentPost.postImages. A calendar dialog and a time picker
 * choose a future moment for scheduled publishing.
 */
package com.calmeren.adamlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TimePicker;

import com.calmeren.adamlite.Adapters.GridCellAdapter;
import com.calmeren.adamlite.Adapters.ImagesViewAdapter;
import com.calmeren.adamlite.Apps.App;
import com.calmeren.adamlite.Commons.AnimateFirstDisplayListener;
import com.calmeren.adamlite.Commons.HEditText;
import com.calmeren.adamlite.Commons.HorizontalListView;
import com.calmeren.adamlite.Commons.MyTagHandler;
import com.calmeren.models.ImageModel;
import com.calmeren.models.ImagePost;
import com.calmeren.models.MediaCategory;
import com.calmeren.models.Post;
import com.calmeren.models.PostImage;
import com.calmeren.models.PostSend;
import com.calmeren.models.Response.ErrorResponse;
import com.calmeren.models.Response.PostImageResponse;
import com.calmeren.models.Response.PostResponse;
import com.calmeren.models.Response.UploadImageResponse;
import com.calmeren.models.SiteCategory;
import com.calmeren.services.ServiceCallback;
import com.calmeren.services.WebService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class NewPostActivity extends Activity {
	/**
	 * Largest side, in pixels, that an uploaded picture keeps; UploadImageTask scales the longer
	 * side down to it and leaves smaller pictures at their own size.
	 */
	static int MAX_WIDTH = 960;
	Context context;
	HEditText targetKeyPhrase;
	/**
	 * Each ...Length value equals the character count of its field's label up to and including the
	 * colon, for example 17 for "Target Keyphrase:"; the setters bold that many characters and the
	 * click handlers skip one more to drop the following space.
	 */
	int targetKeyPhraseLength = 17;
	HEditText title;
	int titleLength = 6;
	HEditText subtitle;
	int subtitleLength = 9;
	HEditText body;
	int bodyLength = 5;
	HEditText slug;
	int slugLength = 5;
	AutoCompleteTextView category;
	Spinner spinner;
	LinearLayout mask;
	LinearLayout bottomMenuLayout;
	ImageButton deleteButton;
	TextView siteName;
	ImageButton mediaButton;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; every
	 * ServiceCallback below posts itself here so its run() can touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Built once in onCreate and dismissed at once, then shown and dismissed around each request;
	 * overlapping requests share this one dialog.
	 */
	ProgressDialog progressDialog;
	/**
	 * Copy of curentPost taken at the end of onCreate; onBackPressed compares against it to decide
	 * whether to offer saving.
	 */
	Post lastPost;
	/**
	 * The post being edited. New posts start from a Post built with the site and user ids; edited
	 * posts come from the intent and are then replaced by the server's copy in getArticlePost.
	 */
	Post curentPost = null;
	int siteId;

	Dialog dialog;
	private GridCellAdapter adapter;
	private Calendar _calendar;
	private int month, year;
	private int day;
	private GridView calendarView;
	private final DateFormat dateFormatter = new DateFormat();

	ImageButton calenderPreMonthButton;
	ImageButton calenderNextMonthButton;
	ImageButton calenderCancelButton;
	ImageButton calenderSaveButton;
	TextView calenderMonth;
	TextView calenderYear;
	TextView calenderText;
	TextView calenderAM;
	TextView calenderPM;
	Button calenderHour;
	Button calenderMinute;
	DisplayImageOptions options;
	RelativeLayout imageDetailBackground;
	Dialog imageDetailDialog;
	HEditText imageDetailName;
	HEditText imageDetailMeta;
	Spinner imageDetailSpinner;
	AutoCompleteTextView imageDetailCategory;
	ImageButton imageDetailNameButton;
	ImageButton imageDetailMetaButton;
	ImageButton imageDetailSaveButton;
	ImageButton imageDetailCancelButton;
	ImageButton imageDetailDeleteButton;
	CheckBox imageDetailPromoCheckBox;
	ImageView imageDetailImageView;
	/**
	 * Pictures shown in the horizontal list, kept in the same order as curentPost.postImages,
	 * since deleting removes the same index from both.
	 */
	ArrayList<ImageModel> images;
	ImagesViewAdapter imagesViewAdapter;
	/**
	 * Set by image saves and deletes, and by onBackPressed when the category changed, so leaving
	 * asks to save even when compare finds the post unchanged.
	 */
	boolean isChangeImages = false;
	Dialog timePickerDialog;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * True until a create request returns 200; while true, save and publish go through createPost
	 * instead of updatePost.
	 */
	boolean isCreate = true;
	boolean isPublish = false;
	/**
	 * Id of the image chosen as the promo picture, or 0 for none; postToSend copies it into the
	 * post and takes that image out of the sent list.
	 */
	int promoCmsId = 0;

	/**
	 * Ordinals double as request codes for startActivityForResult, from Title at 1 to Meta at 7,
	 * and onActivityResult maps them back to the field to fill.
	 */
	public static enum EditType {
		None, Title, SubTitle, Body, TargetKeyPhrase, Slug, Name, Meta;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Image-loader display settings used by the detail dialog: stub, empty-URI and failure
		// drawables, with caching in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		setContentView(R.layout.activity_new_post);
		// The extras must carry siteId; siteName falls back to an empty string.
		Bundle b = getIntent().getExtras();
		siteId = b.getInt("siteId");		
		String siteNameString =  b.getString("siteName", "");
		// A null post extra means a new post; otherwise the serialized post is edited and its full
		// detail fetched below.
		curentPost = (Post) getIntent().getSerializableExtra("post");
		App.Log("SiteId" + siteId);
		siteName = (TextView) findViewById(R.id.new_post_site_name);	
		
		targetKeyPhrase = (HEditText) findViewById(R.id.new_post_target_key_phrase);
		// Each field is given its label length; the same number bounds the bold span and the
		// substring that strips the label.
		targetKeyPhrase.Init(targetKeyPhraseLength);
		title = (HEditText) findViewById(R.id.new_post_title);
		title.Init(titleLength);
		subtitle = (HEditText) findViewById(R.id.new_post_subtitle);
		subtitle.Init(subtitleLength);
		body = (HEditText) findViewById(R.id.new_post_body);
		body.Init(bodyLength);
		slug = (HEditText) findViewById(R.id.new_post_slug);
		slug.Init(slugLength);
		mask = (LinearLayout) findViewById(R.id.new_post_mask);

		bottomMenuLayout = (LinearLayout) findViewById(R.id.new_post_bottom_menu_layout);
		mediaButton = (ImageButton) findViewById(R.id.new_post_media_button);
		// The media menu and its mask start hidden; mediaButtonOnClick toggles them together.
		bottomMenuLayout.setVisibility(View.GONE);

		deleteButton = (ImageButton) findViewById(R.id.new_post_delete_button);

		mask.setVisibility(View.GONE);
		siteName.setText(siteNameString);
		category = (AutoCompleteTextView) findViewById(R.id.new_post_category);
		spinner = (Spinner) findViewById(R.id.new_post_spinner);
		context = this;
		// Showing and dismissing right away creates the dialog object, so later code only has to
		// call show() and dismiss().
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.progress_dialog_text));
		progressDialog.dismiss();

		App.Log("crent pst:" + curentPost);
		if (curentPost == null) {
			App.Log("Crent null");
			
			// A blank Post for this site and user, with every text field set to an empty value so
			// the labels still appear.
			curentPost = new Post(siteId, App.User.id);
			setTitle("");
			setSubtitle("");
			setBody("");
			setTargetKeyPhrase("");
			setSlug("");
			isCreate = true;
			App.Log("current post:" + curentPost);
		} else {
			App.Log("Current post ! null");			
			deleteButton.setVisibility(View.VISIBLE);
			// The request only starts here; its result is applied later on the handler, after
			// onCreate has finished.
			getArticlePost();
			isCreate = false;	
		}
		// genCalender must run before anything calls setTime or setGridCellAdapterToDate, since
		// they use the views and the adapter it creates.
		genCalender();	
		// genImageDetail has to precede getMediaCategory, which sets adapters on the spinner and
		// text box that genImageDetail looks up.
		genImageDetail();		
		getCategory(siteId);
		getMediaCategory(siteId);		
		HorizontalListView listview = (HorizontalListView) findViewById(R.id.listview);	
		// images is created after getArticlePost starts, which works because that request's
		// results are applied in a handler run that cannot start before onCreate returns.
		images = new ArrayList<ImageModel>();
		imagesViewAdapter = new ImagesViewAdapter(NewPostActivity.this, images,
				getResources());
		listview.setAdapter(imagesViewAdapter);	

		// For an edited post this snapshot is of the post from the intent, because the fetched
		// version replaces curentPost only after onCreate ends.
		lastPost = new Post(curentPost);		
	}

	/**
	 * Fetches the full post by id, then fills every text field, the image list, the promo id and
	 * the category box from the reply. A status of -1 shows the response text as the message,
	 * other non-200 statuses show nothing, and a parse failure shows the parse-error string.
	 */
	public void getArticlePost() {
		progressDialog.show();
		WebService.callGetWS(
				String.format(App.ArticlePostApiUrl, curentPost.id),
				new ServiceCallback() {

					@Override
					public void finishCalling(int _statusCode, String _data) {
						this.statusCode = _statusCode;
						this.response = _data;
						// Moves the work of run() onto the handler's thread, where the views can
						// be changed.
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						if (statusCode == -1) {
							App.MessageBox(context, response);
						} else if (statusCode == 200) {
							try {
								Gson gson = new Gson();
								App.Log("Post Detail: " + response);
								// The parsed post replaces curentPost entirely, so later edits and
								// sends work on the server's copy.
								curentPost = gson.fromJson(response, Post.class);
								setTitle(curentPost.title);
								setSubtitle(curentPost.subtitle);
								App.Log(curentPost.body);
								setBody(curentPost.body);
								setTargetKeyPhrase(curentPost.targetkeyPhrase);
								setSlug(curentPost.slug);
								promoCmsId = curentPost.promoCmsId;
								// postImages is only read when imageCount is above zero; each
								// entry becomes an ImageModel built from the image server URL and
								// that image's ids, title, tags, category and type.
								if (curentPost.imageCount > 0) {
									for (PostImage image : curentPost.postImages) {
										images.add(new ImageModel(
												App.ImageServerUrl, image.id,
												image.fileMasterId,
												image.title, image.metaTags,
												image.category,
												image.imageType));
										imagesViewAdapter.notifyDataSetChanged();
									}
								}
								// Category ids are looked up as strings, so categoryId 7 uses the
								// key "7"; with no match the first site category is shown, and
								// with no categories the box keeps the text getCategory gave it.
								if (App.CategoryIdHashTable
										.containsKey("" + curentPost.categoryId)) {
									category.setText(App.CategoryIdHashTable
											.get(""
													+ curentPost.categoryId)
											+ " ");
								} else if(App.SiteCategories.length>0){
									category.setText(App.SiteCategories[0].name
											+ " ");
								}
							} catch (Exception e) {
								App.MessageBox(context,
										getString(R.string.message_parse_error));
							}
						}
					}
				});
	}

	/**
	 * Stores the value and shows it after a bold "Title:" label; for "Hello" the field reads
	 * "Title: Hello" with its first 6 characters bold.
	 */
	public void setTitle(String value) {
		curentPost.title = value;
		String s = "Title: " + value;
		SpannableString titleSpan = new SpannableString(s);
		titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, titleLength, 0);
		title.setText(titleSpan, BufferType.SPANNABLE);
	}

	public void setSubtitle(String value) {
		curentPost.subtitle = value;
		String s = "Subtitle: " + value;
		SpannableString subtitleSpan = new SpannableString(s);
		subtitleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, subtitleLength, 0);
		subtitle.setText(subtitleSpan, BufferType.SPANNABLE);
	}

	/**
	 * The label and value are parsed as HTML together, with MyTagHandler handling tags, and only
	 * then are the first bodyLength characters made bold.
	 */
	public void setBody(String value) {
		curentPost.body = value;
		String s = "Body: " + value;
		SpannableString bodySpan = new SpannableString(Html.fromHtml(s, null,
				new MyTagHandler()));
		bodySpan.setSpan(new StyleSpan(Typeface.BOLD), 0, bodyLength, 0);
		body.setText(bodySpan, BufferType.SPANNABLE);
	}

	public void setTargetKeyPhrase(String value) {
		curentPost.targetkeyPhrase = value;
		String s = "Target Keyphrase: " + value;
		SpannableString targetKeyPhraseSpan = new SpannableString(s);
		targetKeyPhraseSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, targetKeyPhraseLength, 0);
		targetKeyPhrase.setText(targetKeyPhraseSpan, BufferType.SPANNABLE);
	}

	public void setSlug(String value) {
		curentPost.slug = value;
		String s = "Slug: " + value;
		SpannableString slugSpan = new SpannableString(s);
		slugSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, slugLength, 0);
		slug.setText(slugSpan, BufferType.SPANNABLE);
	}

	/**
	 * Wires the site categories into both the typed category box and the spinner; both list
	 * App.SiteCategories and write the chosen name, followed by a space, into the box that
	 * selectSiteCategory later reads.
	 */
	public void getCategory(int _siteId) {
		final ArrayAdapter<SiteCategory> adapter = new ArrayAdapter<SiteCategory>(
				context, android.R.layout.select_dialog_item,
				App.SiteCategories);
		// Suggestions appear after one typed character.
		category.setThreshold(1);
		category.setAdapter(adapter);
		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(category.getWindowToken(), 0);
			}
		});

		final ArrayAdapter<SiteCategory> spinnerAdapter = new ArrayAdapter<SiteCategory>(
				context, android.R.layout.select_dialog_item,
				App.SiteCategories);
		spinner.setAdapter(spinnerAdapter);
		// The selection listener is set from a Runnable posted to the spinner instead of at once,
		// so it is attached after the rest of this setup has run.
		spinner.post(new Runnable() {
			public void run() {
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						// Picking entry i writes SiteCategories[i].name plus a space into the box
						// and hides the keyboard.
						if (App.SiteCategories.length > 0) {
							category.setText(App.SiteCategories[i].name + " ");
							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									category.getWindowToken(), 0);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
			}
		});
		// Start with the first category shown so a save has a category to match.
		if (App.SiteCategories.length > 0) {
			category.setText(App.SiteCategories[0].name + " ");
		}
	}

	/**
	 * Set when imageOnItemClick shows an existing image's category; the media spinner's next
	 * selection then leaves the text alone and clears the flag.
	 */
	boolean isSetMediaCategory = false;

	/**
	 * Same wiring as getCategory but for App.MediaCategories in the image-detail dialog. The
	 * spinner listener is set at once, and picking entry i replaces the category text with that
	 * name plus a space unless isSetMediaCategory asks to skip one update.
	 */
	public void getMediaCategory(int siteId) {

		final ArrayAdapter<MediaCategory> adapter = new ArrayAdapter<MediaCategory>(
				context, android.R.layout.select_dialog_item,
				App.MediaCategories);
		imageDetailCategory.setThreshold(1);
		imageDetailCategory.setAdapter(adapter);
		imageDetailCategory
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								imageDetailCategory.getWindowToken(), 0);
					}
				});

		final ArrayAdapter<MediaCategory> spinnerAdapter = new ArrayAdapter<MediaCategory>(
				context, android.R.layout.select_dialog_item,
				App.MediaCategories);
		imageDetailSpinner.setAdapter(spinnerAdapter);

		imageDetailSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int i, long l) {
						App.Log("select index:" + i + " " + l);
						if (App.MediaCategories.size() > 0) {
							// Skip one update after the category was set from an existing image
							if (!isSetMediaCategory)
								imageDetailCategory
										.setText(App.MediaCategories.get(i).name
												+ " ");
							else
								isSetMediaCategory = false;
							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									imageDetailCategory.getWindowToken(), 0);

						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.new_post, menu);
		return true;
	}

	/**
	 * Passes the text after the label and its space: "Title: Hello".substring(7) gives "Hello".
	 * The edit screen returns the new text in the result extra.
	 */
	public void titleOnClick(View v) {
		Intent intent = new Intent(context, EditTextAcitivity.class);
		intent.putExtra("value",
				title.getText().toString().substring(titleLength + 1));
		startActivityForResult(intent, EditType.Title.ordinal());
	}

	public void subtitleOnClick(View v) {
		Intent intent = new Intent(context, EditTextAcitivity.class);
		intent.putExtra("value",
				subtitle.getText().toString().substring(subtitleLength + 1));
		startActivityForResult(intent, EditType.SubTitle.ordinal());
	}

	/**
	 * The body is read back from the field as HTML first, so the editor gets the current formatted
	 * text instead of the plain on-screen string.
	 */
	public void bodyOnClick(View v) {
		GetTextValue();
		Intent intent = new Intent(context, EditBodyActivity.class);
		intent.putExtra("value", curentPost.body);
		startActivityForResult(intent, EditType.Body.ordinal());
	}

	public void targetKeyPhraseOnClick(View v) {
		Intent intent = new Intent(context, EditTextAcitivity.class);
		intent.putExtra(
				"value",
				targetKeyPhrase.getText().toString()
						.substring(targetKeyPhraseLength + 1));
		startActivityForResult(intent, EditType.TargetKeyPhrase.ordinal());
	}

	public void slugOnClick(View v) {
		Intent intent = new Intent(context, EditTextAcitivity.class);
		intent.putExtra("value",
				slug.getText().toString().substring(slugLength + 1));
		startActivityForResult(intent, EditType.Slug.ordinal());
	}

	/**
	 * Routes results by request code: the EditType codes fill the matching field, and the picture
	 * codes open the detail dialog for a new image. A cancelled result changes nothing; without
	 * data the text result is empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String result = "";

		if (data != null) {
			result = data.getStringExtra("result");
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == EditType.Title.ordinal()) {
				setTitle(result);
			} else if (requestCode == EditType.SubTitle.ordinal()) {
				setSubtitle(result);
			} else if (requestCode == EditType.Body.ordinal()) {
				App.Log(result);
				setBody(result);
			} else if (requestCode == EditType.TargetKeyPhrase.ordinal()) {
				setTargetKeyPhrase(result);
			} else if (requestCode == EditType.Slug.ordinal()) {
				setSlug(result);
			} else if (requestCode == EditType.Name.ordinal()) {
				setImageDetailName(result);
			} else if (requestCode == EditType.Meta.ordinal()) {
				setImageDetailMeta(result);
			} else if (requestCode == App.SELECT_PICTURE) {
				// For a gallery pick the content URI is resolved to a file path through getPath; a
				// null path means the picture cannot be used.
				final Uri selectedImageUri = data.getData();
				selectPath = getPath(selectedImageUri);
				System.out.println("Image Path : " + selectPath);

				if (selectPath == null) {
					App.MessageBox(context, "Can not use this image.");
				} else {
					if (!selectPath.startsWith("file://"))
						selectPath = "file://" + selectPath;
					// resetImageDetail marks the dialog as holding a new image (index -1) and
					// clears the name and meta, which are then given their empty labels.
					resetImageDetail();
					imageDetailDialog.show();
					setImageDetailName("");
					setImageDetailMeta("");
					imageLoader.displayImage(selectPath, imageDetailImageView,
							options, animateFirstListener);
				}
			} else if (requestCode == App.TAKE_PHOTO) {
				// The camera wrote to the file chosen in takePhotoButtonOnClick, so the path comes
				// from that field, not from the result data.
				selectPath = destination.getAbsolutePath();
				System.out.println("Image Path : " + selectPath);
				if (selectPath == null) {
					App.MessageBox(context, "Can not use this image.");
				} else {
					if (!selectPath.startsWith("file://"))
						selectPath = "file://" + selectPath;
					resetImageDetail();
					imageDetailDialog.show();
					setImageDetailName("");
					setImageDetailMeta("");
					imageLoader.displayImage(selectPath, imageDetailImageView,
							options, animateFirstListener);
				}
			}

		}
	}

	String selectPath = "";
	/**
	 * Index in images of the picture open in the detail dialog, or -1 when the dialog holds a new
	 * picture to upload.
	 */
	int currentImageIndex = -1;

	/**
	 * Reads the DATA column of the first row for a content URI. A null return means the provider
	 * has no file path for this image, no such column, no row or no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	/**
	 * Whether the bottom media menu is open; flipped on each media button click.
	 */
	boolean isShowBottomMenu = false;

	/**
	 * Opening shows the mask and menu and swaps the button background; closing hides both and
	 * restores the other background.
	 */
	public void mediaButtonOnClick(View v) {
		isShowBottomMenu = !isShowBottomMenu;
		if (isShowBottomMenu) {
			mediaButton
					.setBackgroundResource(R.drawable.new_post_media_button);

			mask.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.VISIBLE);
		} else {
			mediaButton
					.setBackgroundResource(R.drawable.new_post_media_up_button);
			bottomMenuLayout.setVisibility(View.GONE);
			mask.setVisibility(View.GONE);
		}
	}

	/**
	 * Same pattern as the post fields, with the bold label "Name:" being 5 characters; readers
	 * skip 6 to drop the space too.
	 */
	public void setImageDetailName(String value) {
		String s = "Name: " + value;
		SpannableString nameSpan = new SpannableString(s);
		nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		imageDetailName.setText(nameSpan, BufferType.SPANNABLE);
	}

	public void setImageDetailMeta(String value) {
		String s = "Meta: " + value;
		SpannableString metaSpan = new SpannableString(s);
		metaSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		imageDetailMeta.setText(metaSpan, BufferType.SPANNABLE);
	}

	/**
	 * Builds the image-detail dialog once and wires its buttons. Save closes it with dismiss(), so
	 * the name, meta and category stay in the views for the upload or update that reads them
	 * afterwards.
	 */
	public void genImageDetail() {
		imageDetailDialog = new Dialog(context);
		imageDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDetailDialog.setContentView(R.layout.popup_image_detail);
		imageDetailDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// Cancelling, as with the back key, runs this reset; dismiss() does not, which is why the
		// cancel and delete buttons reset by hand.
		imageDetailDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resetImageDetail();
			}
		});
		imageDetailName = (HEditText) imageDetailDialog
				.findViewById(R.id.image_detail_name);
		imageDetailName.Init(5);
		imageDetailMeta = (HEditText) imageDetailDialog
				.findViewById(R.id.image_detail_meta);
		imageDetailMeta.Init(5);
		imageDetailNameButton = (ImageButton) imageDetailDialog
				.findViewById(R.id.image_detail_name_button);
		imageDetailMetaButton = (ImageButton) imageDetailDialog
				.findViewById(R.id.image_detail_meta_button);
		imageDetailSaveButton = (ImageButton) imageDetailDialog
				.findViewById(R.id.image_detail_save_button);
		imageDetailCancelButton = (ImageButton) imageDetailDialog
				.findViewById(R.id.image_detail_cancel_button);
		imageDetailDeleteButton = (ImageButton) imageDetailDialog
				.findViewById(R.id.image_detail_delete_button);
		imageDetailPromoCheckBox = (CheckBox) imageDetailDialog
				.findViewById(R.id.image_detail_promo_checkbox);
		imageDetailSpinner = (Spinner) imageDetailDialog
				.findViewById(R.id.image_detail_spinner);
		imageDetailCategory = (AutoCompleteTextView) imageDetailDialog
				.findViewById(R.id.image_detail_category);
		imageDetailImageView = (ImageView) imageDetailDialog
				.findViewById(R.id.image_detail_image_view);
		imageDetailBackground = (RelativeLayout) imageDetailDialog
				.findViewById(R.id.image_detail_background);
		int scrWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The height is three quarters of the screen width, for example 1080 px wide gives 810 px.
		imageDetailBackground.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, scrWidth * 12 / 16));

		setImageDetailName("");
		setImageDetailMeta("");
		imageDetailNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current text minus "Name: " is sent to the editor; its result returns
				// through onActivityResult under EditType.Name, and the meta button below works
				// the same way with EditType.Meta.
				Intent intent = new Intent(context, EditTextAcitivity.class);
				intent.putExtra("value", imageDetailName.getText().toString()
						.substring(6));
				startActivityForResult(intent, EditType.Name.ordinal());
			}
		});
		imageDetailMetaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditTextAcitivity.class);
				intent.putExtra("value", imageDetailMeta.getText().toString()
						.substring(6));
				startActivityForResult(intent, EditType.Meta.ordinal());
			}
		});

		// Saving either updates the open image or uploads a new one. For an existing image the
		// promo choice is applied first: ticking makes it the promo, unticking clears promoCmsId
		// only if it was this image.
		imageDetailSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChangeImages = true;
				if (currentImageIndex >= 0) {
					if (imageDetailPromoCheckBox.isChecked()) {
						promoCmsId = images.get(currentImageIndex).id;
					} else {
						if (promoCmsId == images.get(currentImageIndex).id)
							promoCmsId = 0;
					}

					// A null category means the box matches no media category; the image is then
					// updated if its stored category is not empty or its name or meta changed.
					MediaCategory category = selectMediaCategory();
					if (category == null) {
						ImageModel image = images.get(currentImageIndex);
						if (!image.name.equals(imageDetailName.getText()
								.toString().substring(6))
								|| !image.meta.equals(imageDetailMeta.getText()
										.toString().substring(6))
								|| !image.category.equals("")) {
							UpdateImage(image.fileMasterId, image.id,
									image.imageType);
						}
					} else if (category != null) {
						// With a matching category the image is updated when its name, meta or
						// category id differs from what the dialog now holds; nothing is sent when
						// all three match.
						ImageModel image = images.get(currentImageIndex);
						if (!image.name.equals(imageDetailName.getText()
								.toString().substring(6))
								|| !image.meta.equals(imageDetailMeta.getText()
										.toString().substring(6))
								|| !image.category.equals(category.id)) {
							UpdateImage(image.fileMasterId, image.id,
									image.imageType);
						}
					}
				} else {
					// A new picture needs a name and a meta: each text must be longer than the 6
					// characters of its label and space, so "Name: a" passes and "Name: " does
					// not.
					if (imageDetailName.getText().length() > 6
							&& imageDetailMeta.getText().length() > 6)
						UploadImage();
					else {
						App.MessageBox(context,
								"Image name or meta is empty");
					}
				}
				imageDetailDialog.dismiss();
			}
		});

		imageDetailCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDetailDialog.dismiss();
				resetImageDetail();
			}
		});

		imageDetailDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isChangeImages = true;
				imageDetailDialog.dismiss();
				// The same index is removed from images and curentPost.postImages, relying on both
				// lists holding the same picture at each position.
				images.remove(currentImageIndex);
				curentPost.postImages.remove(currentImageIndex);
				curentPost.imageCount--;
				imagesViewAdapter.notifyDataSetChanged();
				resetImageDetail();
			}
		});
		imageDetailPromoCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	public void UploadImage() {
		String path = selectPath;
		if (this.selectPath.startsWith("file://")) {
			path = this.selectPath.replace("file://", "");
		}
		String[] params = { path };
		UploadImageTask uploadTask = new UploadImageTask(this);
		uploadTask.execute(params);
	}

	public SiteCategory selectSiteCategory() {
		SiteCategory result = null;
		// Only outer spaces are removed, which drops the padding added around names when the text is
		// set and keeps the spaces inside a name. Returns null when nothing matches, and callers
		// then report a category error.
		String name = category.getText().toString().trim();
		for (int i = 0; i < App.SiteCategories.length; i++) {
			if (name.equals(App.SiteCategories[i].name)) {
				result = App.SiteCategories[i];
				return result;
			}
		}
		return result;
	}

	/**
	 * Returns the id of the media category whose name equals the box text with every space
	 * removed, or "" when none matches; UpdateImage and PostImage send this id.
	 */
	public String selectMediaCategoryToSaveImage() {
		// Removing all spaces drops the padding added around names, so " Cats " matches the name
		// "Cats".
		String name = imageDetailCategory.getText().toString().replace(" ", "");
		if (App.MediaCategories.size() > 0) {
			for (int i = 0; i < App.MediaCategories.size(); i++) {
				if (name.equals(App.MediaCategories.get(i).name)) {
					return App.MediaCategories.get(i).id;
				}
			}
		}
		return "";
	}

	/**
	 * Same match as selectMediaCategoryToSaveImage but returning the category itself, or null when
	 * none matches.
	 */
	public MediaCategory selectMediaCategory() {
		MediaCategory result = null;
		String name = imageDetailCategory.getText().toString().replace(" ", "");
		if (App.MediaCategories.size() > 0) {
			for (int i = 0; i < App.MediaCategories.size(); i++) {
				if (name.equals(App.MediaCategories.get(i).name)) {
					result = App.MediaCategories.get(i);
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Sends the dialog's name, meta and category for an existing image. On 200 the ImageModel at
	 * currentImageIndex takes the same values, so that index must still point at this image when
	 * the reply arrives; any status other than -1 and 200 shows an error and resets the dialog.
	 */
	public void UpdateImage(int filemasterId, int id, String imageType) {
		final String categoryId = selectMediaCategoryToSaveImage();
		ImagePost imagePost = new ImagePost(categoryId, filemasterId, imageType,
				imageDetailMeta.getText().toString().substring(6), siteId, id,
				imageDetailName.getText().toString().substring(6));
		// serializeNulls keeps null fields in the JSON as explicit nulls instead of leaving them
		// out.
		Gson gson = new GsonBuilder().serializeNulls().create();
		String json = gson.toJson(imagePost);
		App.Log(json);
		progressDialog.show();
		WebService.callPostWS(App.UpdateImageApiUrl, json,
				new ServiceCallback() {

					@Override
					public void finishCalling(int _statusCode, String _data) {
						statusCode = _statusCode;
						response = _data;
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						if (statusCode == -1) {
							App.MessageBox(context, response);
						} else if (statusCode == 200) {
							App.Log(response);
							// The dialog was only dismissed, so its views still hold the values
							// that were sent.
							images.get(currentImageIndex).meta = imageDetailMeta
									.getText().toString().substring(6);
							images.get(currentImageIndex).name = imageDetailName
									.getText().toString().substring(6);
							images.get(currentImageIndex).category = categoryId;

						} else {
							App.MessageBox(context,
									getString(R.string.upload_image_error));
							resetImageDetail();
						}
					}
				});
	}

	/**
	 * Registers an uploaded file as an image of this site, under type "image_group", using the
	 * dialog's name, meta and category. On success the new PostImage and ImageModel are appended
	 * to both lists and, if the promo box is ticked, the new image becomes the promo. The dialog
	 * is reset whichever way the request ends.
	 */
	public void PostImage(int filemasterId) {

		final String id = selectMediaCategoryToSaveImage();
		ImagePost imagePost = new ImagePost(id, filemasterId, "image_group",
				imageDetailMeta.getText().toString().substring(6), siteId,
				imageDetailName.getText().toString().substring(6),
				imageDetailName.getText().toString().substring(6));
		Gson gson = new GsonBuilder().serializeNulls().create();
		String json = gson.toJson(imagePost);
		App.Log(json);
		progressDialog.show();
		WebService.callPostWS(App.PostImageApiUrl, json, new ServiceCallback() {

			@Override
			public void finishCalling(int _statusCode, String _data) {
				statusCode = _statusCode;
				response = _data;
				handler.post(this);
			}

			@Override
			public void run() {
				progressDialog.dismiss();
				if (statusCode == -1) {
					App.MessageBox(context, response);
				} else if (statusCode == 200) {
					try {
						Gson _gson = new Gson();
						PostImageResponse postImageResponse = _gson.fromJson(
								response, PostImageResponse.class);
						// postImages may be null for a post that had no images, so it is created
						// before the first add.
						if (curentPost.postImages == null)
							curentPost.postImages = new ArrayList<PostImage>();

						// The promo box is read when the reply arrives, which works because the
						// dialog keeps its state until the reset below.
						if (imageDetailPromoCheckBox.isChecked()) {
							promoCmsId = postImageResponse.imageId;
						}
						curentPost.postImages.add(new PostImage(
								postImageResponse.imageId, filemasterId, id));
						ImageModel image = new ImageModel(selectPath,
								imageDetailPromoCheckBox.isChecked(),
								imageDetailName.getText().toString()
										.substring(6), imageDetailMeta
										.getText().toString().substring(6),
								true, id);
						// The new picture carries the ids and type that the server gave it, as a
						// loaded one does, so it can be updated or made the promo later.
						image.id = postImageResponse.imageId;
						image.fileMasterId = filemasterId;
						image.imageType = imagePost.ImageType;
						images.add(image);
						imagesViewAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						App.MessageBox(context,
								getString(R.string.message_parse_error));

					}
				} else {
					App.MessageBox(context,
							getString(R.string.upload_image_error));
				}
				resetImageDetail();
			}
		});
	}

	public void getPostImage(int id) {
		progressDialog.show();
		WebService.callGetWS(
				String.format(App.GetPostImageApiUrl, id),
				new ServiceCallback() {

					@Override
					public void finishCalling(int _statusCode, String _data) {
						this.statusCode = _statusCode;
						this.response = _data;
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						if (statusCode == -1) {
							App.MessageBox(context, response);
						} else if (statusCode == 200) {
							try {
								Gson gson = new Gson();
								PostImage postImage = gson.fromJson(response,
										PostImage.class);
								if (curentPost.postImages == null)
									curentPost.postImages = new ArrayList<PostImage>();
								curentPost.postImages.add(postImage);
								curentPost.imageCount++;
								images.add(new ImageModel(selectPath,
										imageDetailPromoCheckBox.isChecked(),
										imageDetailName.getText().toString(),
										imageDetailMeta.getText().toString(),
										true, postImage.category));
								imagesViewAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								App.MessageBox(context,
										getString(R.string.message_parse_error));

							}
						} else {
							App.MessageBox(context,
									getString(R.string.new_post_category_error));
						}
						resetImageDetail();
					}
				});
	}

	/**
	 * Runs the upload in the background and holds the activity only weakly. The work goes in
	 * order: decode the file, shrink it to MAX_WIDTH, encode it as JPEG and then Base64, send it,
	 * and on a 200 reply call PostImage with the returned file id. The result is false for no
	 * reply, a non-200 status or any exception.
	 */
	static class UploadImageTask extends AsyncTask<String, Void, Boolean> {

		WeakReference<NewPostActivity> activitys;

		public UploadImageTask(NewPostActivity ctx) {
			this.activitys = new WeakReference<NewPostActivity>(ctx);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			NewPostActivity acitivity = this.activitys.get();
			acitivity.progressDialog.show();
			String path = arg0[0];
			try {
				App.Log("Start endcode");
				// decodeFile returns null for a file it cannot decode, and the getHeight call then
				// throws into the catch, giving false.
				Bitmap bitmap_Source = BitmapFactory.decodeFile(path);
				int height = bitmap_Source.getHeight();
				int h = height;
				int width = bitmap_Source.getWidth();
				int w = width;
				// Scale the longer side down to MAX_WIDTH, keeping the aspect ratio
				if (height > width) {
					// Portrait example: 3000 high by 2000 wide becomes 960 by 640, since 960 *
					// 2000 / 3000 is 640.
					if (height > MAX_WIDTH) {
						h = MAX_WIDTH;
						w = MAX_WIDTH * width / height;
					}
				} else {
					// Landscape and square pictures land here: 4000 wide by 3000 high becomes 960
					// by 720. Integer division rounds the short side down.
					if (width > MAX_WIDTH) {
						w = MAX_WIDTH;
						h = MAX_WIDTH * height / width;
					}
				}
				App.Log("w:" + w + " h:" + h);
				// Called even when no scaling was needed, in which case w and h equal the source
				// size; the last argument turns filtering off.
				Bitmap bitmap = Bitmap.createScaledBitmap(bitmap_Source, w, h,
						false);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// JPEG at quality 100 before Base64, so the request body grows with the picture's
				// size.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				String encoded = Base64.encodeToString(baos.toByteArray(),
						Base64.DEFAULT);
				App.Log("end endcode");
				// The request body is built by string concatenation, with the same file name for
				// every upload.
				String json = "{\"FileName\":\"adamlite.jpg\",\"ImageBinary\":\""
						+ encoded + "\"}";
				App.Log("end json");
				UploadImageResponse response = WebService.UploadImageTask(
						App.UploadImageApiUrl, json);
				App.Log("end upload");
				if (response == null)
					return false;
				if (response.statusCode != 200)
					return false;
				// The second request, registering the file as an image, starts from here, and its
				// reply comes back on the activity's handler.
				acitivity.PostImage(response.filemasterId);
			} catch (Exception e) {
				App.Log("Exeption:" + e.getMessage());
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			NewPostActivity acitivity = this.activitys.get();
			acitivity.progressDialog.dismiss();
			if (!result)
				App.MessageBox(acitivity, acitivity.getString(R.string.upload_image_error));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NewPostActivity acitivity = this.activitys.get();
			acitivity.progressDialog.show();

		}
	}

	/**
	 * Returns the detail dialog to its new-picture state: index -1, promo unticked, first media
	 * category, empty name and meta, delete hidden. Name and meta become plain empty text without
	 * labels, so callers that need the labels set them again.
	 */
	public void resetImageDetail() {
		currentImageIndex = -1;
		imageDetailPromoCheckBox.setChecked(false);
		if (App.MediaCategories.size() > 0) {
			imageDetailCategory
					.setText(App.MediaCategories.get(0).name + " ");
		}
		imageDetailName.setText("");
		imageDetailMeta.setText("");
		imageDetailDeleteButton.setVisibility(View.GONE);
	}

	/**
	 * Swaps the two halves of a two-part category id split at ':' or '|', joining them with '|':
	 * "a:b" and "a|b" both give "b|a". Any other number of parts returns the input unchanged.
	 */
	public String swapCategory(String category) {
		String[] parse = category.replace("|", ":").split(":");
		App.Log(parse.length);
		if (parse.length == 2) {
			category = parse[1] + "|" + parse[0];
		}
		return category;
	}

	/**
	 * Opens the detail dialog for an existing picture. The reset must come first because it sets
	 * currentImageIndex to -1, which this method then overwrites with the clicked position.
	 */
	public void imageOnItemClick(int mPosition) {
		resetImageDetail();
		imageDetailDialog.show();
		currentImageIndex = mPosition;
		ImageModel image = images.get(mPosition);
		setImageDetailName(image.name);
		setImageDetailMeta(image.meta);
		App.Log("Image category:" + image.category + ":::");
		App.Log(App.MediaCategoryIdHashTable.size());
		// A null category skips the lookup below, so swap is only read when it is not null.
		String swap = image.category == null ? null : swapCategory(image.category);
		App.Log("Image category swap:" + swap + ":::");
		if (image.category != null) {
			// The stored category is matched against each media category id either as it is or
			// with its halves swapped; the first match fills the box and sets isSetMediaCategory.
			for (MediaCategory mcategory : App.MediaCategories) {
				App.Log("id:" + mcategory.id + " name:" + mcategory.name);

				if (image.category.equals(mcategory.id)) {
					imageDetailCategory.setText(" " + mcategory.name + " ");
					isSetMediaCategory = true;
					break;
				} else if (swap.equals(mcategory.id)) {
					App.Log("Done");
					isSetMediaCategory = true;
					imageDetailCategory.setText(" " + mcategory.name + " ");
					break;
				}
			}
		}

		App.Log("promoCmsId" + promoCmsId + ":" + image.id);
		// An id of 0 never ticks the box, in line with promoCmsId 0 meaning no promo.
		if (promoCmsId == image.id && image.id != 0) {
			imageDetailPromoCheckBox.setChecked(true);
		} else
			imageDetailPromoCheckBox.setChecked(false);
		// Delete is offered only for pictures already in the list.
		imageDetailDeleteButton.setVisibility(View.VISIBLE);
		imageLoader.displayImage(image.url(), imageDetailImageView, options,
				animateFirstListener);

	}

	File destination;

	/**
	 * Asks the camera to write to a new file in the external storage root, named Adamlite_ plus
	 * the current time in yyyyMMdd_HHmmss form; the file is kept in destination for
	 * onActivityResult.
	 */
	public void takePhotoButtonOnClick(View v) {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		destination = Environment.getExternalStorageDirectory();
		String name = "Adamlite_" + dateToString(new Date(), "yyyyMMdd_HHmmss")
				+ ".jpg";
		destination = new File(destination, name);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(destination));
		startActivityForResult(cameraIntent, App.TAKE_PHOTO);
	}

	private File getFile(Context context) {
		File path = new File(Environment.getExternalStorageDirectory(),
				context.getPackageName());
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "take.image");
	}

	/**
	 * Formats with a SimpleDateFormat for the given pattern in the default locale.
	 */
	public String dateToString(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * Opens a chooser for any image type; the pick returns under App.SELECT_PICTURE.
	 */
	public void galleryButtonOnClick(View v) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				App.SELECT_PICTURE);
	}

	/**
	 * Time chosen for scheduling in 24-hour form: selectHour runs from 0 to 23 as the picker
	 * reports it.
	 */
	int selectHour;
	int selectMinute;
	/** Callback received when the user "picks" a time in the dialog */
	TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			setTime(selectedHour, selectedMinute);
			timePickerDialog.dismiss();
		}
	};
	/**
	 * Opens the time picker seeded with the chosen time. The hour is the 24-hour selectHour, since
	 * the hour button shows it on a 12-hour clock.
	 */
	View.OnClickListener setTime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			timePickerDialog = new TimePickerDialog(context, timePickerListener,
					selectHour, selectMinute, false);
			timePickerDialog.show();
		}
	};

	/**
	 * Stores the 24-hour time and shows it on a 12-hour face, with AM or PM highlighted in black.
	 */
	public void setTime(int hour, int minute) {
		selectHour = hour;
		selectMinute = minute;
		// Minutes below 10 get a leading zero: 5 shows as "05".
		if (minute < 10)
			calenderMinute.setText("0" + minute);
		else
			calenderMinute.setText("" + minute);
		// Hour 12 stays 12 with PM highlighted, and hour 0 shows as "00".
		if (hour >= 12) {
			calenderAM.setTextColor(Color.GRAY);
			calenderPM.setTextColor(Color.BLACK);
			if (hour > 12)
				hour = hour - 12;
		} else {
			calenderAM.setTextColor(Color.BLACK);
			calenderPM.setTextColor(Color.GRAY);
		}

		// Example: 15 becomes 3 and shows as "03" with PM black; 9 shows as "09" with AM black.
		if (hour < 10)
			calenderHour.setText("0" + hour);
		else
			calenderHour.setText("" + hour);
	}

	/**
	 * Rebuilds the month grid for a 1-based month, carrying over the day, month and year already
	 * selected in the old adapter, so moving between months keeps the choice.
	 */
	private void setGridCellAdapterToDate(int month, int year) {
		adapter = new GridCellAdapter(getApplicationContext(),
				R.id.calendar_day_gridcell, adapter.selectDay,
				adapter.selectMonth, adapter.selectYear, month, year);
		// Calendar months are 0-based, so month 3 is set as 2; App.getMonth also receives the
		// 0-based index.
		_calendar.set(year, month - 1, _calendar.get(Calendar.DAY_OF_MONTH));
		calenderMonth.setText("" + App.getMonth(month - 1));
		calenderYear.setText("" + year);
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);
	}

	/**
	 * Builds the scheduling dialog once: a month grid opened on the current month with today
	 * selected, month arrows, hour and minute buttons that open the time picker, and cancel and
	 * save buttons.
	 */
	public void genCalender() {
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.simple_calendar_view);
		_calendar = Calendar.getInstance(Locale.getDefault());
		month = _calendar.get(Calendar.MONTH) + 1;
		year = _calendar.get(Calendar.YEAR);
		day = _calendar.get(Calendar.DAY_OF_MONTH);

		calendarView = (GridView) dialog.findViewById(R.id.calendar);

		// Arguments are the selected day, selected month (0-based) and selected year, then the
		// shown month (1-based) and year.
		adapter = new GridCellAdapter(getApplicationContext(),
				R.id.calendar_day_gridcell, day, month - 1, year, month, year);
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);

		calenderMonth = (TextView) dialog.findViewById(R.id.calender_month);
		calenderYear = (TextView) dialog.findViewById(R.id.calender_year);
		calenderMonth.setText("" + App.getMonth(month - 1));
		calenderYear.setText("" + year);

		calenderPreMonthButton = (ImageButton) dialog
				.findViewById(R.id.calender_pre_month_button);
		calenderPreMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back from month 1 wraps to month 12 of the previous year.
				if (month <= 1) {
					month = 12;
					year--;
				} else {
					month--;
				}
				setGridCellAdapterToDate(month, year);
			}
		});
		calenderNextMonthButton = (ImageButton) dialog
				.findViewById(R.id.calender_next_month_button);
		calenderNextMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going forward from month 12 wraps to month 1 of the next year.
				if (month > 11) {
					month = 1;
					year++;
				} else {
					month++;
				}
				setGridCellAdapterToDate(month, year);
			}
		});
		calenderText = (TextView) dialog.findViewById(R.id.calender_text);
		calenderText.setText("@");
		calenderAM = (TextView) dialog.findViewById(R.id.calender_am);
		calenderPM = (TextView) dialog.findViewById(R.id.calender_pm);
		calenderHour = (Button) dialog.findViewById(R.id.calender_hour);
		calenderMinute = (Button) dialog.findViewById(R.id.calender_minute);

		calenderHour.setOnClickListener(setTime);
		calenderMinute.setOnClickListener(setTime);

		calenderCancelButton = (ImageButton) dialog
				.findViewById(R.id.calender_cancel_button);
		calenderCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		calenderSaveButton = (ImageButton) dialog
				.findViewById(R.id.calender_save_button);
		// Save checks that the chosen day and time lie in the future, then creates and publishes a
		// new post or updates and publishes an existing one at that time.
		calenderSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.Log(adapter.selectDay + " " + adapter.selectMonth + " "
						+ adapter.selectYear);
				// The time string is the adapter's date, then "T", the hour and minute without
				// padding, and ":00"; 9:05 gives "T9:5:00" after the date.
				String publishDay = adapter.getSelectDate() + "T"
						+ selectHour + ":" + selectMinute + ":00";
				Calendar cal = Calendar.getInstance();
				App.Log(cal.get(Calendar.MONTH) + " "
						+ cal.get(Calendar.DAY_OF_MONTH) + " "
						+ cal.get(Calendar.YEAR) + " "
						+ cal.get(Calendar.HOUR) + " "
						+ cal.get(Calendar.MINUTE));
				App.Log(publishDay);
				dialog.dismiss();

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				Date date = new Date();
				App.Log(dateFormat.format(date));

				// Built from the current moment, so seconds and milliseconds keep their present
				// values; only the date, hour and minute come from the choices.
				Calendar Day = Calendar.getInstance();
				Day.set(Calendar.DATE, adapter.selectDay);
				Day.set(Calendar.MONTH, adapter.selectMonth);
				Day.set(Calendar.YEAR, adapter.selectYear);
				Day.set(Calendar.HOUR_OF_DAY, selectHour);
				Day.set(Calendar.MINUTE, selectMinute);
				Calendar today = Calendar.getInstance();
				// today is read after Day, so choosing the current minute gives an interval of
				// zero or more and is rejected; only a later minute passes.
				long interval = today.getTimeInMillis()
						- Day.getTimeInMillis();
				if (interval >= 0) {
					App.MessageBox(context, "Please select a future time");
				} else {
					// A new post is created first, then published at this time.
					if (isCreate) {
						isPublish = true;
						createPost(publishDay);
					} else {
						updatePost(true, publishDay, false);
					}
				}
			}
		});
	}

	/**
	 * Publishes now: a new post is created with isPublish set so the create reply triggers
	 * publishPost; an existing post is updated and then published, unless its statusId is already
	 * 3.
	 */
	public void newpostPublishButtonOnClick(View v) {
		if (isCreate) {
			isPublish = true;
			createPost(false);
		} else {
			App.Log(curentPost.statusId);
			if (curentPost.statusId == 3) {
				App.MessageBox(context,
						getString(R.string.already_publish));
			} else {
				updatePost(true, "", false);
			}
		}
	}

	/**
	 * Publishes the post at the current time, formatted in UTC as yyyy-MM-dd'T'HH:mm:ss, for the
	 * logged-in user. A 200 reply sets statusId to 3, after which the publish and calendar buttons
	 * refuse.
	 */
	public void publishPost(int postId) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		System.out.println(f.format(new Date()));

		progressDialog.show();
		WebService.callGetWS(
				String.format(App.PublishPostApiUrl, postId,
						f.format(new Date()), App.User.id),
				new ServiceCallback() {
					@Override
					public void finishCalling(int _statusCode, String _data) {
						this.statusCode = _statusCode;
						this.response = _data;
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						App.Log(response);
						// Status 0 shows the post_delete_fail string; statuses other than 0 and
						// 200 are read as an ErrorResponse and its message shown.
						if (statusCode == 0) {
							App.MessageBox(context,
									getString(R.string.post_delete_fail));
						} else if (statusCode == 200) {
							curentPost.statusId = 3;
						} else {
							try {
								Gson gson = new Gson();
								ErrorResponse error = gson.fromJson(response,
										ErrorResponse.class);
								App.MessageBox(context, error.message);
							} catch (Exception e) {
								App.MessageBox(context,
										getString(R.string.message_parse_error));

							}
						}
					}
				});
	}

	/**
	 * Same handling as publishPost(int), but with the time string built by the calendar save
	 * handler, passed on without time-zone conversion.
	 */
	public void publishPost(int postId, String day) {
		progressDialog.show();
		WebService.callGetWS(
				String.format(App.PublishPostApiUrl, postId, day, App.User.id),
				new ServiceCallback() {
					@Override
					public void finishCalling(int _statusCode, String _data) {
						this.statusCode = _statusCode;
						this.response = _data;
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						App.Log(response);
						if (statusCode == 0) {
							App.MessageBox(context,
									getString(R.string.post_delete_fail));
						} else if (statusCode == 200) {
							curentPost.statusId = 3;
						} else {
							try {
								Gson gson = new Gson();
								ErrorResponse error = gson.fromJson(response,
										ErrorResponse.class);
								App.MessageBox(context, error.message);
							} catch (Exception e) {
								App.MessageBox(context,
										getString(R.string.message_parse_error));

							}
						}
					}
				});
	}

	/**
	 * Resets the dialog to the current time and month each time it opens; the selected day is
	 * carried over from the previous adapter, not reset.
	 */
	public void calenderButtonOnClick(View v) {
		App.Log("Calendar click:" + isCreate + " curentPost.statusId: "
				+ curentPost.statusId);
		Calendar cal = Calendar.getInstance();
		setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR);
		setGridCellAdapterToDate(month, year);
		if (isCreate) {
			dialog.show();
		} else {
			if (curentPost.statusId == 3) {
				App.MessageBox(context,
						getString(R.string.already_publish));
			} else
				dialog.show();
		}
	}

	/**
	 * Saves without publishing: create for a new post, update for an existing one; neither closes
	 * the screen.
	 */
	public void newPostSaveButtonOnClick(View v) {
		if (isCreate) {
			App.Log("Create");
			createPost(false);
		} else {
			App.Log("Update");
			updatePost(false, "", false);
		}
	}

	/**
	 * After confirmation sends a DELETE for the post id. On 200 the activity finishes with
	 * RESULT_OK and the action extra "DELETED", so the caller can react.
	 */
	public void newPostDeleteButtonOnClick(View v) {
		App.ConfirmBox(context, getString(R.string.confirm_delete_post),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						progressDialog.show();
						WebService.callDeleteWS(
								String.format(App.DeletePostApiUrl,
										curentPost.id), new ServiceCallback() {
									@Override
									public void finishCalling(int _statusCode,
											String _data) {
										this.statusCode = _statusCode;
										this.response = _data;
										handler.post(this);
									}

									@Override
									public void run() {
										progressDialog.dismiss();
										App.Log(response);
										if (statusCode == 0) {
											App.MessageBox(
													context,
													getString(R.string.post_delete_fail));
										} else if (statusCode == 200) {
											App.Log("Completed");
											Intent returnIntent = new Intent();
											returnIntent.putExtra("action",
													"DELETED");
											setResult(RESULT_OK, returnIntent);

											finish();
										} else {
											try {
												Gson gson = new Gson();
												ErrorResponse error = gson
														.fromJson(
																response,
																ErrorResponse.class);
												App.MessageBox(context,
														error.message);
											} catch (Exception e) {
												App.MessageBox(
														context,
														getString(R.string.message_parse_error));

											}
										}
									}
								});
					}
				});
	}

	/**
	 * The post as it is sent: the promo image is taken out of a copy of postImages, and promoCmsId
	 * is kept only if that image was found. The post keeps all its images for the next save.
	 */
	PostSend postToSend() {
		// Example: images 11, 12 and 13 with promoCmsId 12 send images 11 and 13 with promo 12;
		// with promoCmsId 20 all three are sent and the sent promo becomes 0.
		ArrayList<PostImage> postImages = curentPost.postImages;
		// When promoCmsId is 0, the post's own promoCmsId is sent as it already is.
		if (promoCmsId != 0) {
			curentPost.promoCmsId = promoCmsId;
			if (curentPost.postImages == null)
				curentPost.postImages = new ArrayList<PostImage>();
			// Works on a copy, so removing the promo image leaves the list held in the local
			// postImages unchanged.
			curentPost.postImages = new ArrayList<PostImage>(curentPost.postImages);
			int i = 0;
			for (i = 0; i < curentPost.postImages.size(); i++) {
				if (curentPost.postImages.get(i).id == promoCmsId) {
					curentPost.postImages.remove(i);
					// Finding the image sets i to -1, which can never equal the size; a full loop
					// leaves i at the size and clears the promo.
					i = -1;
					break;
				}
			}
			if (i == curentPost.postImages.size()) {
				curentPost.promoCmsId = 0;
			}

		}
		PostSend postSend = new PostSend(curentPost);
		// The original list, which may be null, is put back after PostSend is built.
		curentPost.postImages = postImages;
		return postSend;
	}

	/**
	 * Creates the post from the current fields; isFinish closes the screen after a plain save. The
	 * category box must match a site category, otherwise nothing is sent and the category error is
	 * shown. On 200 isCreate becomes false and, if isPublish is set, the reply's postId is
	 * published now.
	 */
	public void createPost(boolean isFinish) {
		App.Log("Create post");
		SiteCategory selectCategory = selectSiteCategory();
		// Reads the on-screen text into curentPost before it is serialized.
		GetTextValue();
		App.Log("Create post select category");
		if (selectCategory != null) {
			curentPost.categoryId = selectCategory.id;

			App.Log("Create post send");
			PostSend postSend = postToSend();
			App.Log("Create post gson");
			Gson gson = new GsonBuilder().serializeNulls().create();
			String json = gson.toJson(postSend);
			App.Log(json);
			progressDialog.show();
			WebService.callPostWS(App.CreatePostApiUrl, json,
					new ServiceCallback() {

						@Override
						public void finishCalling(int _statusCode, String _data) {
							statusCode = _statusCode;
							response = _data;
							handler.post(this);
						}

						@Override
						public void run() {
							progressDialog.dismiss();
							if (statusCode == -1) {
								App.MessageBox(context, response);
							} else if (statusCode == 200) {
								isCreate = false;
								deleteButton
										.setVisibility(View.VISIBLE);
								// isPublish here is the field set by the publish button before it
								// calls createPost(false), not a parameter.
								if (isPublish) {
									Gson gson = new Gson();
									PostResponse postResponse = gson.fromJson(
											response, PostResponse.class);
									publishPost(postResponse.postId);
								} else {
									if (isFinish)
										finish();
									else
										App.MessageBox(context, "Completed");
								}

							} else {
								try {
									Gson gson = new Gson();
									ErrorResponse error = gson.fromJson(
											response, ErrorResponse.class);
									App.MessageBox(context, error.message);
								} catch (Exception e) {
									App.MessageBox(context,
											getString(R.string.message_parse_error));

								}
							}
						}
					});
		} else {
			App.MessageBox(context,
					getString(R.string.new_post_category_error));
		}
	}

	/**
	 * Copies the field texts into curentPost; each send calls this first, so the request carries
	 * what is on screen.
	 */
	public void GetTextValue() {
		curentPost.title = title.getTextValue();
		curentPost.targetkeyPhrase = targetKeyPhrase.getTextValue();
		curentPost.subtitle = subtitle.getTextValue();
		
		// Only the text after the "Body: " label is turned into HTML, so none of the label's markup
		// is left in the body.
		curentPost.body = Html.toHtml(new SpannableString(body.getText()
				.subSequence(bodyLength + 1, body.length())));
	}

	/**
	 * Scheduled variant of createPost used by the calendar save: the same checks and request, but
	 * a published post gets the chosen time and the screen never closes.
	 */
	public void createPost(String day) {

		SiteCategory selectCategory = selectSiteCategory();
		GetTextValue();
		if (selectCategory != null) {
			curentPost.categoryId = selectCategory.id;
			PostSend postSend = postToSend();
			Gson gson = new GsonBuilder().serializeNulls().create();
			String json = gson.toJson(postSend);
			App.Log(json);
			progressDialog.show();
			WebService.callPostWS(App.CreatePostApiUrl, json,
					new ServiceCallback() {

						@Override
						public void finishCalling(int _statusCode, String _data) {
							statusCode = _statusCode;
							response = _data;
							handler.post(this);
						}

						@Override
						public void run() {
							progressDialog.dismiss();
							if (statusCode == -1) {
								App.MessageBox(context, response);
							} else if (statusCode == 200) {
								isCreate = false;
								deleteButton
										.setVisibility(View.VISIBLE);
								if (isPublish) {
									Gson gson = new Gson();
									PostResponse postResponse = gson.fromJson(
											response, PostResponse.class);
									// day is the publish time handed to this overload, captured by
									// the callback.
									publishPost(postResponse.postId, day);
								} else {
									App.MessageBox(context, "Completed");
								}

							} else {
								try {
									Gson gson = new Gson();
									ErrorResponse error = gson.fromJson(
											response, ErrorResponse.class);
									App.MessageBox(context, error.message);
								} catch (Exception e) {
									App.MessageBox(context,
											getString(R.string.message_parse_error));

								}
							}
						}
					});
		} else {
			App.MessageBox(context,
					getString(R.string.new_post_category_error));
		}
	}

	/**
	 * Sends the edited post with PUT. The isPublish parameter shadows the field, so only the
	 * caller's value decides here: publish at the given day when it is not empty, otherwise
	 * publish now; without publishing, isFinish closes the screen, or else a Completed message is
	 * shown.
	 */
	public void updatePost(boolean isPublish, String day, boolean isFinish) {
		SiteCategory selectCategory = selectSiteCategory();
		GetTextValue();
		if (selectCategory != null) {
			curentPost.categoryId = selectCategory.id;
			PostSend postSend = postToSend();
			Gson gson = new GsonBuilder().serializeNulls().create();
			String json = gson.toJson(postSend);
			App.Log(json);
			progressDialog.show();
			WebService.callPutWS(App.UpdatePostApiUrl, json,
					new ServiceCallback() {

						@Override
						public void finishCalling(int _statusCode, String _data) {
							statusCode = _statusCode;
							response = _data;
							handler.post(this);
						}

						@Override
						public void run() {
							progressDialog.dismiss();
							if (statusCode == -1) {
								App.MessageBox(context, response);
							} else if (statusCode == 200) {
								if (isPublish) {
									if (day.length() > 0) {
										publishPost(curentPost.id, day);
									} else
										publishPost(curentPost.id);
								} else {
									if (isFinish) {
										finish();
									} else
										App.MessageBox(context, "Completed");
								}
							} else {
								try {
									Gson gson = new Gson();
									ErrorResponse error = gson.fromJson(
											response, ErrorResponse.class);
									App.MessageBox(context, error.message);
								} catch (Exception e) {
									App.MessageBox(context,
											getString(R.string.message_parse_error));
								}
							}
						}
					});
		} else {
			App.MessageBox(context,
					getString(R.string.new_post_category_error));
		}
	}

	/**
	 * Leaves at once when nothing changed; otherwise asks whether to save, where yes creates or
	 * updates and then closes, and no closes without saving.
	 */
	@Override
	public void onBackPressed() {
		SiteCategory selectCategory = selectSiteCategory();
		GetTextValue();

		// A category that differs from the stored id counts as a change; a stored id of -1 or no
		// matching category skips this check.
		if (selectCategory != null && curentPost.categoryId != -1)
			if (curentPost.categoryId != selectCategory.id) {
				isChangeImages = true;
			}
		// compare checks curentPost against the snapshot taken in onCreate, and isChangeImages
		// adds the image and category changes on top.
		if (curentPost.compare(lastPost) && !isChangeImages) {
			finish();
		} else {
			App.ConfirmBox(NewPostActivity.this,
					getString(R.string.confirm_save),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							if (isCreate) {
								App.Log("Create");
								createPost(true);
							} else {
								App.Log("Update");
								updatePost(false, "", true);
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							finish();
						}
					});

		}
	}

	public void getArticlePostAppterCreate() {
		progressDialog.show();
		WebService.callGetWS(
				String.format(App.ArticlePostApiUrl, curentPost.id),
				new ServiceCallback() {

					@Override
					public void finishCalling(int _statusCode, String _data) {
						this.statusCode = _statusCode;
						this.response = _data;
						handler.post(this);
					}

					@Override
					public void run() {
						progressDialog.dismiss();
						if (statusCode == -1) {
							App.MessageBox(context, response);
						} else if (statusCode == 200) {
							try {
								Gson gson = new Gson();
								App.Log("Post Detail: " + response);
								curentPost = gson.fromJson(response, Post.class);
								App.MessageBox(context, "completed");
							} catch (Exception e) {
								App.MessageBox(context,
										getString(R.string.new_post_category_error));

							}
						}
					}
				});
	}
}
