/*
 * Robolectric tests that drive MainActivity through its list rows, row popup menus, storage
 * permission flow, rate button and ad container, then check players, started intents, copied files
 * and media rows. start builds the activity, row lays out the list so a position's view can be
 * found, and menu clicks a row's menu button and fires one item. Tests that need the permission
 * call grant before start. Tests that check media rows register FakeMediaStore before start.
 */
package com.solvano.ricksanchezsoundboard.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.common.io.ByteStreams;
import com.solvano.ricksanchezsoundboard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one permission these tests request, grant and deny.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Used to build the expected market, web and settings URIs.
     */
    private static final String PACKAGE = "com.solvano.ricksanchezsoundboard";

    private MainActivity activity;

    @Before
    public void setUp() {
        // Gives every data source a 500 ms duration and no preparation delay, so a player for any
        // raw sound has media info and can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // FileProvider caches its roots per authority, but each test has its own external storage.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so a later onPause call in
        // a test is valid.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Robolectric does no layout on its own. Measuring the list this tall lets rows far down,
        // such as position 27, be bound, so findViewHolderForAdapterPosition finds them instead of
        // returning null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // Layout after measure is what creates and binds the view holders.
        list.layout(0, 0, 320, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int position, int itemId) {
        row(position).findViewById(R.id.menuBtn).performClick();
        // The popup shown by the button click is read back through Robolectric's record of the
        // latest popup.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item listener directly with the real menu item, as a user tap on that entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Runs work posted to the main looper, so what the menu action queued has finished before
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String font(View view) {
        // Reads the family name the shadow typeface recorded, which for these fonts is their asset
        // path.
        return ((ShadowTypeface) Shadow.extract(((TextView) view).getTypeface())).getFontDescription().getFamilyName();
    }

    private File copy(String name) {
        // Expected copy location. The name is the title with non-alphanumerics turned to '_', e.g.
        // "Are you really that stupid?" gives "Are_you_really_that_stupid_".
        return new File(Environment.getExternalStorageDirectory(), "ricksanchezsoundboard/" + name + ".mp3");
    }

    private void grant() {
        // Grants at application level, so permission checks made after this call pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private ShadowActivity.PermissionsRequest takePermissionRequest() {
        // Robolectric records a permission request as a started REQUEST_PERMISSIONS activity;
        // taking it here keeps the next getNextStartedActivity for later starts.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, last.requestedPermissions);
        // Returns the request so the test can answer it through onRequestPermissionsResult with
        // the same request code.
        return last;
    }

    private void assertShareChooser(File file) throws IOException {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.pleasechoosesharingenvironment), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading the shared content uri through the resolver and matching its bytes with the file
        // proves that the uri points at that copy.
        try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), ByteStreams.toByteArray(shared));
        }
    }

    @Test
    public void startShowsHeaderThenSoundsInOrder() {
        start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // 28 items: the header at position 0 plus 27 sounds.
        assertEquals(28, list.getAdapter().getItemCount());
        View header = row(0).findViewById(R.id.headerView);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(235, header.getLayoutParams().height);
        assertEquals("fonts/AmaticSC-Bold.ttf", font(((ViewGroup) header).getChildAt(0)));

        TextView first = row(1).findViewById(R.id.title);
        assertEquals("Wubba lubba dub dub", first.getText().toString());
        assertEquals("fonts/AmaticSC-Regular.ttf", font(first));
        assertEquals("Peace out", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals("Are you really that stupid?", ((TextView) row(15).findViewById(R.id.title)).getText().toString());
        assertEquals("You gotta get schwifty", ((TextView) row(27).findViewById(R.id.title)).getText().toString());

        // Position 1 gets light gray and position 2 dark gray.
        assertEquals(activity.getResources().getColor(R.color.light_gray), ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.dark_gray), ((ColorDrawable) row(2).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeHidesHeaderButKeepsItsPosition() {
        start();
        // The header stays at position 0 but is GONE, so the first sound is still at position 1.
        assertEquals(View.GONE, row(0).findViewById(R.id.headerView).getVisibility());
        assertEquals("Wubba lubba dub dub", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingRowsPlaysOneSoundAtATimeAndPauseStops() {
        start();
        row(1).performClick();
        // Reads the activity's player field directly to check its shadow state.
        MediaPlayer first = activity.mp;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals(R.raw.wubba_lubba_dub_dub, shadowOf(first).getSourceResId());

        row(2).performClick();
        MediaPlayer second = activity.mp;
        assertNotSame(first, second);
        // Tapping another row must end the previous player before the new one starts.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.peace_out, shadowOf(second).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());

        activity.onPause();
        // onPause ends the playing player and clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(activity.mp);
    }

    @Test
    public void shareCopiesTheRawSoundAndOpensAChooser() throws Exception {
        grant();
        start();
        menu(15, R.id.action_share);
        File file = copy("Are_you_really_that_stupid_");
        // Compares with the raw resource in the source tree. The relative path needs the module
        // directory as working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/are_you_really_that_stupid.mp3")),
                Files.readAllBytes(file.toPath()));
        assertShareChooser(file);
    }

    @Test
    public void ringtoneMakesTheCopyTheDefaultRingtone() {
        // Registered before start so the media store uris the activity uses reach these in-memory
        // rows.
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        grant();
        start();
        menu(1, R.id.action_ringtone);
        File file = copy("Wubba_lubba_dub_dub");
        assertTrue(file.exists());
        assertEquals(1, media.rows.size());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The ringtone uri ends with the id the store assigned, so parseId leads back to the
        // inserted row.
        ContentValues row = media.rows.get(ContentUris.parseId(ringtone));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Wubba lubba dub dub", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(activity.getString(R.string.app_name), row.getAsString(MediaStore.Audio.Media.ARTIST));
    }

    @Test
    public void failedCopyNeitherSetsARingtoneNorShares() {
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        grant();
        start();
        // A directory at the copy's path makes writing the copy fail, so neither action may insert
        // a row or start an activity.
        assertTrue(copy("Wubba_lubba_dub_dub").mkdirs());
        menu(1, R.id.action_ringtone);
        assertTrue(media.rows.isEmpty());
        menu(1, R.id.action_share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationSetTwiceKeepsOneRowAndLeavesTheRingtone() {
        FakeMediaStore media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        grant();
        start();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        menu(2, R.id.action_notification);
        menu(2, R.id.action_notification);
        // Setting the same sound twice must still leave one row for its path.
        assertEquals(1, media.rows.size());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(copy("Peace_out").getAbsolutePath(),
                media.rows.get(ContentUris.parseId(notification)).getAsString(MediaStore.MediaColumns.DATA));
        // Setting a notification sound must leave the default ringtone unchanged.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareWithoutPermissionAsksAndRunsOnGrant() throws IOException {
        start();
        menu(15, R.id.action_share);
        ShadowActivity.PermissionsRequest request = takePermissionRequest();
        // Nothing is shared while the permission is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        grant();
        // Robolectric does not deliver permission results, so the grant is passed to the activity
        // by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertShareChooser(copy("Are_you_really_that_stupid_"));
    }

    @Test
    public void finalDenialOffersTheSettingsPage() {
        start();
        menu(1, R.id.action_ringtone);
        ShadowActivity.PermissionsRequest request = takePermissionRequest();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets the snackbar shown for the denial appear before its action is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The snackbar action opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", PACKAGE, null), settings.getData());
    }

    @Test
    public void earlierRefusalShowsRationaleFirst() {
        // With the rationale flag set, a rationale dialog must come before any permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(STORAGE, true);
        start();
        menu(1, R.id.action_share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The negative button closes the dialog without requesting the permission.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        menu(1, R.id.action_share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button leads to the permission request.
        ShadowActivity.PermissionsRequest request = takePermissionRequest();

        // A denial the user may still be asked about again shows no snackbar.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // The rationale flag is still set, so this denial is not final and no snackbar action
        // exists.
        assertNull(activity.findViewById(android.support.design.R.id.snackbar_action));
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPage() {
        start();
        row(0).findViewById(R.id.rateMeBtn).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The first click starts the market intent, since nothing is checked for a resolving
        // activity yet.
        assertEquals("market://details?id=" + PACKAGE, market.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that nothing resolves throws. The market
        // intent now fails, and the web intent, resolved by the browser entry added above, is
        // started instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(0).findViewById(R.id.rateMeBtn).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerShowsOnceAnAdHasLoaded() {
        start();
        // Runs the posted onAdLoaded, after which the container must be visible and hold the
        // AdView.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup ads = activity.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
