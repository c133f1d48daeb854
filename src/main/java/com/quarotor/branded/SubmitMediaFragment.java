/*
 * Lets a signed-in user choose, capture or record a photo, video or audio clip and send it as a
 * media submission through Parse. Arguments in the fragment's bundle set the starting Type,
 * subject, directions, audio time limit and whether a show picker appears, and onCreateView
 * relabels the screen from them. Submit runs chooseSource, which may go through choosePhotoOrVideo
 * to select; select launches a picker or camera activity, and onActivityResult then sets mMediaUri
 * and calls uploadMedia. uploadMedia reads the whole stream into memory, saves it as a ParseFile,
 * then saves a MediaSubmission row pointing at the file URL, and completed logs an analytics
 * event. Audio is recorded to a WAV file in the external cache through OmRecorder, with two Timers
 * driving the clock and the blinking record button. done stops recording or playback, and record
 * and play call it before switching. The dialog steps keep rewriting selectedType and
 * selectedSource, which are shared state.
 */
package com.quarotor.branded;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Contact;
import com.quarotor.branded.model.CustomLinkMovementMethod;
import com.quarotor.branded.model.MyDialogCloseListener;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

/**
 * Fragment whose onResume casts its host activity to MainActivity, so it must be attached to that
 * activity.
 */
public class SubmitMediaFragment extends BrandedFragment {

    /**
     * Limit in megabytes, compared in uploadMedia against the byte count divided by 1,048,576. A
     * value of 20 allows up to 20 × 1,048,576 = 20,971,520 bytes. A file of exactly that size
     * still passes because the test is <=.
     */
    private static final double FILE_SIZE_LIMIT = 20;
    /**
     * The three activity request codes let onActivityResult tell results apart. Picker results
     * carry the chosen Uri in the returned intent. Camera results instead reuse the mMediaUri that
     * select set before it launched the capture.
     */
    private static final int CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE = 1889;
    private static final int TAKE_IMAGE_ACTIVITY_REQUEST_CODE = 1890;
    private static final int TAKE_VIDEO_ACTIVITY_REQUEST_CODE = 1891;
    /**
     * Permission request codes matched in onRequestPermissionsResult. No branch there handles
     * REQUEST_RECORD_AUDIO_PERMISSION.
     */
    private static final int REQUEST_CAMERA = 6;
    private static final int REQUEST_EXTERNAL_STORAGE = 7;

    /**
     * Screen class name passed with the screen-view event that onResume sends to Analytics.
     */
    private final static String analyticsScreenClass = "Submit Media Screen";

    /**
     * Opened in onAttach and closed in onDestroy, and queried by getShowName. uploadMedia and
     * completed open and close their own short-lived Realm instances instead of using this one.
     */
    private Realm realm;
    private View parentView;

    private SharedPreferences prefs;

    private TextView subjectTextView, directionsTextView, photoVideoFileLimitTextView;
    private EditText descriptionEditText;
    private RelativeLayout showsContainer, recordAudioContainer;
    private Button submitButton, termsPrivacyButton, showsButton, recordButton, playButton, doneButton;
    private ProgressBar uploadProgressBar;
    private TextView timeTextView;
    private ScrollView scrollView;

    /**
     * ALL offers library, camera and recording. PHOTO and VIDEO narrow the source menu. AUDIO
     * shows the recorder and uploads the recorded WAV. FILE picks an audio file from the library
     * and keeps the extension the content resolver reports for it. AUDIO_FILE only arrives as an
     * argument: chooseSource turns it into FILE on the first submit.
     */
    public enum Type {
        ALL,
        PHOTO,
        VIDEO,
        AUDIO,
        FILE,
        AUDIO_FILE,
    }

    /**
     * Set by the source dialogs before select runs. If it is still null, select launches nothing,
     * because neither of its branches matches.
     */
    private enum Source {
        LIBRARY,
        CAMERA
    }

    /**
     * Content Uri that uploadMedia reads. It is set in three places: by onActivityResult for
     * picked files, by select before launching the camera (so the camera app writes into it), and
     * by chooseSource for the recording.
     */
    private Uri mMediaUri;

    /**
     * Public URL of the saved ParseFile, copied into the submission's "file" field.
     */
    private String mediaURL;

    /**
     * Starts as ALL unless the arguments carry "mediaType". It changes as the user answers
     * dialogs, and its value when uploadMedia runs decides the file extension and the analytics
     * label in completed.
     */
    private Type selectedType = Type.ALL;

    /**
     * Seconds. animateTime calls done once elapsed time reaches this value. The on-screen label
     * casts it to int, so a limit of 30.9 shows as "30".
     */
    private double audioTimeLimit = 30;
    private String subject;
    private String showName = null;
    private boolean displayShows = false, listenLiveWasPlaying = false;
    private Source selectedSource;

    /**
     * startTime holds epoch milliseconds when recording or playback began. time is scratch seconds
     * recomputed on each clock tick. done resets both to 0.
     */
    private double startTime = 0, time = 0;
    /**
     * record and play each call done before starting the other mode, so at most one of these flags
     * is true at a time.
     */
    private boolean recording = false, playing = false;

    /**
     * OmRecorder instance that is non-null from record's startRecording until done or onDestroy
     * stops it.
     */
    private Recorder recorder;

    //AUDIO
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    /**
     * Requested again each time displayRecordAudio opens the recorder panel.
     */
    private String [] permissions = {"android.permission.RECORD_AUDIO"};
    /**
     * Static, so the path outlives a single fragment instance within the process. chooseSource's
     * AUDIO branch does nothing while it is still null or empty.
     */
    private static String mFileName;
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    /**
     * animateTimeTimer ticks every 10 ms and animateRecordButtonTimer every 1000 ms. Their tasks
     * run on timer threads and post the UI work to the main thread. A cancelled java.util.Timer
     * cannot be rescheduled, so record and play build new ones each time they start.
     */
    private Timer animateRecordButtonTimer, animateTimeTimer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates without attaching to container; the container only supplies layout parameters.
        parentView = inflater.inflate(R.layout.fragment_submit_media, container, false);

        // Same private preferences file in which getShowName looks up "chatShowName".
        prefs = getActivity().getSharedPreferences(
                "com.quarotor.branded", Context.MODE_PRIVATE);

        subjectTextView = (TextView) parentView.findViewById(R.id.subjectTextView);
        directionsTextView = (TextView) parentView.findViewById(R.id.photoVideoDirectionsTextView);
        photoVideoFileLimitTextView = (TextView) parentView.findViewById(R.id.photoVideoFileLimitTextView);

        showsContainer = (RelativeLayout) parentView.findViewById(R.id.showsContainer);
        recordAudioContainer = (RelativeLayout) parentView.findViewById(R.id.recordAudioContainer);

        showsButton = (Button) parentView.findViewById(R.id.showsButton);
        showsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectShow();
            }
        });

        descriptionEditText = (EditText) parentView.findViewById(R.id.descriptionEditText);
        submitButton = (Button) parentView.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        termsPrivacyButton = (Button) parentView.findViewById(R.id.termsPrivacyButton);
        termsPrivacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsPrivacyPolicy();
            }
        });

        uploadProgressBar = (ProgressBar) parentView.findViewById(R.id.uploadProgressBar);

        scrollView = (ScrollView) parentView.findViewById(R.id.scrolllView);

        //AUDIO
        timeTextView = (TextView) parentView.findViewById(R.id.timeTextView);

        // The record, play and done buttons sit in recordAudioContainer, which stays hidden until
        // displayRecordAudio makes it visible.
        recordButton = (Button) parentView.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                record();
            }
        });

        playButton = (Button) parentView.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        doneButton = (Button) parentView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        Bundle bundle = this.getArguments();
        // The "mediaType" argument must hold a Type enum, because the Serializable value is cast
        // directly. Without it the screen stays in ALL mode.
        if(bundle != null && bundle.containsKey("mediaType")) {
            this.selectedType = (Type) bundle.get("mediaType");
        }

        // ALL and FILE keep the generic texts. AUDIO_FILE shares the audio directions but has its
        // own button label.
        String directions = getString(R.string.submit_media);
        String submitText = getString(R.string.submit_media_button);
        if(selectedType == Type.PHOTO) {
            directions = getString(R.string.submit_photo);
            submitText = getString(R.string.submit_media_button_photo);
        }
        else if(selectedType == Type.VIDEO) {
            directions = getString(R.string.submit_video);
            submitText = getString(R.string.submit_media_button_video);
        }
        else if(selectedType == Type.AUDIO) {
            directions = getString(R.string.submit_audio);
            submitText = getString(R.string.submit_media_button_audio);
        }
        else if(selectedType == Type.AUDIO_FILE) {
            directions = getString(R.string.submit_audio);
            submitText = getString(R.string.submit_media_button_audio_file);
        }
        directionsTextView.setText(directions);
        submitButton.setText(submitText);

        // Optional arguments are applied after the defaults above. A non-empty "directions"
        // argument therefore replaces the type-specific directions, and an empty or null subject
        // leaves subjectTextView in its layout state.
        if(bundle != null) {
            if(bundle.containsKey("subject")) {
                this.subject = bundle.getString("subject", null);

                if(subject != null && !subject.isEmpty()) {
                    subjectTextView.setVisibility(View.VISIBLE);
                    subjectTextView.setText(subject);
                }
            }
            if(bundle.containsKey("directions")) {
                String customDirections = bundle.getString("directions", null);
                if(customDirections != null && !customDirections.isEmpty()) {
                    setupDirectionsTextView(customDirections);
                }
            }
            if(bundle.containsKey("audioTimeLimit")) {
                this.audioTimeLimit = bundle.getDouble("audioTimeLimit");
            }
            if(bundle.containsKey("displayShows")) {
                this.displayShows = bundle.getBoolean("displayShows");
            }
            // The button first shows getShowName. A "showName" argument then overrides that text
            // even when displayShows is false and the container is hidden. uploadMedia submits the
            // button text, not the showName field, and only when displayShows is true.
            if(displayShows) {
                showsContainer.setVisibility(View.VISIBLE);
                showsButton.setText(getShowName());
            }
            if(bundle.containsKey("showName")) {
                showName = bundle.getString("showName", "");
                showsButton.setText(showName);
            }
        }

        // AUDIO mode opens the recorder panel at once, which also requests microphone permission.
        if(selectedType == Type.AUDIO) {
            displayRecordAudio();
        }

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a logged-in Parse user the account creation screen replaces this one. The rest
        // of onResume still runs afterwards.
        if(ParseUser.getCurrentUser() == null) {
            AccountCreateFragment accountCreateFragment = new AccountCreateFragment();
            ((MainActivity) (getActivity())).changeFragment(accountCreateFragment);
        }

        // FILE and ALL keep "Submit Media". AUDIO and AUDIO_FILE both show "Submit Audio".
        String title = "Submit Media";
        if(selectedType == Type.PHOTO) {
            title = "Submit Photo";
        } else if(selectedType == Type.VIDEO) {
            title = "Submit Video";
        }
        if(selectedType == Type.AUDIO || selectedType == Type.AUDIO_FILE) {
            title = "Submit Audio";
        }
        ((MainActivity) (getActivity())).changeTitle(title);
        Analytics.getInstance(getActivity())
                .trackFirebaseScreenViewEvent(Analytics.ScreenType.COMMUNICATION, analyticsScreenClass, null, null, null, getActivity());

        scrollView.requestFocus();
    }

    /**
     * Reached at startup for AUDIO or from the recording choice in the ALL/FILE menu. It forces
     * selectedType to AUDIO, so the next submit uploads the recording instead of opening the
     * source menu. stopListenLive first pauses the stream service and remembers that it was
     * playing.
     */
    private void displayRecordAudio() {
        recordAudioContainer.setVisibility(View.VISIBLE);
        stopListenLive();
        selectedType = Type.AUDIO;
        submitButton.setText(getString(R.string.submit_media_button_audio));
        // Tints the play button's existing background drawable in place with a SRC_ATOP colour
        // filter.
        Drawable myFabSrc = playButton.getBackground();
        myFabSrc.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9a999e"), PorterDuff.Mode.SRC_ATOP));
        playButton.setBackground(myFabSrc);
        int audioTimeSeconds = (int) audioTimeLimit;
        String time = String.valueOf(audioTimeSeconds);
        // The limit text has its "XX" placeholder replaced and is upper-cased; for example a limit
        // of 30 inserts "30".
        photoVideoFileLimitTextView.setText(getString(R.string.submit_media_audio_time_limit).replace("XX", time).toUpperCase());
        // The recording path is fixed, so each new recording overwrites the previous WAV.
        mFileName = getActivity().getExternalCacheDir().getAbsolutePath();
        mFileName += "/recording.wav";
        requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);

    }

    /**
     * Returns the stored "chatShowName" preference when the key exists, even if its value is
     * empty. Otherwise it returns the name of the first OnAir row, but only when that row has app
     * chat enabled. Failing both, it returns "General Message".
     */
    private String getShowName() {
        String name = "General Message";
        if(prefs.contains("chatShowName")) {
            name = prefs.getString("chatShowName", "");
        }
        else {
            RealmResults<OnAir> onAirRealmResults = realm.where(OnAir.class).findAll();
            if(onAirRealmResults != null && onAirRealmResults.size() > 0) {
                if(onAirRealmResults.first().isEnableAppChat()) {
                    name = onAirRealmResults.first().getName();
                }
            }
        }

        return name;
    }

    /**
     * Parses the HTML directions. Over each link's range it adds an UnderlineSpan subclass that
     * turns underlining off and fake bold on. The cast to Spannable relies on Html.fromHtml
     * returning a spannable builder.
     */
    private void setupDirectionsTextView(String directions) {
        directionsTextView.setText(Html.fromHtml(directions));
        Spannable spannable = (Spannable) Html.fromHtml(directions);
        for (URLSpan u: spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            spannable.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                    tp.setFakeBoldText(true);
                }
            }, spannable.getSpanStart(u), spannable.getSpanEnd(u), 0);

        }
        directionsTextView.setText(spannable);
        // Link taps go through CustomLinkMovementMethod bound to the activity, not the default
        // link handling.
        directionsTextView.setMovementMethod(CustomLinkMovementMethod.getInstance(getActivity()));
    }

    /**
     * Opens ChatShowsFragment as a dialog. When it closes, the button text is re-read from
     * getShowName, so it shows whatever "chatShowName" holds at that moment.
     */
    private void selectShow() {
        MyDialogCloseListener myDialogCloseListener = new MyDialogCloseListener() {
            @Override
            public void handleDialogClose(DialogInterface dialog) {
                showsButton.setText(getShowName());
            }
        };
        ChatShowsFragment chatShowsFragment = new ChatShowsFragment();
        chatShowsFragment.DismissListener(myDialogCloseListener);
        chatShowsFragment.show(getChildFragmentManager(),"");
    }

    /**
     * Only starts the source choice. The upload itself happens later, from activity results or
     * directly in the AUDIO branch.
     */
    private void submit() {
        chooseSource();
    }

    /**
     * Branches on selectedType. ALL and FILE get a four-item menu: index 0 library and 1 camera
     * both continue to choosePhotoOrVideo, 2 opens the recorder, 3 cancels. PHOTO and VIDEO skip
     * the second dialog and call select directly.
     */
    private void chooseSource() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        if(selectedType == Type.ALL || selectedType == Type.FILE) {
            alertDialog.setItems(new CharSequence[]
                            {getResources().getString(R.string.submit_media_library), getResources().getString(R.string.submit_media_camera), getResources().getString(R.string.submit_media_audio), "Cancel"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    selectedSource = Source.LIBRARY;
                                    choosePhotoOrVideo();
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    selectedSource = Source.CAMERA;
                                    choosePhotoOrVideo();
                                    break;
                                // Opens the recorder panel instead of uploading. The user presses
                                // submit again after recording, and that press follows the AUDIO
                                // branch below.
                                case 2:
                                    //RECORD AUDIO
                                    displayRecordAudio();
                                    break;
                                case 3:
                                    dialog.dismiss();
                                    break;
                            }

                        }
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
        else if(selectedType == Type.PHOTO || selectedType ==Type.VIDEO) {
            // The camera label matches the fixed type; choosing it calls select with the current
            // type unchanged.
            String camera = getResources().getString(R.string.submit_media_camera_photo);
            if(selectedType == Type.VIDEO) {
                camera = getResources().getString(R.string.submit_media_camera_video);
            }
            alertDialog.setItems(new CharSequence[]
                            {getResources().getString(R.string.submit_media_library), camera, "Cancel"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    selectedSource = Source.LIBRARY;
                                    select(selectedType);
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    selectedSource = Source.CAMERA;
                                    select(selectedType);
                                    break;
                                case 2:
                                    dialog.dismiss();
                                    break;
                            }

                        }
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.show();
        }
        else if(selectedType == Type.AUDIO) {
            // Any recording still in progress is stopped first, so the WAV file is closed before
            // it is read. The FileProvider Uri is built before the existence check. With no file
            // on disk the user gets an alert instead of an upload.
            if(recording)
                done();
            if (mFileName != null && !mFileName.isEmpty()) {
                mMediaUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(mFileName));
                if (new File(mFileName).exists()) {
                    uploadMedia();
                }
                else {
                    showAlert("You must record audio before submitting");
                }
            }
        }
        else if(selectedType == Type.AUDIO_FILE) {
            // The change to FILE sticks. Later submits in this fragment therefore take the
            // ALL/FILE branch and show the four-item menu.
            selectedSource = Source.LIBRARY;
            selectedType = Type.FILE;
            select(selectedType);
        }
    }

    /**
     * Second step after a source is chosen. With ALL and LIBRARY the menu offers Photo, Video and
     * Audio, where Audio maps to FILE. Once selectedType has left ALL, for example after an
     * earlier pick set it to FILE or PHOTO, the final branch offers only Photo and Video. Each
     * choice sets selectedType before calling select.
     */
    private void choosePhotoOrVideo() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        if(selectedType == Type.ALL && selectedSource == Source.LIBRARY) {
            alertDialog.setItems(new CharSequence[]
                            {"Photo", "Video", "Audio", "Cancel"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    selectedType = Type.PHOTO;
                                    select(selectedType);
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    selectedType = Type.VIDEO;
                                    select(selectedType);
                                    break;
                                case 2:
                                    dialog.dismiss();
                                    selectedType = Type.FILE;
                                    select(selectedType);
                                    break;
                                case 3:
                                    dialog.dismiss();
                                    break;
                            }

                        }
                    });
        }
        else if(selectedType == Type.AUDIO && selectedSource == Source.LIBRARY) {
            selectedType = Type.FILE;
            select(selectedType);
        }
        else {
            alertDialog.setItems(new CharSequence[]
                            {"Photo", "Video", "Cancel"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    selectedType = Type.PHOTO;
                                    select(selectedType);
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    selectedType = Type.VIDEO;
                                    select(selectedType);
                                    break;
                                case 2:
                                    dialog.dismiss();
                                    break;
                            }

                        }
                    });
        }
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Runs from dialogs and permission callbacks, so isAdded guards against starting activities
     * after the fragment has detached.
     */
    private void select(Type type) {
        if(isAdded()) {
            if(selectedSource == Source.LIBRARY) {
                Intent choosePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                if(type == Type.PHOTO) {
                    choosePictureIntent.setType("image/*");
                }
                else if(type == Type.VIDEO) {
                    choosePictureIntent.setType("video/*");
                }
                else if(type == Type.FILE) {
                    choosePictureIntent.setType("*/*");
                    choosePictureIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*"});
                }

                Intent photoPickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                if(type == Type.PHOTO) {
                    photoPickIntent.setType("image/*");
                }
                else if(type == Type.VIDEO) {
                    photoPickIntent.setType("video/*");
                }
                else if(type == Type.FILE) {
                    photoPickIntent.setType("audio/*");
                    photoPickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*"});
                }

                // The ACTION_PICK intent is shown beside the chooser's normal targets through
                // EXTRA_INITIAL_INTENTS. The result from either returns with
                // CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE.
                Intent chooserIntent = Intent.createChooser(choosePictureIntent, "Select Media");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoPickIntent });

                startActivityForResult(chooserIntent, CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
            else if(selectedSource == Source.CAMERA) {

                // storage is asked for only up to Android 9 (the manifest's maxSdkVersion); later it is never granted
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                    // Both permissions are requested together. On a grant,
                    // onRequestPermissionsResult calls select again, which repeats this check
                    // before launching the camera.
                    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, REQUEST_CAMERA);

                }
                else {
                    // FEATURE_CAMERA_ANY accepts front or back cameras. Only PHOTO and VIDEO
                    // launch a capture; other types do nothing here.
                    if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        if(selectedType == Type.PHOTO) {
                            Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            if (captureImageIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                                //photo path file
                                File photoFile = null;
                                // The temporary file is deleted right after creation, so only its
                                // path is kept for the camera app to write to.
                                try {
                                    if (isAdded()) {
                                        photoFile = Utility.createTemporaryFile(getActivity(), "photo", ".jpg");
                                        photoFile.delete();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // mMediaUri must be set before launching because the capture
                                // result intent is not read. onActivityResult uploads from this
                                // Uri.
                                mMediaUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", photoFile);
                                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri);
                                captureImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(captureImageIntent, TAKE_IMAGE_ACTIVITY_REQUEST_CODE);
                            }
                            else {
                                Toast.makeText(getActivity(), "Unable to access the camera", Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(selectedType == Type.VIDEO) {
                            // Video capture pauses the live stream. completed restarts it only
                            // after a successful submission.
                            stopListenLive();
                            Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                            if (captureVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                                //Video path file
                                File videoFile = null;
                                try {
                                    if (isAdded()) {
                                        videoFile = Utility.createTemporaryFile(getActivity(), "video", ".mp4");
                                        videoFile.delete();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Please check SD card! Video is impossible!", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                mMediaUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", videoFile);
                                captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMediaUri);
                                captureVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivityForResult(captureVideoIntent, TAKE_VIDEO_ACTIVITY_REQUEST_CODE);
                            }
                            else {
                                Toast.makeText(getActivity(), "Unable to access the camera", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "No camera available", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Only the first grant result is checked. For REQUEST_CAMERA that is the CAMERA permission,
     * since it is first in the request array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("REQUEST CAMERA RESULT");
                    select(selectedType);
                } else {
                    Toast.makeText(getActivity(), "You need to allow camera access", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("REQUEST EXTERNAL STORAGE RESULT");
                    select(selectedType);
                } else {
                    Toast.makeText(getActivity(), "You need to allow external storage access", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void chooseLastPhoto() {


        if (ContextCompat.checkSelfPermission( getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission( getActivity(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
                return;
            }
        }

        //CHANGE MEDIA TYPE
        selectedType = Type.PHOTO;

        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        final Cursor cursor = getActivity().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        if (cursor != null && cursor.moveToFirst()) {
            cursor.getString(1);

            uploadMedia();
        }
    }

    /**
     * The base filename is the user's name, lower-cased and stripped of everything outside A-Z,
     * a-z and 0-9; for example "DJ Ace-1" becomes "djace1". With no name it stays empty, giving
     * names such as ".png". The extension is fixed per type (.png, .mp4, .wav); only FILE asks the
     * content resolver.
     */
    private void uploadMedia() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        String filename = "";
        if(parseUser != null && parseUser.getString("name") != null && !parseUser.getString("name").isEmpty()) {
            String name = parseUser.getString("name");
            name = name.toLowerCase();
            filename = name.replaceAll("[^A-Za-z0-9]","");
        }
        try {
            // The progress bar shows and the form dims before any work, so every exit path below
            // calls dismissUploadProgressBar to undo this.
            uploadProgressBar.setVisibility(View.VISIBLE);
            scrollView.setAlpha(0.2f);

            InputStream inputStream = getActivity().getContentResolver().openInputStream(mMediaUri);

            if(inputStream != null) {
                // The entire file is held in memory. An OutOfMemoryError while reading is caught
                // below and reported as the size limit being exceeded.
                byte[] mediaBytes = getBytes(inputStream);

                final ParseFile finalFile;

                ParseFile file = null;
                if(selectedType == Type.PHOTO) {
                    file = new ParseFile(filename + ".png", mediaBytes);
                    finalFile = file;

                }
                else if(selectedType == Type.VIDEO) {
                    file = new ParseFile(filename + ".mp4", mediaBytes);
                    finalFile = file;
                }
                else if(selectedType == Type.AUDIO) {
                    System.out.println(filename + ".wav");
                    file = new ParseFile(filename + ".wav", mediaBytes);
                    finalFile = file;
                }
                else if(selectedType == Type.FILE) {
                    String extension = getFileExtension(mMediaUri);
                    file = new ParseFile(filename + "." + extension, mediaBytes);
                    finalFile = file;
                }
                else
                    finalFile = null;

                // The size is checked only after reading. For example 15,728,640 bytes / 1,048,576
                // = 15.0 MB passes, while 25 MB shows the size-limit alert without contacting
                // Parse.
                double fileSize = (double) mediaBytes.length / 1048576;
                if (fileSize <= FILE_SIZE_LIMIT) {
                    //continue upload
                    file.saveInBackground(new SaveCallback()
                    {
                        public void done(ParseException e) {
                            if(isAdded()) {
                                // Success is judged by the file having a URL, not by the exception
                                // argument.
                                if (finalFile.getUrl() != null) {
                                    mediaURL = finalFile.getUrl();
                                    ParseObject submission = new ParseObject("MediaSubmission");
                                    submission.put("file", mediaURL);
                                    if (displayShows && !showsButton.getText().toString().isEmpty()) {
                                        submission.put("showName", showsButton.getText().toString());
                                    }
                                    if (!descriptionEditText.getText().toString().isEmpty()) {
                                        submission.put("description", descriptionEditText.getText().toString());
                                    }
                                    // The user pointer comes from the current user. Name, email
                                    // and phone are copied from the parseUser captured when the
                                    // upload began.
                                    if (ParseUser.getCurrentUser() != null) {
                                        submission.put("user", ParseUser.getCurrentUser());
                                        if (parseUser.getString("name") != null)
                                            submission.put("name", parseUser.getString("name"));

                                        if (parseUser.getString("emailAddress") != null) {
                                            submission.put("email", parseUser.getString("emailAddress"));

                                        }
                                        if (parseUser.getString("phone") != null)
                                            submission.put("phone", parseUser.getString("phone"));
                                    }

                                    // The mediaSubmissionEmail comes from the first Contact row,
                                    // read in a Realm instance that is closed right after.
                                    Realm realm = Realm.getDefaultInstance();
                                    RealmResults<Contact> contactRealmResults = realm.where(Contact.class).findAll();
                                    if (contactRealmResults.size() > 0) {
                                        String email = contactRealmResults.first().getMediaSubmissionEmail();
                                        if (email != null)
                                            submission.put("mediaSubmissionEmail", email);
                                    }
                                    realm.close();

                                    if (subject != null && !subject.isEmpty()) {
                                        submission.put("subject", subject);
                                    }
                                    // completed runs only when this save succeeds. Otherwise the
                                    // exception's text is shown in the error dialog.
                                    submission.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if(isAdded()) {
                                                dismissUploadProgressBar();
                                                if (e == null) {
                                                    completed();
                                                } else {
                                                    showAlert(e.toString());
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    System.out.println(e.getMessage());
                                    dismissUploadProgressBar();
                                    showAlert("Unable to upload media");
                                }
                            }
                        }
                    }, new ProgressCallback() {
                        // Parse reports 0 to 100 percent, which feeds the progress bar directly.
                        public void done(Integer percentDone) {
                            if(isAdded()) {
                                uploadProgressBar.setProgress(percentDone);
                            }
                        }
                    });
                }
                else {
                    dismissUploadProgressBar();
                    showAlert(getString(R.string.submit_media_size_limit_exceeded));
                }
            }
            else
                dismissUploadProgressBar();
        }
        catch (OutOfMemoryError error) {
            dismissUploadProgressBar();
            showAlert(getString(R.string.submit_media_size_limit_exceeded));
        }
        catch (Exception e) {
            dismissUploadProgressBar();
            showAlert("Unable to upload media");
        }
    }

    /**
     * Called from async callbacks too, so the isAdded check skips view updates once the fragment
     * is detached.
     */
    private void dismissUploadProgressBar() {
        if(isAdded()) {
            uploadProgressBar.setVisibility(View.GONE);
            scrollView.setAlpha(1);
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1. For example a 2,500-byte stream is
     * read as 1024, 1024 and 452 bytes.
     */
    private byte[] getBytes(InputStream inputStream) throws Exception, OutOfMemoryError {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Maps selectedType to the analytics label; ALL and PHOTO both log "photo". The subject, or an
     * empty string, is passed through Utility.truncate with 97 as "form_name". After the
     * confirmation, the description is cleared and the live stream resumes if stopListenLive had
     * paused it.
     */
    private void completed() {
        Realm realm = Realm.getDefaultInstance();
        String mediaType = "photo";
        if(selectedType == Type.VIDEO)
            mediaType = "video";
        else if(selectedType == Type.AUDIO)
            mediaType = "audio";
        else if(selectedType == Type.FILE)
            mediaType = "file";
        RealmResults<OnAir> realmResults = realm.where(OnAir.class).findAll();
        if(realmResults.size() > 0) {
            OnAir onAir = realmResults.first();
        }
        realm.close();
        String formName = "";
        if(subject != null && !subject.isEmpty()) {
            formName = subject;
        }
        Bundle bundle = new Bundle();
        bundle.putString("type", mediaType);
        bundle.putString("form_name", Utility.truncate(formName, 97));
        FirebaseAnalytics.getInstance(getActivity()).logEvent("submission", bundle);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.submit_media_confirmation_title))
                .setMessage(getString(R.string.submit_media_confirmation_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
        descriptionEditText.setText("");
        startListenLive();
    }

    /**
     * Cancelled or failed results do nothing. Picker results take the Uri from the returned
     * intent's data. Camera results upload from the mMediaUri set in select, after notifyChange
     * tells content observers that the Uri's content has changed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent retIntent) {
        if (requestCode == CHOOSE_IMAGE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                if (retIntent != null) {
                    mMediaUri = retIntent.getData();
                    uploadMedia();
                }
            }
        }
        else if (requestCode == TAKE_IMAGE_ACTIVITY_REQUEST_CODE
                || requestCode == TAKE_VIDEO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                getActivity().getContentResolver().notifyChange(mMediaUri, null);

                uploadMedia();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Maps the resolver's MIME type to an extension through MimeTypeMap, for example "audio/mpeg"
     * to "mp3". It returns null when the activity is gone or the type is unknown.
     */
    private String getFileExtension(Uri uri) {
        String extension = null;
        if(getActivity() != null) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String type = contentResolver.getType(uri);
            extension = mimeTypeMap.getExtensionFromMimeType(type);
        }
        return extension;
    }

    /**
     * Both links are built from Utility.buildBaseUrl plus "/terms" or "/privacy" and opened
     * through Utility.deepLink inside MainActivity.
     */
    private void termsPrivacyPolicy() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setItems(new CharSequence[]
                        {"Terms of Service", "Privacy Policy", "Cancel"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                String url = Utility.buildBaseUrl(getActivity()) + "/terms";
                                Utility.deepLink(url, "Terms of Service", (MainActivity) getActivity(), null);
                                break;
                            case 1:
                                dialog.dismiss();
                                url = Utility.buildBaseUrl(getActivity()) + "/privacy";
                                Utility.deepLink(url, "Privacy Policy", (MainActivity) getActivity(), null);
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                        }

                    }
                });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Generic error dialog used for upload failures, size-limit breaches and a missing recording.
     */
    private void showAlert(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Restarts the stream service only if stopListenLive found it playing earlier.
     */
    private void startListenLive() {
        if(listenLiveWasPlaying) {
            Intent playerIntent = new Intent(getActivity(), StreamService.class);
            playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(getActivity(), playerIntent);
        }
    }

    /**
     * Asks BrandedApplication whether the stream is playing. If so it records that fact and sends
     * the stop action to StreamService as a foreground-service start.
     */
    private void stopListenLive() {
        if(BrandedApplication.getContext().isPlaying()) {
            listenLiveWasPlaying = true;
            Intent playerIntent = new Intent(getActivity(), StreamService.class);
            playerIntent.setAction("com.quarotor.mycountry955.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(getActivity(), playerIntent);
        }
    }

    /**
     * Toggles recording. Playback is stopped first. If not already recording, it starts a WAV
     * recorder from mic() into file() and starts both timers. A second press goes through done,
     * which finalises the file.
     */
    private void record() {
        if(playing)
            done();
        if(!recording) {
            recorder = OmRecorder.wav(
                    new PullTransport.Default(mic(), new PullTransport.OnAudioChunkPulledListener() {
                        @Override
                        public void onAudioChunkPulled(AudioChunk audioChunk) {
                        }
                    }), file());
            recorder.startRecording();

            startTime = new Date().getTime();
            animateTimeTimer = new Timer();
            TimerTask animateTimeTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            animateTime();
                        }
                    });
                }
            };
            // The 10 ms tick refreshes the hundredths shown by animateTime. The blink timer flips
            // the button once a second.
            animateTimeTimer.schedule(animateTimeTimerTask, 0, 10);
            animateRecordButtonTimer = new Timer();
            TimerTask animateRecordButtonTimerTask = new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            animateRecordButton();
                        }
                    });
                }
            };
            animateRecordButtonTimer.schedule(animateRecordButtonTimerTask, 0, 1000);
            recording = true;
        }
        else
            done();
    }

    /**
     * Records 16-bit PCM, mono, at 44,100 Hz through a noise-suppressing source. That is 44,100 ×
     * 2 = 88,200 bytes per second, so a 30 second limit yields about 2,646,000 bytes plus the WAV
     * header, far below the 20 MB upload limit.
     */
    private PullableSource mic() {
        return new PullableSource.NoiseSuppressor(
                new PullableSource.Default(
                        new AudioRecordConfig.Default(
                                MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                                AudioFormat.CHANNEL_IN_MONO, 44100
                        )
                )
        );
    }

    /**
     * Depends on displayRecordAudio having set mFileName first.
     */
    private File file() {
        return new File(mFileName);
    }

    /**
     * Toggles playback of the recorded WAV. Pressing play while recording stops the recording;
     * since playing is then false, playback of the fresh file starts immediately. A second press
     * while playing stops playback. If the file cannot be opened, the IOException is only printed
     * and playing stays false.
     */
    private void play() {
        if(recording)
            done();
        if(playing)
            done();
        else {
            mPlayer = new MediaPlayer();
            mPlayer.setVolume(1, 1);
            try {
                mPlayer.setDataSource(mFileName);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        done();
                    }
                });
                // prepare is synchronous, so playback starts before the clock timer is scheduled.
                // The completion listener calls done when the clip ends.
                mPlayer.prepare();
                mPlayer.start();
                playing = true;

                startTime = new Date().getTime();
                animateTimeTimer = new Timer();
                TimerTask animateTimeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                animateTime();
                            }
                        });
                    }
                };
                animateTimeTimer.schedule(animateTimeTimerTask, 0, 10);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single stop path for both recording and playback. It stops and clears the recorder (left set
     * if stopRecording throws), releases the player, cancels both timers, and restores the record
     * button's full opacity. startTime and time go back to 0 so the next start measures from
     * scratch.
     */
    private void done() {
        playing = false;
        if (recorder != null) {
            try {
                recorder.stopRecording();
                recorder = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if(animateRecordButtonTimer != null)
            animateRecordButtonTimer.cancel();
        if(animateTimeTimer != null)
            animateTimeTimer.cancel();
        recordButton.clearAnimation();
        recordButton.setAlpha((float)1);
        if(recording) {
            recording = false;
        }
        startTime = 0;
        time = 0;
    }

    /**
     * Alternates the button between alpha 1 and 0.5 each second with a 100 ms fade. setFillAfter
     * keeps the end state until the next flip.
     */
    private void animateRecordButton() {
        AlphaAnimation alphaAnimation;
        if(recordButton.getAlpha() == 1) {
            recordButton.setAlpha((float) 0.5);
            alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
        }
        else {
            recordButton.setAlpha((float) 1);
            alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        }

        alphaAnimation.setDuration(100); //You can manage the blinking time with this parameter
        alphaAnimation.setFillAfter(true);
        recordButton.startAnimation(alphaAnimation);
    }

    /**
     * Converts elapsed milliseconds to minutes, seconds and hundredths. For example 75,432 ms
     * gives 75.432 s, so 1 minute, 15 seconds and 0.432 × 100 = 43, shown as "01:15:43". Reaching
     * audioTimeLimit calls done instead of updating the text.
     */
    private void animateTime() {
        double currTime = new Date().getTime();
        currTime = (currTime - startTime) * .001;
        time = currTime;
        if(time >= audioTimeLimit) {
            done();
        }
        else {
            int minutes = (int) (time / 60);
            time = time - (minutes * 60);
            int seconds = (int) (time);
            time = time - seconds;
            int mSeconds = (int) (time * 100);

            String strMinutes = String.format(Locale.US, "%02d", minutes);
            String strSeconds = String.format(Locale.US, "%02d", seconds);
            String strMSeconds = String.format(Locale.US, "%02d", mSeconds);
            timeTextView.setText(strMinutes + ":" + strSeconds + ":" + strMSeconds);
        }
    }

    private byte[] fileToBytes(File file) {
        int size = (int) file.length();
        byte mBytes[] = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(mBytes, 0, mBytes.length);
            buf.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBytes;
    }

    /**
     * Drops the view reference; the Realm and timers are cleaned up in onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.parentView = null;
        System.gc();
    }

    /**
     * Closes the Realm opened in onAttach and stops timers, the recorder and the player like done
     * does, without touching views that may already be destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
        if(animateRecordButtonTimer != null)
            animateRecordButtonTimer.cancel();
        if(animateTimeTimer != null)
            animateTimeTimer.cancel();
        if (recorder != null) {
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
