/*
 * Hosts the soundboard screen: it builds a fixed sound list, hands it to SoundAdapter, and
 * implements the adapter's callbacks for playing, sharing, setting a ringtone and opening the
 * app's store page. Playback keeps one MediaPlayer in mp, released before each new clip and on
 * pause. Share and ringtone requests store the chosen sound and type in fields and then pass a
 * write-storage permission check. The no-argument shareMedia or setAsRingtone later reads those
 * fields, either at once if permission is held or from onRequestPermissionsResult. Both copy the
 * raw resource to a file through getFile first, and a banner ad is built in code and revealed once
 * it loads.
 */
package com.solvano.ricksanchezsoundboard.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvano.ricksanchezsoundboard.R;
import com.solvano.ricksanchezsoundboard.adapter.SoundAdapter;
import com.solvano.ricksanchezsoundboard.model.Sound;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SoundAdapter.ItemClickListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes let onRequestPermissionsResult tell which pending action to resume after the
     * permission prompt.
     */
    private static final int SHARE_REQUEST_CODE = 1;
    private static final int SET_REQUEST_CODE = 2;

    RecyclerView recyclerView;
    SoundAdapter adapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * The single active player; null before the first tap and after onPause.
     */
    MediaPlayer mp;
    ArrayList<Sound> items;
    AdView adView;
    LinearLayout container;
    LinearLayout adContainer;
    /**
     * Folder under the external storage root where getFile writes copies, which is why the write
     * permission is checked before any copy.
     */
    String path = Environment.getExternalStorageDirectory()
            + "/ricksanchezsoundboard";
    /**
     * Pending request state: set by the callback overloads and read after the permission step by
     * getFile, setAsRingtone() and shareMedia(); a newer tap overwrites it.
     */
    Sound sound;
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recyclerView);
        container = findViewById(R.id.container);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        items = new ArrayList<>();

        // Display order follows insertion order; the sound at list index i appears at adapter
        // position i + 1 below the header.
        items.add(new Sound("Wubba lubba dub dub", R.raw.wubba_lubba_dub_dub));
        items.add(new Sound("Peace out", R.raw.peace_out));
        items.add(new Sound("Thank you", R.raw.thank_you));
        items.add(new Sound("Burger time", R.raw.burger_time));
        items.add(new Sound("Grass...Tastes bad", R.raw.grass_tastes_bad));
        items.add(new Sound("I'm a pickle", R.raw.im_a_pickle));
        items.add(new Sound("Hit the sack Jack", R.raw.hit_the_sack_jack));
        items.add(new Sound("No jumping in the sewer", R.raw.no_jumping_in_the_sewer));
        items.add(new Sound("Lick my balls", R.raw.lick_may_balls));
        items.add(new Sound("That's why I always say sham sham", R.raw.thats_why_i_always_say));
        items.add(new Sound("And that's the way the news goes", R.raw.and_thats_the_ways_the_news_goes));
        items.add(new Sound("To live is to risk it all", R.raw.to_live_is_risk));
        items.add(new Sound("Bitch", R.raw.bitch));
        items.add(new Sound("Aids", R.raw.aids));
        items.add(new Sound("Are you really that stupid?",R.raw.are_you_really_that_stupid));
        items.add(new Sound("(burp)he is busy", R.raw.burp_he_is_busy));
        items.add(new Sound("Don't be rickdicilous, Morty", R.raw.dont_be_rickdicilous_morty));
        items.add(new Sound("I don't do magic, Morty", R.raw.i_dont_do_magic_morty));
        items.add(new Sound("I don't have time(burp)", R.raw.i_dont_have_time_burp));
        items.add(new Sound("It's all fake, Morty", R.raw.its_all_fake_morty));
        items.add(new Sound("Marriage", R.raw.marriage));
        items.add(new Sound("Morty, I know you're too stupid", R.raw.morty_i_know_you_really_too_stupid));
        items.add(new Sound("Morty, let me ask you a question(burp)", R.raw.morty_let_me_ask_you_a_question_burp));
        items.add(new Sound("Throat cleaning", R.raw.throat_cleaning));
        items.add(new Sound("What are you doing, Morty?", R.raw.what_are_doing_morty));
        items.add(new Sound("What are you looking at, mofo?", R.raw.what_are_you_looking_at_mofo));
        items.add(new Sound("You gotta get schwifty", R.raw.you_gotta_get_schwifty_song));

        // Passing this works only because the activity is both an Activity and an
        // ItemClickListener, the two types the adapter casts its context to.
        adapter = new SoundAdapter(this, items);
        recyclerView.setAdapter(adapter);
        // Volume keys adjust the music stream on this screen even while no clip is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setupAds();
    }

    private void setupAds() {
        adContainer = findViewById(R.id.adContainer);

        // Built in code with the application context and attached to adContainer, filling it, at
        // the end of setupAds.
        adView = new AdView(getApplicationContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));

        // The device id read from test_device_id is registered to receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device_id))
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                // The container is made visible only after a successful load; a failed load leaves
                // its visibility untouched.
                adContainer.setVisibility(View.VISIBLE);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        adContainer.addView(adView, params);
    }

    @Override
    public void playMedia(Sound sound) {
        // Stopping and releasing the previous player first means a new tap cuts off the old clip
        // instead of overlapping it; mp is reassigned just below, so it is not nulled here.
        if(mp!=null){
            mp.stop();
            mp.release();
        }

        // getId is passed as the raw resource id that MediaPlayer.create loads.
        mp = MediaPlayer.create(this, sound.getId());
        mp.start();
    }

    @Override
    public void shareMedia(Sound sound) {
        // Stored before the check because the permission flow may finish later in
        // onRequestPermissionsResult, which has no sound argument.
        this.sound = sound;
        checkExternalPermission(SHARE_REQUEST_CODE);
    }

    @Override
    public void setAsRingtone(Sound sound, int type) {
        this.sound = sound;
        // One of the RingtoneManager type constants chosen from the adapter's popup menu.
        this.type = type;
        checkExternalPermission(SET_REQUEST_CODE);
    }

    // Copies the raw resource of the current sound to external storage
    public File getFile(){
        // Creates the folder on first use; mkdirs also creates any missing parent directories.
        if(!new File(path).exists()) {
            new File(path).mkdirs();
        }

        // The file name depends only on the sound, so repeated shares or ringtone sets of one
        // sound overwrite a single copy rather than adding files.
        File newSoundFile = new File(path, sound.getFileName()+".mp3");
        // Addresses the raw resource by its numeric id through the android.resource scheme under
        // this app's package.
        Uri mUri = Uri.parse("android.resource://com.solvano.ricksanchezsoundboard/" +sound.getId());
        ContentResolver mCr = this.getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            soundFile = mCr.openAssetFileDescriptor(mUri, "r");
        } catch (FileNotFoundException e) {
        }
        // Closing the input stream also closes the asset descriptor; both streams close on error too.
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(newSoundFile)) {
            // Copies in 1024-byte chunks until read returns -1; each write uses the count actually
            // read, so a short final chunk is not padded.
            byte[] readData = new byte[1024];
            int i = fis.read(readData);

            while (i != -1) {
                fos.write(readData, 0, i);
                i = fis.read(readData);
            }
        } catch (IOException io) {
            Log.e(TAG, "io exception");
            // A null result makes both callers return without sharing or inserting anything.
            newSoundFile = null;
        }

        return newSoundFile;
    }

    public void setAsRingtone() {
        File newSoundFile = getFile();
        if(newSoundFile == null)
            return;

        ContentValues values = new ContentValues();
        // DATA points the media entry at the copied file; the three IS_ flags mark it usable as
        // ringtone, notification and alarm whatever type was chosen, and IS_MUSIC false marks it
        // as not music.
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sound.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        // Deletes any earlier media row with the same path before inserting, so setting the same
        // sound twice leaves one entry instead of two.
        this.getContentResolver().delete(
                uri,
                MediaStore.MediaColumns.DATA + "=?",
                new String[]{newSoundFile.getAbsolutePath()}
        );
        Uri newUri = this.getContentResolver().insert(uri, values);
        RingtoneUtils.setRingtone(this, newUri, type);
    }

    /**
     * Runs the pending share. The copy is written first, and the file provider serves it under a
     * content URI.
     */
    public void shareMedia(){
        File newSoundFile = getFile();
        if(newSoundFile == null)
            return;
        Intent share = new Intent(Intent.ACTION_SEND);
        // The authority must match a FileProvider configured for this app as the package name plus
        // .fileprovider, and the file must sit in a path it exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newSoundFile);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app temporary read access to the content URI; without it the target
        // could not open the file.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("audio/mp3");
        startActivity(Intent.createChooser(share, getString(R.string.pleasechoosesharingenvironment)));
    }

    public void checkExternalPermission(int requestCode){
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already held the pending action runs at once; any request code other
        // than SHARE_REQUEST_CODE takes the ringtone path.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            if(requestCode == SHARE_REQUEST_CODE)
                shareMedia();
            else
                setAsRingtone();
        } else {
            getPermissionToExternalStorage(requestCode);
        }
    }

    public void getPermissionToExternalStorage(int requestCode) {
        // True after an earlier denial without "don't ask again", so a dialog explains first;
        // otherwise the system prompt appears directly.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            showRationale(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap; the positive button re-issues the
     * request with the same code so the result resumes the right action, and the negative one just
     * closes it, leaving the pending action unused.
     */
    public void showRationale(final int requestCode){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("");
        alertDialogBuilder
                .setMessage(getString(R.string.external_storage_rationale_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.continue_btn_message),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                        })
                .setNegativeButton(getString(R.string.not_now_btn_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == SHARE_REQUEST_CODE || requestCode == SET_REQUEST_CODE){
            // A single granted result resumes the stored action; an empty result array, which the
            // system returns when the prompt is interrupted, matches neither branch and does
            // nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(requestCode == SHARE_REQUEST_CODE)
                    shareMedia();
                else
                    setAsRingtone();
            } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // After a denial, no rationale means the user chose not to be asked again, so the
                // snackbar offers the app's settings page as the only route left; while a
                // rationale is still allowed nothing is shown.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (! showRationale) {
                    Snackbar snackbar = Snackbar.make(container, R.string.external_storage_snackbar_message, Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open app detail settings
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package URI for this app opens its own details page instead of the
                            // general settings list.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void openPlayStore() {
        // The market scheme targets an installed store app; if nothing can handle it,
        // startActivity throws and the store's web page for the same package id opens instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Launches the store in its own new task and keeps it out of the history once the user
        // leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void onPause() {
        // The ad view's pause, resume and destroy follow the activity's lifecycle, so it does no
        // work while the screen is hidden.
        if (adView != null) {
            adView.pause();
        }

        // Stops any clip when the screen leaves the foreground; nulling mp keeps playMedia from
        // releasing the same player a second time.
        if(mp!=null){
            mp.stop();
            mp.release();
            mp = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
