/*
 * Covers adding, editing, deleting and promoting a post's pictures in NewPostActivity. A picture
 * enters either from a gallery result, resolved through the Gallery provider registered here, or
 * from a camera result whose output file the test writes itself. Both open the editor's image
 * detail popup, where name and meta are set through EditTextAcitivity before Save uploads the
 * picture. Assertions check the uploaded bytes and size, the server's image records, the thumbnail
 * strip, and the images and promoCmsId sent when the post is saved. Post 25 is seeded with images
 * 1 and 2, so new images start at 3.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calmeren.models.Post;
import com.calmeren.models.PostImage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

public class PicturesTest extends AppTest {

    /** The host's gallery: answers a picked picture's URI with its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query. pickFromGallery sets it before delivering a result, and null
         * makes the lookup fail.
         */
        static String path;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null cursor leaves the picked URI unusable, which the editor reports as "Can not
            // use this image.".
            if (path == null) {
                return null;
            }
            // One row whose DATA column holds the file path, which the editor reads to find the
            // picked file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture of this size, written where the host keeps it. */
    static File picture(File file, int width, int height) throws Exception {
        // Writes a blank PNG of the given size, creating its folders first; only the dimensions
        // matter to the editor's scaling.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    static Dialog popup(NewPostActivity editor) {
        // The popup is read from the editor's field, so it is the same dialog for every picture
        // until the editor replaces it.
        return editor.imageDetailDialog;
    }

    static ViewGroup strip(NewPostActivity editor) {
        // Thumbnails live in the first child of the listview.
        return (ViewGroup) ((ViewGroup) editor.findViewById(R.id.listview)).getChildAt(0);
    }

    /** Edits the popup's name or meta through its edit button and EditTextAcitivity. */
    static void editDetail(NewPostActivity editor, int button, String text) throws Exception {
        // The popup's name and meta buttons open EditTextAcitivity just as the post fields do, so
        // the same helper saves the text and hands it back.
        NewPostTest.editWith(editor, popup(editor).findViewById(button), text);
    }

    /** Names and describes a freshly picked or taken picture in the popup, then saves it. */
    static void describeAndSave(NewPostActivity editor, String name, String meta) throws Exception {
        editDetail(editor, R.id.image_detail_name_button, name);
        editDetail(editor, R.id.image_detail_meta_button, meta);
        popup(editor).findViewById(R.id.image_detail_save_button).performClick();
    }

    /** Picks a picture in the gallery for the editor. */
    static void pickFromGallery(NewPostActivity editor, File file) {
        click(editor, "Media");
        click(editor, "Gallery");
        // Gallery opens a chooser, and its intent is the request the result must answer.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The path has to be set before the result arrives, because the editor queries the
        // provider while handling it. Registering the provider under the authority used in the URI
        // below lets that URI resolve to this class.
        Gallery.path = file == null ? null : file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
    }

    /** Takes a photo of this size with the camera for the editor. */
    static void takePhoto(NewPostActivity editor, int width, int height) throws Exception {
        click(editor, "Media");
        click(editor, "Camera");
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The editor names where the camera should write. The test writes the picture there itself
        // and returns no data intent, so the editor reads the file from that location.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), width, height);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void addAPictureFromTheGallery() throws Exception {
        NewPostActivity editor = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        pickFromGallery(editor, null);
        // A failed pick shows an error and leaves the editor without a popup or a new image.
        assertEquals("Can not use this image.", dialogText());
        answer(true);
        click(editor, "Media");
        File file = picture(new File(editor.getCacheDir(), "gallery/wide.png"), 2000, 1000);
        pickFromGallery(editor, file);
        assertTrue(popup(editor).isShowing());
        describeAndSave(editor, "quay", "quay at dawn");
        // With two images seeded, the upload becomes the third image on the server and the first
        // in this editor.
        waitFor(() -> server.data.images.size() == 3 && editor.images.size() == 1);

        byte[] uploaded = server.files.get(2);
        // The upload is re-encoded as JPEG, whose data begins with the bytes FF D8.
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(uploaded));
        // Scaling keeps the ratio and brings the long side to 960, so 2000 by 1000 becomes 960 by
        // 480.
        assertEquals(960, scaled.getWidth());
        assertEquals(480, scaled.getHeight());
        PostImage image = server.image(3);
        // The new record carries the popup's name and meta and points at the uploaded file, 2.
        assertEquals("quay", image.title);
        assertEquals("quay at dawn", image.metaTags);
        assertEquals("5|1", image.category);
        assertEquals(2, image.fileMasterId);
        assertEquals(1, strip(editor).getChildCount());

        click(editor, "Save");
        assertEquals("Completed", dialogText());
        Post created = server.data.posts.get(server.data.posts.size() - 1);
        // Saving the post lists the uploaded picture, 3, among its images.
        assertEquals(3, created.postImages.get(0).id);
    }

    @Test
    public void anEmptyNameOrMetaUploadsNothing() throws Exception {
        NewPostActivity editor = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        pickFromGallery(editor, picture(new File(editor.getCacheDir(), "gallery/small.png"), 40, 30));
        // Only the name is set, so Save stops with an error before any upload.
        editDetail(editor, R.id.image_detail_name_button, "stall");
        popup(editor).findViewById(R.id.image_detail_save_button).performClick();
        assertEquals("Image name or meta is empty", dialogText());
        answer(true);
        // With the server's key changed, the upload is refused and reported. The sleep and the
        // empty wait let background work settle before the test checks that the file count stays
        // at one and that no image joined the editor.
        server.secretKey = "another key";
        click(editor, "Media");
        pickFromGallery(editor, picture(new File(editor.getCacheDir(), "gallery/refused.png"), 40, 30));
        describeAndSave(editor, "stall", "stall at noon");
        assertEquals(editor.getString(R.string.upload_image_error), dialogText());
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(1, server.files.size());
        assertEquals(0, editor.images.size());
    }

    @Test
    public void takeAPhotoWithTheCamera() throws Exception {
        NewPostActivity editor = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        // A tall 600 by 1200 photo scales the same way as a wide picture: the long side becomes
        // 960, giving 480 by 960.
        takePhoto(editor, 600, 1200);
        assertTrue(popup(editor).isShowing());
        describeAndSave(editor, "tower", "clock tower");
        waitFor(() -> editor.images.size() == 1);
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(server.files.get(2)));
        assertEquals(480, scaled.getWidth());
        assertEquals(960, scaled.getHeight());
        assertEquals("tower", server.image(3).title);
        // The uploaded photo also adds one thumbnail to the strip.
        assertEquals(1, strip(editor).getChildCount());
    }

    /** Opens post 25, whose two pictures are seeded, from its row in the post list. */
    NewPostActivity post25() throws Exception {
        BlogActivity blog = openBlog();
        // Post 25 is the first row of the list. The editor counts as ready once both seeded images
        // and both thumbnails are present.
        BlogTest.posts(blog).getChildAt(0).performClick();
        NewPostActivity editor = next(blog, NewPostActivity.class);
        waitFor(() -> editor.images.size() == 2 && strip(editor).getChildCount() == 2);
        click(editor, "Media");
        return editor;
    }

    static String text(Dialog popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void editAPictureFromItsThumbnail() throws Exception {
        NewPostActivity editor = post25();
        strip(editor).getChildAt(0).performClick();
        Dialog popup = popup(editor);
        assertTrue(popup.isShowing());
        assertEquals("Name: harbour", text(popup, R.id.image_detail_name));
        assertEquals("Meta: harbour boats", text(popup, R.id.image_detail_meta));
        // The category is shown padded with a space on each side.
        assertEquals(" Photos ", text(popup, R.id.image_detail_category));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.image_detail_delete_button).getVisibility());
        editDetail(editor, R.id.image_detail_name_button, "old harbour");
        ((TextView) popup.findViewById(R.id.image_detail_category)).setText("Drawings");
        popup.findViewById(R.id.image_detail_save_button).performClick();
        waitFor(() -> "old harbour".equals(editor.images.get(0).name));
        assertEquals("old harbour", server.image(1).title);
        assertEquals("harbour boats", server.image(1).metaTags);
        assertEquals("6|1", server.image(1).category);

        strip(editor).getChildAt(1).performClick();
        assertEquals(" Drawings ", text(popup, R.id.image_detail_category));
        // The second seeded picture shows " Drawings " and is not the promo; Cancel closes the
        // popup without saving.
        assertTrue(!((CheckBox) popup.findViewById(R.id.image_detail_promo_checkbox)).isChecked());
        popup.findViewById(R.id.image_detail_cancel_button).performClick();

        // A picture added in this editor is renamed and made the promo from its thumbnail, then
        // re-filed once the post is saved.
        click(editor, "Media");
        pickFromGallery(editor, picture(new File(editor.getCacheDir(), "gallery/quay.png"), 40, 30));
        describeAndSave(editor, "quay", "quay at dawn");
        waitFor(() -> strip(editor).getChildCount() == 3);
        // The third thumbnail is the picture just added. Renaming it from its thumbnail updates
        // record 3 rather than uploading a new one.
        strip(editor).getChildAt(2).performClick();
        editDetail(editor, R.id.image_detail_name_button, "north quay");
        ((CheckBox) popup.findViewById(R.id.image_detail_promo_checkbox)).setChecked(true);
        popup.findViewById(R.id.image_detail_save_button).performClick();
        waitFor(() -> "north quay".equals(editor.images.get(2).name));
        // After an edit from a thumbnail, a picked picture and a taken photo upload as new ones.
        click(editor, "Media");
        pickFromGallery(editor, picture(new File(editor.getCacheDir(), "gallery/ferry.png"), 40, 30));
        // A freshly picked picture opens the popup with Delete hidden. It uploads as a new record,
        // 4, and record 3 keeps its edited name.
        assertEquals(View.GONE, popup.findViewById(R.id.image_detail_delete_button).getVisibility());
        describeAndSave(editor, "ferry", "ferry leaving");
        waitFor(() -> strip(editor).getChildCount() == 4);
        assertEquals("ferry", server.image(4).title);
        assertEquals("north quay", server.image(3).title);
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        // Of the four pictures, the promo one, 3, is sent as promoCmsId and left out of the three
        // listed images.
        assertEquals(3, server.post(25).promoCmsId);
        assertEquals(3, server.post(25).postImages.size());
        strip(editor).getChildAt(2).performClick();
        ((TextView) popup.findViewById(R.id.image_detail_category)).setText("Drawings");
        popup.findViewById(R.id.image_detail_save_button).performClick();
        // A picture that is already saved can still be re-filed from its thumbnail.
        waitFor(() -> "6|1".equals(editor.images.get(2).category));
        assertEquals("6|1", server.image(3).category);
        click(editor, "Media");
        takePhoto(editor, 30, 40);
        // A taken photo starts with the promo box unticked and uploads as record 5 without
        // touching record 3.
        assertTrue(!((CheckBox) popup.findViewById(R.id.image_detail_promo_checkbox)).isChecked());
        describeAndSave(editor, "pier", "pier at noon");
        waitFor(() -> strip(editor).getChildCount() == 5);
        assertEquals("pier", server.image(5).title);
        assertEquals("north quay", server.image(3).title);
    }

    @Test
    public void removeAPictureFromThePost() throws Exception {
        // Clearing image 1's category checks that a picture without a category can still be
        // deleted.
        server.image(1).category = null;
        NewPostActivity editor = post25();
        strip(editor).getChildAt(0).performClick();
        popup(editor).findViewById(R.id.image_detail_delete_button).performClick();
        // Deleting from the popup removes the thumbnail at once. Saving then leaves image 2 as the
        // post's only picture.
        assertEquals(1, strip(editor).getChildCount());
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        assertEquals(1, server.post(25).postImages.size());
        assertEquals(2, server.post(25).postImages.get(0).id);
    }

    @Test
    public void thePromoPictureIsSentAsPromoCmsId() throws Exception {
        NewPostActivity editor = post25();
        strip(editor).getChildAt(1).performClick();
        ((CheckBox) popup(editor).findViewById(R.id.image_detail_promo_checkbox)).setChecked(true);
        popup(editor).findViewById(R.id.image_detail_save_button).performClick();
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        // The promo picture, 2, goes out as promoCmsId and not in postImages, yet its record stays
        // on the server. Saving a second time keeps both.
        assertEquals(2, server.post(25).promoCmsId);
        assertEquals(1, server.post(25).postImages.size());
        assertEquals(1, server.post(25).postImages.get(0).id);
        assertTrue(server.image(2) != null);
        answer(true);
        click(editor, "Save");
        assertEquals("Completed", dialogText());
        assertEquals(2, server.post(25).promoCmsId);
        assertEquals(1, server.post(25).postImages.size());
        answer(true);

        NewPostActivity again = openSite("blog.calmeren.test", "New post", NewPostActivity.class);
        pickFromGallery(again, picture(new File(again.getCacheDir(), "gallery/promo.png"), 300, 200));
        editDetail(again, R.id.image_detail_name_button, "cover");
        editDetail(again, R.id.image_detail_meta_button, "cover picture");
        ((CheckBox) popup(again).findViewById(R.id.image_detail_promo_checkbox)).setChecked(true);
        popup(again).findViewById(R.id.image_detail_save_button).performClick();
        waitFor(() -> again.images.size() == 1);
        click(again, "Save");
        assertEquals("Completed", dialogText());
        Post created = server.data.posts.get(server.data.posts.size() - 1);
        // For a new post, the promo picture, 3, is sent as promoCmsId alone, leaving postImages
        // empty.
        assertEquals(3, created.promoCmsId);
        assertEquals(0, created.postImages.size());
    }
}
