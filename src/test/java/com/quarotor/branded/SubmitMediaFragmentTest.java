/*
 * Drives the Submit Media screen through Robolectric as a user would. Each test starts the app on
 * a cleared store, reaches the screen from the drawer or by deep link, picks or records media, and
 * then reads the MediaSubmission objects back from Parse to check what was uploaded. Tests with no
 * signed-in user go through openSubmitMediaAsANewUser, because the account screen comes first; the
 * recording test signs a user up directly instead. File pickers are answered with receiveResult,
 * and every wait goes through idleUntil, which runs the main looper until a condition holds or
 * fails after 20 seconds.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.idleUntil;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.StreamService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SubmitMediaFragmentTest {
    /**
     * The application context, used for string resources, for the cache directories that test
     * files go to, and for permission grants.
     */
    private BrandedApplication app;
    private MainActivity activity;

    @Before
    public void setUp() {
        // reset clears Realm, the Parse, Purchases and analytics state and the now-playing
        // statics, and it restores the site's own settings. Without it, a user or submission left
        // by an earlier test would change what this one sees.
        TestSupport.reset();
        // startApp returns only once the downloaded settings are stored and a screen shows, so
        // drawer clicks reach a ready activity.
        activity = TestSupport.startApp().get();
        app = BrandedApplication.getContext();
    }

    /**
     * The fragment in the activity's container changes with each navigation, so callers look it up
     * afresh instead of keeping it.
     */
    private Fragment screen() {
        return TestSupport.screen(activity);
    }

    /**
     * Reads text from any view in the activity with this id, EditTexts included. An id that is
     * missing gives a NullPointerException, and one that is not a TextView gives a
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Submit Media from the drawer; with no user the account screen comes first. */
    private void openSubmitMediaAsANewUser() {
        TestSupport.openFromDrawer(activity, "Submit Media");
        // This also waits for the view, because createAccount finds its fields through the
        // activity and they exist only once the fragment's view is made.
        idleUntil(() -> screen() instanceof AccountCreateFragment && screen().getView() != null);
        TestSupport.createAccount(activity);
        // Waiting for isResumed, not just the type, makes sure later button clicks reach a fully
        // started fragment.
        idleUntil(() -> screen() instanceof SubmitMediaFragment && screen().isResumed());
    }

    private void chooseItem(int position) {
        // Takes the most recently shown dialog, so it must follow the click that opened it. Two
        // calls in a row answer two dialogs in turn, as the source-then-kind choice does.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        // Idling lets the click's handlers run, so any follow-up dialog or started activity is in
        // place before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ParseObject> submissions() {
        List<ParseObject> found = new ArrayList<>();
        // A one-element array lets the callback flag completion, because a local captured by a
        // lambda must be effectively final.
        boolean[] done = new boolean[1];
        ParseQuery.getQuery("MediaSubmission").findInBackground((objects, e) -> {
            found.addAll(objects);
            done[0] = true;
        });
        // The query's answer is only waited for here: idleUntil idles the main looper until done
        // is set.
        idleUntil(() -> done[0]);
        return found;
    }

    private Uri pickedFile(String name, int bytes) throws Exception {
        // Zero-filled files in the cache directory give the picker a file URI of an exact size.
        // For example, 2048 bytes stays under the limit and 21 * 1048576 = 22,020,096 bytes goes
        // over it.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return Uri.fromFile(file);
    }

    /** The device's media store, as far as the picker's file goes: its type. */
    public static class MediaStoreAudio extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Gives the same type for every URI. Together with the mp3 mapping that the audio test
            // adds to MimeTypeMap, this is what the .mp3 file name is expected to come from.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aPhotoFromTheLibraryIsUploadedAsASubmissionForTheChosenShow() throws Exception {
        // An article brings the on-air show, which takes messages from the app
        Utility.deepLink("http://localhost/2026/12/05/holiday-road-trip-playlist/", "", activity, null);
        // The count check comes first, and && short-circuits, so findFirst() is never dereferenced
        // while it would still be null.
        idleUntil(() -> TestSupport.count(OnAir.class) > 0 && io.realm.Realm.getDefaultInstance().where(OnAir.class).findFirst().isEnableAppChat());
        openSubmitMediaAsANewUser();

        assertEquals("Share Your Holiday Photos", text(R.id.subjectTextView));
        assertEquals(app.getString(R.string.submit_media), text(R.id.photoVideoDirectionsTextView));
        assertEquals(app.getString(R.string.submit_media_file_size_limit), text(R.id.photoVideoFileLimitTextView));
        // The show on air takes app messages, so it comes first; the picker offers the general line too
        assertEquals("Midday with Jess & Cole", text(R.id.showsButton));
        activity.findViewById(R.id.showsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 of the show picker is the general line, not the on-air show, so choosing it
        // changes the button's text.
        chooseItem(0);
        assertEquals("General Message", text(R.id.showsButton));

        ((EditText) activity.findViewById(R.id.descriptionEditText)).setText("Our lights this year");
        // Submit first asks for a source (Library or Camera) and then for a kind (Photo or Video),
        // each in its own list dialog.
        activity.findViewById(R.id.submitButton).performClick();
        chooseItem(0); // Library
        chooseItem(0); // Photo
        // The started intent wraps the actual request in EXTRA_INTENT, and the check is made on
        // that inner intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pickedFile("lights.png", 2048)));

        // The confirmation message marks the end of the upload. It is matched by text, because the
        // source and kind dialogs were shown earlier and "any showing dialog" could pass too soon.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.submit_media_confirmation_message).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ParseObject submission = submissions().get(0);
        // The stored name is expected to end with an underscore, then the account name lower-cased
        // without its space, then the picked file's extension.
        assertTrue(submission.getString("file").endsWith("_danareed.png"));
        // The file value is a URI; its path is read back to check that all 2048 bytes were copied.
        assertEquals(2048, new File(Uri.parse(submission.getString("file")).getPath()).length());
        assertEquals("Dana Reed", submission.getString("name"));
        assertEquals("dana@example.com", submission.getString("email"));
        assertEquals("555-0199", submission.getString("phone"));
        assertEquals("Our lights this year", submission.getString("description"));
        assertEquals("General Message", submission.getString("showName"));
        assertEquals("Share Your Holiday Photos", submission.getString("subject"));
        // Neither this nor the subject is typed into the screen, so both come from data the app
        // holds for it.
        assertEquals("submissions@mycountry955.example", submission.getString("mediaSubmissionEmail"));
        // After a successful submission the description field is emptied.
        assertEquals("", text(R.id.descriptionEditText));
    }

    @Test
    public void aFileOverTwentyMegabytesIsRefusedAndTermsAndPrivacyOpenTheSitePages() throws Exception {
        openSubmitMediaAsANewUser();

        activity.findViewById(R.id.submitButton).performClick();
        chooseItem(0); // Library
        chooseItem(1); // Video
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pickedFile("long.mp4", 21 * 1048576)));
        // The refusal is checked right after receiveResult, with no idling in between.
        assertEquals(app.getString(R.string.submit_media_size_limit_exceeded),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // submissions() queries Parse itself, so an empty list shows that nothing was uploaded.
        assertTrue(submissions().isEmpty());

        // With the camera allowed, nothing more is asked for on this Android; this phone has no camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.submitButton).performClick();
        chooseItem(1); // Camera
        chooseItem(0); // Photo
        // No permission request is recorded, because CAMERA was granted beforehand.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("No camera available", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.termsPrivacyButton).performClick();
        // Item 1 of the terms dialog is the privacy page; the wait checks that the WebView loaded
        // the site's privacy URL.
        chooseItem(1);
        idleUntil(() -> screen() instanceof WebFragment && screen().getView() != null
                && "http://localhost/privacy".equals(shadowOf((android.webkit.WebView) screen().getView().findViewById(R.id.webView)).getLastLoadedUrl()));
    }

    @Test
    public void anAudioFileIsPickedAmongAudioAndUploadedUnderItsOwnTypeAndUnknownLinkValuesAreLeftOut() throws Exception {
        openSubmitMediaAsANewUser();
        // Kept to tell the next SubmitMediaFragment apart from this one, because a deep link puts
        // a new instance of the same class on screen.
        Fragment general = screen();
        // The link has an unknown mediaType and a non-numeric audioTimeLimit, yet the screen still
        // opens and shows the photo and video directions.
        Utility.deepLink("app://submitmedia?mediaType=sticker&audioTimeLimit=a%20minute", null, activity, null);
        idleUntil(() -> screen() != general && screen() instanceof SubmitMediaFragment && screen().isResumed());
        assertEquals(app.getString(R.string.submit_media), text(R.id.photoVideoDirectionsTextView));

        Fragment unknown = screen();
        Utility.deepLink("app://submitmedia?mediaType=audio_file", null, activity, null);
        idleUntil(() -> screen() != unknown && screen() instanceof SubmitMediaFragment && screen().isResumed());
        // For audio_file, Submit goes straight to the picker, with no source or kind dialogs.
        activity.findViewById(R.id.submitButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"audio/*"}, content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // The picker hands back the media store's content URI, whose type names the file
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // registerProviderInternal binds MediaStoreAudio to the media authority, so getType on the
        // picked URI answers audio/mpeg.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreAudio());
        // When the app opens the picked URI, the resolver hands back 4096 bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[4096]));
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The condition queries Parse on each round until the upload lands.
        idleUntil(() -> !submissions().isEmpty());
        assertTrue(submissions().get(0).getString("file").endsWith("_danareed.mp3"));
    }

    @Test
    public void recordingAudioPausesTheStreamThenPlaysBackAndUploadsTheRecording() throws Exception {
        // Runs the interstitial and the stream that the first start launched, so a stream is
        // playing when Submit Media opens.
        TestSupport.runInterstitialAndStream();
        // Signing up directly means the deep link opens Submit Media without the account screen.
        ParseUser user = new ParseUser();
        user.setUsername("dana@example.com");
        user.setPassword("s3cret!");
        user.put("name", "Dana Reed");
        user.signUpInBackground(e -> { });
        shadowOf(Looper.getMainLooper()).idle();

        Utility.deepLink("app://submitmedia?mediaType=audio&audioTimeLimit=1", null, activity, null);
        idleUntil(() -> screen() instanceof SubmitMediaFragment && screen().isResumed());
        // Opening the audio screen must have sent StreamService a stop intent, which is the pause
        // the test name speaks of.
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_STOP);
        // audioTimeLimit=1 in the link gives a one-second limit.
        assertEquals("TIME LIMIT: 1 SECONDS", text(R.id.photoVideoFileLimitTextView));

        // A WAV header is 44 bytes, so a length above 44 means audio data has been written.
        File recording = new File(app.getExternalCacheDir(), "recording.wav");
        activity.findViewById(R.id.recordButton).performClick();
        // Recording stops by itself at the time limit
        idleUntil(() -> recording.length() > 44 && text(R.id.timeTextView).startsWith("00:00"));
        // The test waits 1.2 s of real time, past the one-second limit. The size must then stay
        // the same across another 200 ms, which shows that the recording stopped by itself.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        long size = recording.length();
        Thread.sleep(200);
        assertEquals(size, recording.length());

        // ShadowMediaPlayer can play a path only once it has media info for it: here 1000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        String recorded = text(R.id.timeTextView);
        activity.findViewById(R.id.playButton).performClick();
        // The playback's clock runs from zero again
        idleUntil(() -> !text(R.id.timeTextView).equals(recorded));
        activity.findViewById(R.id.doneButton).performClick();

        activity.findViewById(R.id.submitButton).performClick();
        idleUntil(() -> !submissions().isEmpty());
        assertTrue(submissions().get(0).getString("file").endsWith("_danareed.wav"));
        // Submitting sends StreamService a play intent, so the stream resumes.
        nextStartedService(StreamService.class, StreamService.ACTION_PLAYER_PLAY);

        // Submitting while still recording stops the recording and sends it whole
        activity.findViewById(R.id.recordButton).performClick();
        // This gives 300 ms of recording, well under the one-second limit, so the submit below
        // finds the recorder still running.
        Thread.sleep(300);
        activity.findViewById(R.id.submitButton).performClick();
        idleUntil(() -> submissions().size() == 2);
        // The second upload's file is read back; starting with "RIFF" shows that a complete WAV
        // header was written before it was sent.
        byte[] sent = Files.readAllBytes(new File(Uri.parse(submissions().get(1).getString("file")).getPath()).toPath());
        assertEquals("RIFF", new String(sent, 0, 4, StandardCharsets.US_ASCII));
    }
}
