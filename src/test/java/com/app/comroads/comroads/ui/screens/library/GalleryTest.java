/*
 * Tests the library gallery screen against events stored through EventsHost, movie files on disk,
 * and the backend that EventsHost.start returns. open grants storage permissions, stores the
 * events, builds LibraryActivity, and waits until one row per event is laid out. rows and icon
 * read back each visible row's texts and the resource id of its icons. The tests cover ordering
 * and state icons, multi-select delete, progress that arrives during a list diff, title editing,
 * sharing, playback and download from the cloud. Each test calls EventsHost.start with a user id
 * before the screen opens, and the events it uses carry that same id.
 */
package com.app.comroads.comroads.ui.screens.library;

import static com.app.comroads.comroads.testing.Statics.await;
import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.testing.EventsHost;
import com.app.comroads.comroads.ui.screens.videoPlayer.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Builds an Event with user 95, a fixed source and camera, and the start time given. The
     * address goes into the trim file name field and the file name into the download path; an
     * empty file means nothing is on the phone.
     */
    static Event event(long time, String address, String file, boolean cloud, Event.EventFailureType failure) {
        Event event = new Event();
        event.setStartDate(new Date(time));
        event.setUserId(95);
        event.setSource("BUTTON");
        event.setCameraId("CAM");
        event.setTrimFileName(address);
        event.setDownloadPath(file);
        event.setCloudComplete(cloud);
        event.setFailureType(failure);
        return event;
    }

    /**
     * Joins the date, location and title of each laid-out child with " | ", in screen order. Only
     * attached children are read, not every item in the adapter.
     */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.row_gallery_item_date_timeTV)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_gallery_item_locationTV)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_gallery_item_titleTV)).getText());
        }
        return out;
    }

    private static int icon(View row, int id) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(id)).getDrawable();
        // Returns 0 when the ImageView has no drawable or is not visible; otherwise it returns the
        // resource id the drawable was created from, so assertions compare against R.drawable ids.
        return d == null || row.findViewById(id).getVisibility() != View.VISIBLE ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private LibraryActivity open(Event... events) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity starts, so the gallery can read storage from
        // the start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventsHost.store(events);
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.fragment_gallery_recyclerView);
        // Waits until there is one child per event, so every event passed in must appear as a row
        // or open times out.
        assertTrue(await(() -> list.getChildCount() == events.length));
        return activity;
    }

    private static RecyclerView list(LibraryActivity activity) {
        return activity.findViewById(R.id.fragment_gallery_recyclerView);
    }

    /**
     * The three times are exactly one day (86,400,000 ms) apart, and tests pass them out of order
     * to check sorting.
     */
    private static final long MAY1 = 1556712000000L, MAY2 = 1556798400000L, MAY3 = 1556884800000L;

    @Test
    public void galleryListsTheEventsNewestFirstWithTheirStates() throws Exception {
        EventsHost.start(95);
        // Creates the file that the May 1 event names as its download path, so that event counts
        // as being on the phone.
        EventsHost.movie("COMR_95_20190501_120000.mp4", 1000);
        LibraryActivity activity = open(
                event(MAY1, "Herzl St, Haifa", "COMR_95_20190501_120000.mp4", true, null),
                event(MAY3, "Allenby St, Tel Aviv", "", false, null),
                event(MAY2, "Jaffa Rd, Jerusalem", "", false, Event.EventFailureType.DOWNLOAD_NO_FILE));
        RecyclerView list = list(activity);
        // Rows come newest first whatever the insert order. The location shows "Highway " plus the
        // address up to its comma, so "Allenby St, Tel Aviv" becomes "Highway Allenby St", and the
        // title is empty.
        assertEquals(java.util.Arrays.asList("03-05-2019 12:00:00 | Highway Allenby St | ",
                "02-05-2019 12:00:00 | Highway Jaffa Rd | ", "01-05-2019 12:00:00 | Highway Herzl St | "), rows(list));
        // waiting for its clips; failed to download from the camera; in the cloud and on the phone
        assertEquals(R.drawable.ic_camera_pending, icon(list.getChildAt(0), R.id.row_gallery_item_event_status_iconIV));
        assertEquals(R.drawable.ic_camera_attention_black_24dp, icon(list.getChildAt(1), R.id.row_gallery_item_event_status_iconIV));
        assertEquals(R.drawable.ic_cloud_complete, icon(list.getChildAt(2), R.id.row_gallery_item_cloud_status_iconIV));
        assertEquals(R.drawable.ic_play_circle, icon(list.getChildAt(2), R.id.row_gallery_item_video_actionIV));
        // An event not marked as in the cloud shows no cloud icon.
        assertEquals(0, icon(list.getChildAt(0), R.id.row_gallery_item_cloud_status_iconIV));
    }

    @Test
    public void longPressSelectsSeveralAndDeleteRemovesThemAfterConfirming() throws Exception {
        BackendServer backend = EventsHost.start(96);
        File kept = EventsHost.movie("COMR_96_20190501_120000.mp4", 1000);
        File gone = EventsHost.movie("COMR_96_20190502_120000.mp4", 1000);
        Event[] events = {event(MAY1, "Herzl St, Haifa", kept.getName(), true, null),
                event(MAY2, "Jaffa Rd, Jerusalem", gone.getName(), true, null),
                event(MAY3, "Allenby St, Tel Aviv", "", false, null)};
        // The helper always sets user 95, so each event is moved to this test's user.
        for (Event e : events) e.setUserId(96);
        LibraryActivity activity = open(events);
        // the backend already holds them
        EventsManager.getInstance().fetchFromCloud();
        // Waits until the backend lists all three events for user 96 before anything is deleted.
        assertTrue(await(() -> backend.events(96).size() == 3));
        RecyclerView list = list(activity);
        // A long press starts selection with the newest row, May 3.
        list.getChildAt(0).performLongClick();
        // Runs the work posted to the main looper so the selection mode is in place before the
        // next click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(await(() -> list.getChildAt(0).findViewById(R.id.row_gallery_item_selected).getVisibility() == View.VISIBLE));
        // While selecting, a plain click adds the May 2 row instead of opening it.
        list.getChildAt(1).performClick();
        assertTrue(await(() -> list.getChildAt(1).findViewById(R.id.row_gallery_item_selected).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.menu_item_delete_movie).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the unselected May 1 row is left.
        assertTrue(await(() -> list.getChildCount() == 1));
        // May 2's movie file is deleted from disk, while May 1's file stays.
        assertTrue(await(() -> !gone.exists()));
        assertTrue(kept.exists());
        // On the backend, May 2 (which had a file and was in the cloud) reaches DELETE_COMPLETE,
        // while May 3 (no file, not in the cloud) shows DELETE_EVENT_PENDING.
        assertTrue(await(() -> status(backend, 96, "2019-05-02").equals("DELETE_COMPLETE")
                && status(backend, 96, "2019-05-03").equals("DELETE_EVENT_PENDING")));
        assertEquals("COMPLETE", status(backend, 96, "2019-05-01"));
        // May 2's row is gone from the local event table as well.
        assertTrue(await(() -> offMain(() -> AppDatabase.getInstance().eventDao().getEvent(new Date(MAY2), 96) == null)));
    }

    @Test
    public void progressThatArrivesWhileANewListIsDiffedShowsOnItsOwnRow() throws Exception {
        EventsHost.start(95);
        // May 3 is shown first at position 0 and May 1 is at position 1.
        LibraryActivity activity = open(event(MAY1, "Herzl St, Haifa", "", false, null), event(MAY3, "Allenby St, Tel Aviv", "", false, null));
        RecyclerView list = list(activity);
        com.app.comroads.comroads.ui.screens.library.gallery.GalleryAdapter adapter =
                (com.app.comroads.comroads.ui.screens.library.gallery.GalleryAdapter) list.getAdapter();
        // the May 3 row, shown first, leaves; May 1's upload progress comes before the diff is applied
        List<com.app.comroads.comroads.ui.screens.library.gallery.GalleryViewState.GalleryItem> rows = new ArrayList<>();
        rows.add(com.app.comroads.comroads.ui.screens.library.gallery.GalleryViewState.GalleryItem.fromEvent(event(MAY1, "Herzl St, Haifa", "", false, null)));
        adapter.submitList(rows);
        // Gives the submitted list's diff time to start before the progress update is sent.
        Thread.sleep(300);
        // The progress is keyed by May 1's start date, with an upload at 40.
        adapter.updateEvent(new com.app.comroads.comroads.domain.events.model.EventProgress(
                new Date(MAY1), com.app.comroads.comroads.domain.events.model.EventProgress.ProgressType.CLOUD_UPLOAD, 40));
        assertTrue(await(() -> list.getChildCount() == 1));
        // After the diff May 1 moves from position 1 to 0; the bar showing on child 0 means the
        // update followed the event rather than its old position.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.row_gallery_itemPB).getVisibility());
    }

    private static String status(BackendServer backend, int user, String day) {
        // Returns the status of the first backend event whose date string begins with the given
        // yyyy-MM-dd day. It returns "" when none matches, so callers can use equals on the result
        // without a null check.
        for (com.google.gson.JsonElement e : backend.events(user)) {
            if (e.getAsJsonObject().get("date").getAsString().startsWith(day)) return e.getAsJsonObject().get("status").getAsString();
        }
        return "";
    }

    private static void pickFromOverflow(View row, int itemId) {
        row.findViewById(R.id.row_gallery_item_overflowIV).performClick();
        // Lets the popup be created before ShadowPopupMenu is asked for the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen item instead of clicking a menu
        // view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void editedTitleIsSentToTheBackend() throws Exception {
        BackendServer backend = EventsHost.start(97);
        Event event = event(MAY1, "Herzl St, Haifa", "", false, null);
        event.setUserId(97);
        LibraryActivity activity = open(event);
        // Sends the local event to the backend so that it has a record whose title can be updated.
        EventsManager.getInstance().fetchFromCloud();
        assertTrue(await(() -> backend.events(97).size() == 1));
        pickFromOverflow(list(activity).getChildAt(0), R.id.menu_item_edit_movie_title);
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_edit_event_title_inputET)).setText("Near miss at the roundabout");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend title starts as JSON null and becomes a string once the edit reaches it.
        assertTrue(await(() -> !backend.events(97).get(0).getAsJsonObject().get("title").isJsonNull()));
        assertEquals("Near miss at the roundabout", backend.events(97).get(0).getAsJsonObject().get("title").getAsString());
        // The row's title, the last field in rows, shows the new text too.
        assertTrue(await(() -> rows(list(activity)).get(0).endsWith("Near miss at the roundabout")));
    }

    @Test
    public void shareHandsTheVideoToAnotherAppThroughTheFileProvider() throws Exception {
        EventsHost.start(98);
        File video = EventsHost.movie("COMR_98_20190501_120000.mp4", 1000);
        Event event = event(MAY1, "Herzl St, Haifa", video.getName(), true, null);
        event.setUserId(98);
        LibraryActivity activity = open(event);
        // an app on the phone that takes shared videos
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("video/*");
        android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "com.example.messenger";
        target.activityInfo.name = "com.example.messenger.ShareActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target);
        pickFromOverflow(list(activity).getChildAt(0), R.id.menu_item_share_movie);
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        android.content.Intent shared = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri uri = shared.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The file is shared as a content URI from the app's file provider, under "/movies/" plus
        // the file name, rather than as a file path.
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getString(R.string.file_provider_authority), uri.getAuthority());
        assertEquals("/movies/" + video.getName(), uri.getPath());
        assertEquals("video/*", shared.getType());
    }

    @Test
    public void tappingADownloadedEventPlaysItInTheVideoPlayer() throws Exception {
        EventsHost.start(99);
        File video = EventsHost.movie("COMR_99_20190501_120000.mp4", 1000);
        Event event = event(MAY1, "Herzl St, Haifa", video.getName(), true, null);
        event.setUserId(99);
        LibraryActivity activity = open(event);
        list(activity).getChildAt(0).performClick();
        // The start is awaited because the click can start the player after it returns.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        android.content.Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Starts the player with the exact intent the gallery sent.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video.getPath(), play.getStringExtra("file_name"));
        // The player stays open on the file it was given.
        assertTrue(!player.isFinishing());
    }

    @Test
    public void eventOnlyInTheCloudIsDownloadedWhenTapped() throws Exception {
        BackendServer backend = EventsHost.start(100);
        // A seeded Random makes the 150,000 video bytes the same on every run.
        byte[] video = new byte[150_000];
        new java.util.Random(7).nextBytes(video);
        EventsHost.s3().put("dash-vid.example", "COMR_100_20190502_080000.mp4", video);
        // Registers on the backend an event with status COMPLETE whose video is only in storage;
        // nothing is stored locally for it.
        EventsHost.postEvent("{\"token\":100,\"date\":\"2019-05-02 08:00:00\",\"video_name\":\"COMR_100_20190502_080000.mp4\",\"thumb_name\":\"COMR_100_20190502_080000.jpg\",\"status\":\"COMPLETE\",\"latitude\":\"32.5\",\"longitude\":\"34.9\",\"location\":\"Herzl St, Haifa\",\"index\":0,\"source\":\"BUTTON\",\"ssid\":\"CAM\",\"cloud_status\":\"NO_SHARE\"}");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pulls the event down before the screen opens, so the gallery lists it.
        EventsManager.getInstance().fetchFromCloud();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertTrue(await(() -> list(activity).getChildCount() == 1));
        View row = list(activity).getChildAt(0);
        // An event with no local file shows the cloud download action instead of play.
        assertEquals(R.drawable.ic_cloud_download_circle_white, icon(row, R.id.row_gallery_item_video_actionIV));
        row.performClick();
        File file = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "COMR_100_20190502_080000.mp4");
        // Waits for the full length before comparing bytes, so a partly written file does not fail
        // the comparison.
        assertTrue(await(() -> file.length() == video.length));
        assertTrue(java.util.Arrays.equals(video, java.nio.file.Files.readAllBytes(file.toPath())));
        // Once the file is on the phone, the row's action switches to play.
        assertTrue(await(() -> icon(list(activity).getChildAt(0), R.id.row_gallery_item_video_actionIV) == R.drawable.ic_play_circle));
    }
}
