/*
 * Hosts a WebView page loaded from the app's assets and wires it to native features through the
 * JsBridge object exposed as "Native". These features are a diary, planner lists, personal skills,
 * a crisis plan, health notes with an encrypted backup, local MP3 playback with a sleep timer,
 * German speech in and out, an on-device generative model with an optional online chat fallback,
 * and self-update checks. Native code reports every state change through send, which posts a
 * window.fromAndroid(type, json) call to the main thread. Slow work runs on four single-thread
 * executors, whose results are posted back to the main Handler. onDestroy shuts those executors
 * down, which is why several methods check isShutdown or isDestroyed before queuing work.
 */
package de.belriren.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.TextPart;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns all native state behind the page. Fields marked volatile are written on worker threads and
 * read on the main thread. The others are mutated on the main looper, which is why bridge methods
 * usually repost through main.
 */
public class MainActivity extends Activity {
    /**
     * Fixed reply for messages that isHighRisk flags. submitMessage answers with it before any
     * command parser or model is consulted, so this reply never depends on AI availability or
     * network.
     */
    private static final String CRISIS_RESPONSE =
        "Es tut mir leid, dass es gerade so schwer ist. Du musst damit nicht allein bleiben. Bitte schaffe etwas Abstand zu Dingen, mit denen du dich verletzen könntest, und kontaktiere jetzt einen vertrauten Menschen. Wenn du unmittelbar in Gefahr bist, rufe 112. Du kannst auch rund um die Uhr kostenlos mit der TelefonSeelsorge unter 116 123 sprechen. Wenn du möchtest, machen wir jetzt gemeinsam eine kurze Bodenübung.";
    /**
     * Request codes that tell apart the callbacks arriving in onRequestPermissionsResult and
     * onActivityResult; each value must stay distinct from the others for the branching there to
     * work.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 10;
    private static final int PICK_MP3_REQUEST = 20;
    private static final int UPDATE_SETTINGS_REQUEST = 30;
    private static final int PICK_REPORT_REQUEST = 50;
    /**
     * Backup preference keys: the on/off flag, the 64-character hex key generated in
     * enableHealthBackup or typed in on restore, and the revision string returned by the last
     * upload or restore, which is handed to the next upload.
     */
    private static final String BACKUP_ENABLED = "healthBackup.enabled";
    private static final String BACKUP_KEY = "healthBackup.key";
    private static final String BACKUP_REVISION = "healthBackup.revision";
    /**
     * UPDATE_PREF_PROMPTED remembers the highest version code the user was already asked about.
     * Automatic checks then prompt once per release, while manual checks always prompt.
     */
    private static final String UPDATE_PREF_AUTO = "updates.autoCheck";
    private static final String UPDATE_PREF_PROMPTED = "updates.lastPromptedCode";

    private SharedPreferences prefs;
    private WebView web;
    private DiaryDb db;
    private HealthNotes healthNotes;
    private PlannerDb planner;
    /**
     * Runs update manifest fetches and APK downloads one at a time. The updateChecking and
     * updateDownloading flags keep a second request from being queued behind a running one.
     */
    private final ExecutorService updatesWork = Executors.newSingleThreadExecutor();
    /**
     * Set on the main thread before a check is queued and cleared in the result posted back, so
     * repeated taps while a check is outstanding are ignored.
     */
    private volatile boolean updateChecking = false;
    private boolean updateDownloading;
    /**
     * Status strings sent to the page: idle, unconfigured, checking, available, current,
     * downloading or error; updateMessage carries the matching German text.
     */
    private String updateStatus = "idle";
    private String updateMessage = "Updatequelle noch nicht eingerichtet.";
    /**
     * Holds a release only when its version code is above the installed one; it stays null after
     * an error-free check that found nothing newer.
     */
    private UpdateChecker.Release availableUpdate;
    private MusicLibrary music;
    private MediaPlayer player;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 1200 ms from onCreate until onDestroy removes it. It enforces the
     * sleep timer by comparing against elapsed realtime. It pushes audio state only while a player
     * exists or a timer is armed, so an idle page gets no periodic messages.
     */
    private final Runnable audioTicker = new Runnable() {
        @Override public void run() {
            // stopMusic resets stopAtElapsed to 0, so the expiry branch and its toast fire only
            // once per timer.
            if (stopAtElapsed > 0 && SystemClock.elapsedRealtime() >= stopAtElapsed) {
                stopMusic();
                send("toast", JSONObject.quote("Der Entspannungs-Timer ist abgelaufen."));
            }
            if (player != null || stopAtElapsed > 0) send("audio", audioJson());
            // The repost is unconditional, so the ticker keeps running while nothing plays and
            // wakes up again once playback or a timer starts.
            main.postDelayed(this, 1200);
        }
    };
    /**
     * Serializes storage work that should not run on the main thread: health note reads and
     * writes, report and MP3 imports, and music removal.
     */
    private final ExecutorService ioWork = Executors.newSingleThreadExecutor();
    private String playingTitle = "";
    /**
     * -1 means no track is loaded; the next-track command looks this id up in music.list to find
     * the following title.
     */
    private long playingId = -1;
    /**
     * The user's chosen music volume from 0 to 1. Speech and listening lower the player directly
     * through setAudioVolume without touching this field, which is what lets them restore it
     * afterwards.
     */
    private float volume = 0.65f;
    /**
     * Absolute SystemClock.elapsedRealtime deadline in milliseconds, or 0 when no timer is set.
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so the timer
     * cannot be moved by a clock adjustment.
     */
    private long stopAtElapsed = 0;
    /**
     * Minutes last chosen for the timer; the page only displays it, and stopMusic resets it
     * together with the deadline.
     */
    private int timerSettingMinutes = 0;
    /**
     * Shared by local model status checks, local generation and online chat requests, so at most
     * one of them runs at a time and status refreshes wait behind a running answer.
     */
    private final ExecutorService aiWork = Executors.newSingleThreadExecutor();
    /**
     * Local model memory as alternating "Person:" and "BelriRen:" lines, capped at eight lines
     * (four exchanges). It is locked because aiWork appends to it while the bridge thread may
     * clear it.
     */
    private final ArrayDeque<String> recentTurns = new ArrayDeque<String>();
    /**
     * Set when a backup is requested while one is running; finishBackup then starts exactly one
     * follow-up, so many edits during a run collapse into a single extra upload.
     */
    private boolean backupPending;
    private boolean backupRunning;
    /**
     * Assigned only when a backup endpoint is configured; onDestroy unregisters the callback only
     * when this is non-null, which keeps registration and removal paired.
     */
    private ConnectivityManager backupConnectivity;
    private final ExecutorService backupWork = Executors.newSingleThreadExecutor();
    /**
     * Fires on a connectivity thread each time a default network becomes available and reposts
     * scheduleBackup to the main thread, so changes made offline are uploaded once the device is
     * back online.
     */
    private final ConnectivityManager.NetworkCallback backupNetwork =
        new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                main.post(() -> scheduleBackup());
            }
        };
    /**
     * Transient text from the current or last backup run; empty means publishBackupStatus falls
     * back to the persisted last status.
     */
    private String backupMessage = "";
    private GenerativeModelFutures ai;
    /**
     * Previous online exchanges as role/content objects, trimmed to the last four entries (two
     * question-answer pairs); only touched on the main thread.
     */
    private final ArrayDeque<JSONObject> onlineTurns = new ArrayDeque<JSONObject>();
    /**
     * Incremented by clearOnlineChat. onlineAnswer captures it before sending and drops any reply
     * whose session no longer matches, so an answer arriving after a reset does not refill the
     * history.
     */
    private int onlineSession;
    // Model status: 0 unavailable, 1 downloadable, 2 downloading, 3 available, -1 unknown
    private volatile int modelStatus = -1;
    private volatile String aiStatusError = "";
    /**
     * While true, refreshLocalAi only republishes status instead of calling checkStatus again, so
     * a status refresh cannot overwrite the locally set "downloading" value.
     */
    private volatile boolean aiDownloadInProgress;
    /**
     * One chat request at a time across both the local and online paths. It is set on the main
     * thread before work is queued and cleared when that work finishes.
     */
    private volatile boolean busy = false;

    private SpeechRecognizer speech;
    private TextToSpeech tts;
    /**
     * True only after initialization succeeded and German has voice data. speak, the voice list
     * and voice selection all refuse to act until then.
     */
    private boolean textToSpeechReady = false;

    /**
     * Builds the storage helpers and preferences first, because the WebView's onPageFinished and
     * the bridge use them immediately. It then creates the WebView, starts the audio ticker and
     * text-to-speech, and queues the first model status check.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DiaryDb(this);
        healthNotes = new HealthNotes(getApplicationContext());
        planner = new PlannerDb(this);
        music = new MusicLibrary(this);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A stored onlineChatCode entry, when an online endpoint is configured, is removed and
        // turned into the enabled and offered flags. The page then treats online chat as accepted
        // and never shows the first-run offer.
        if (prefs.contains("onlineChatCode") && !getString(R.string.online_chat_url).isEmpty()) {
            prefs.edit().remove("onlineChatCode").putBoolean("onlineChatEnabled", true)
                .putBoolean("onlineChatOffered", true).apply();
        }

        web = new WebView(this);
        web.setBackgroundColor(0xfff5f8f8);
        web.setFitsSystemWindows(true);
        // JavaScript and DOM storage are on for the bundled page, while file access, content
        // access, cross-origin file access, mixed content and every network load are switched off.
        // The page therefore reaches the device only through the Native bridge.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setBlockNetworkLoads(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Every public method of JsBridge annotated with JavascriptInterface becomes callable from
        // the page as window.Native.
        web.addJavascriptInterface(new JsBridge(), "Native");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so any link or redirect to a URL other than
            // the bundled index.html is swallowed and the WebView never leaves the local page. The
            // second overload covers API levels that call the request-based variant.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !"file:///android_asset/index.html".equals(url);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                               WebResourceRequest request) {
                return !"file:///android_asset/index.html".equals(
                    request.getUrl().toString());
            }

            // Runs after each page load and pushes every state block the page renders. Later
            // changes re-send only their own message type.
            @Override public void onPageFinished(WebView v, String u) {
                // Health notes are read on ioWork because HealthNotes touches storage; send itself
                // posts back to the main thread.
                ioWork.execute(() -> send("healthNotes", healthNotes.list()));
                publishBackupStatus();
                scheduleBackup();
                // The online chat offer appears at most once, because offerOnlineChat records
                // onlineChatOffered before it shows its dialog.
                if (!getString(R.string.online_chat_url).isEmpty()
                        && !prefs.getBoolean("onlineChatOffered", false)) offerOnlineChat();
                send("status", statusJson());
                send("diary", db.list());
                send("items", planner.list());
                send("plan", currentPlan());
                send("personalSkills", personalSkills());
                send("music", music.list());
                send("audio", audioJson());
                send("update", updateState());
                send("voices", voicesJson());
                // The automatic check waits 1.7 seconds after the page has loaded and passes
                // manual=false, so it prompts only for a version the user has not yet been asked
                // about.
                if (prefs.getBoolean(UPDATE_PREF_AUTO, true)) {
                    main.postDelayed(() -> checkForUpdates(false), 1700);
                }
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // The network callback exists only to resume backups, so it is registered only when a
        // backup endpoint is configured.
        if (!getString(R.string.health_backup_url).isEmpty()) {
            backupConnectivity = getSystemService(ConnectivityManager.class);
            if (backupConnectivity != null) {
                backupConnectivity.registerDefaultNetworkCallback(backupNetwork);
            }
        }
        main.postDelayed(audioTicker, 1200);
        // The init listener runs later on the main thread. Speech stays off unless the engine
        // started and German is neither missing data nor unsupported. Voices are re-sent because
        // voicesJson reported an empty, not-ready list until now.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                int result = tts.setLanguage(Locale.GERMAN);
                textToSpeechReady = (result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED);
                tts.setSpeechRate(0.98f);
                applySavedVoice();
                send("voices", voicesJson());
                // Music is lowered to 0.22 while an utterance plays and set back to the user's
                // volume on completion or error. The callbacks arrive on a speech thread, so each
                // volume change is posted to the main looper.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {
                        main.post(() -> setAudioVolume(0.22f));
                    }
                    @Override public void onDone(String utteranceId) {
                        main.post(() -> setAudioVolume(volume));
                    }
                    @Override public void onError(String utteranceId) {
                        main.post(() -> setAudioVolume(volume));
                    }
                });
            }
        });
        // Initial status check only; the model download starts solely from the page's downloadAI
        // call.
        refreshLocalAi(false);
    }

    /**
     * Trimmed so a resource holding only whitespace counts as unconfigured.
     */
    private String updateManifestUrl() {
        return getString(R.string.update_manifest_url).trim();
    }

    /**
     * Snapshot of update state for the page. The latest* and notes fields appear only when a newer
     * release is known, so the page can tell "up to date" from "update found" by their presence.
     */
    private JSONObject updateState() {
        JSONObject j = new JSONObject();
        try {
            j.put("status", updateStatus);
            j.put("message", updateMessage);
            j.put("configured", !updateManifestUrl().isEmpty());
            j.put("auto", prefs.getBoolean(UPDATE_PREF_AUTO, true));
            j.put("installedVersionCode", BuildConfig.VERSION_CODE);
            j.put("installedVersionName", BuildConfig.VERSION_NAME);
            if (availableUpdate != null) {
                j.put("latestVersionCode", availableUpdate.versionCode);
                j.put("latestVersionName", availableUpdate.versionName);
                j.put("notes", availableUpdate.notes);
            }
        } catch (JSONException ignored) { }
        return j;
    }

    /**
     * When manual is true, the dialog is shown even for a version already prompted; an automatic
     * check stays silent for it. An empty manifest URL reports "unconfigured" and never touches
     * the executor.
     */
    private void checkForUpdates(boolean manual) {
        String url = updateManifestUrl();
        if (url.isEmpty()) {
            updateStatus = "unconfigured";
            updateMessage = "Noch keine HTTPS-Updatequelle hinterlegt. Siehe README.";
            send("update", updateState());
            return;
        }
        // Only one check at a time, none while a download is running, and none once onDestroy
        // has shut updatesWork down, because execute would then throw.
        if (updateChecking || updateDownloading || updatesWork.isShutdown()) return;
        updateChecking = true;
        updateStatus = "checking";
        updateMessage = "Suche nach neuen Versionen …";
        send("update", updateState());
        // The fetch runs on updatesWork. Its result is posted back to the main thread, so
        // availableUpdate and the status fields are only ever written on the main looper.
        updatesWork.execute(() -> {
            try {
                UpdateChecker.Release release = UpdateChecker.fetch(url, getPackageName());
                main.post(() -> {
                    // Only a release with a higher version code than the installed one counts.
                    availableUpdate = release != null
                        && release.versionCode > BuildConfig.VERSION_CODE
                        ? release : null;
                    // "current" covers both cases where nothing newer exists; the message
                    // distinguishes an empty channel (null release) from an equal or older
                    // published version.
                    updateStatus = availableUpdate != null ? "available" : "current";
                    updateMessage = availableUpdate != null
                        ? "Version " + release.versionName + " ist verfügbar."
                        : (release == null
                        ? "Auf dem Updatekanal ist noch keine Version veröffentlicht."
                        : "Du hast die aktuelle Version.");
                    updateChecking = false;
                    send("update", updateState());
                    // Example: with 41 stored and release 42 found, the dialog shows and 42 is
                    // stored. A later automatic check finding 42 again stays silent, while a
                    // manual check still prompts.
                    if (availableUpdate != null) {
                        int prompted = prefs.getInt(UPDATE_PREF_PROMPTED, 0);
                        if (manual || prompted < release.versionCode) {
                            prefs.edit().putInt(UPDATE_PREF_PROMPTED,
                                release.versionCode).apply();
                            promptUpdate(release);
                        }
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    updateChecking = false;
                    updateStatus = "error";
                    updateMessage = "Updateprüfung nicht möglich. Internet oder Updatequelle prüfen.";
                    send("update", updateState());
                });
            }
        });
    }

    /**
     * The check result arrives asynchronously, so the dialog is skipped when the activity is
     * already finishing or destroyed and can no longer host a window.
     */
    private void promptUpdate(UpdateChecker.Release release) {
        if (isFinishing() || isDestroyed()) return;
        String notes = release.notes.isEmpty()
            ? "Android fragt vor der Installation nach deiner Zustimmung."
            : release.notes + "\n\nAndroid fragt vor der Installation nach deiner Zustimmung.";
        new AlertDialog.Builder(this)
            .setTitle("Neues BelriRen-Update: " + release.versionName)
            .setMessage(notes)
            .setPositiveButton("Update herunterladen", (d, w) -> openAvailableUpdate())
            .setNegativeButton("Später", null)
            .show();
    }

    /**
     * The release is read into a local once, so the background download keeps using the same
     * object even if a later check replaces availableUpdate.
     */
    private void openAvailableUpdate() {
        UpdateChecker.Release release = availableUpdate;
        if (release == null) {
            error("Kein neueres Update gefunden.");
            return;
        }
        if (updateDownloading) return;
        // Without the install-unknown-apps permission for this package, the user is sent to that
        // settings screen. onActivityResult calls this method again when the permission has been
        // granted there.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                .setMessage("Erlaube BelriRen in Android, App-Updates zu installieren.")
                .setPositiveButton("Android-Einstellungen", (d, w) -> {
                    try {
                        startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), UPDATE_SETTINGS_REQUEST);
                    } catch (ActivityNotFoundException ex) {
                        error("Die Android-Einstellung zur Update-Installation ist nicht verfügbar.");
                    }
                })
                .setNegativeButton("Abbrechen", null)
                .show();
            return;
        }
        // Blocks both repeated download taps and new checks until finishUpdateDownload runs on the
        // main thread.
        updateDownloading = true;
        updateStatus = "downloading";
        updateMessage = "Update wird heruntergeladen und geprüft …";
        send("update", updateState());
        updatesWork.execute(() -> {
            try {
                // Runs off the main thread; any exception from download or verification lands in
                // the catch below and reports failure without opening the installer.
                File apk = UpdateChecker.download(getApplicationContext(), release);
                main.post(() -> {
                    // Status is reset before the lifecycle check, so the download flag is cleared
                    // even when the activity is gone and no installer can be launched.
                    finishUpdateDownload("Download geprüft. Android bestätigt die Installation.");
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        // The authority must match a FileProvider declared for this package,
                        // otherwise getUriForFile throws IllegalArgumentException, which the
                        // RuntimeException catch turns into an error toast. The read grant lets
                        // the package installer open the content URI.
                        Uri apkUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".updates", apk);
                        startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apkUri,
                                "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (RuntimeException ex) {
                        error("Android konnte den Installer nicht öffnen.");
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> finishUpdateDownload(
                    "Update konnte nicht heruntergeladen oder sicher geprüft werden."));
            }
        });
    }

    /**
     * Shared by success and failure. Status returns to "available" with availableUpdate left in
     * place, so the page can offer the download again.
     */
    private void finishUpdateDownload(String message) {
        updateDownloading = false;
        updateStatus = "available";
        updateMessage = message;
        send("update", updateState());
    }

    /**
     * The label prefers any stored error text and otherwise follows modelStatus. For example,
     * status 2 with no error gives "being prepared", and -1 gives "being checked". speechOffline
     * requires API 31 because on-device recognition does not exist below it.
     */
    private JSONObject statusJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("ai", modelStatus);
            j.put("aiReady", modelStatus == 3);
            String label = !aiStatusError.isEmpty() ? aiStatusError
                : modelStatus == 3
                    ? "Lokale KI ist bereit"
                    : modelStatus == 1
                        ? "Lokale KI kann heruntergeladen werden"
                        : modelStatus == 2
                            ? "Lokale KI wird vorbereitet"
                            : modelStatus == 0
                                ? "Lokale KI auf diesem Gerät nicht verfügbar"
                                : "Lokale KI wird geprüft";
            j.put("aiLabel", label);
            j.put("busy", busy);
            j.put("onlineConfigured", !getString(R.string.online_chat_url).isEmpty());
            j.put("onlineEnabled", prefs.getBoolean("onlineChatEnabled", false));
            j.put("speechOffline", Build.VERSION.SDK_INT >= 31
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this));
        } catch (JSONException ignored) { }
        return j;
    }

    /**
     * All work runs on aiWork, so a status refresh waits behind any chat answer in progress. The
     * client is created lazily on first use. checkStatus blocks for at most 25 seconds. A download
     * starts only when requested and the model reports status 1 (downloadable).
     */
    private void refreshLocalAi(boolean downloadIfNeeded) {
        if (isDestroyed() || aiWork.isShutdown()) return;
        aiWork.execute(() -> {
            if (aiDownloadInProgress) {
                send("status", statusJson());
                return;
            }
            aiStatusError = "";
            try {
                if (ai == null) ai = GenerativeModelFutures.from(Generation.INSTANCE.getClient());
                modelStatus = ai.checkStatus().get(25, TimeUnit.SECONDS);
                if (downloadIfNeeded && modelStatus == 1) {
                    aiDownloadInProgress = true;
                    // Status is forced to 2 before the download call, so the page shows progress
                    // immediately; the callbacks later set 3 on completion or -1 with an error
                    // text on failure.
                    modelStatus = 2;
                    send("status", statusJson());
                    ai.download(new DownloadCallback() {
                        @Override public void onDownloadStarted(long bytes) { }
                        @Override public void onDownloadProgress(long bytes) { }
                        @Override public void onDownloadCompleted() {
                            modelStatus = 3;
                            aiDownloadInProgress = false;
                            send("status", statusJson());
                        }
                        @Override public void onDownloadFailed(GenAiException e) {
                            modelStatus = -1;
                            aiStatusError = "Download fehlgeschlagen. Prüfe deine Internetverbindung und tippe erneut auf „Lokale KI vorbereiten“.";
                            aiDownloadInProgress = false;
                            send("status", statusJson());
                        }
                    });
                }
            } catch (Exception e) {
                aiStatusError = aiDownloadInProgress
                    ? "Download konnte nicht gestartet werden. Bitte versuche es erneut."
                    : "KI-Status konnte nicht geprüft werden. Tippe auf „Status aktualisieren“.";
                modelStatus = -1;
                aiDownloadInProgress = false;
            }
            // Also runs right after a download has been started, reporting status 2; the download
            // callbacks send the final state later.
            send("status", statusJson());
        });
    }

    /**
     * Stored as a JSON array string. Unparseable content yields an empty list, so the next save
     * overwrites the stored value.
     */
    private JSONArray personalSkills() {
        try {
            return new JSONArray(prefs.getString("personalSkills", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void storePersonalSkills(JSONArray skills) {
        prefs.edit().putString("personalSkills", skills.toString()).apply();
        send("personalSkills", skills);
    }

    /**
     * voiceReply defaults to true here and in answer, so spoken replies stay on until the crisis
     * plan is saved with speaking turned off.
     */
    private JSONObject currentPlan() {
        JSONObject j = new JSONObject();
        try {
            j.put("helps", prefs.getString("helps", ""));
            j.put("name", prefs.getString("contactName", ""));
            j.put("phone", prefs.getString("contactPhone", ""));
            j.put("speak", prefs.getBoolean("voiceReply", true));
        } catch (JSONException ignored) { }
        return j;
    }

    /**
     * The value is inserted into the script verbatim as a JavaScript expression. Callers therefore
     * pass JSON objects or arrays, literals like "true", or strings wrapped by JSONObject.quote as
     * error does. evaluateJavascript must run on the UI thread, so the call is posted, and after
     * onDestroy sets web to null posted calls are dropped.
     */
    private void send(String type, Object value) {
        String script = "window.fromAndroid(" + JSONObject.quote(type) + ","
            + (value == null ? "null" : value.toString()) + ")";
        main.post(() -> {
            if (web != null) web.evaluateJavascript(script, null);
        });
    }

    private void error(String text) {
        send("toast", JSONObject.quote(text));
    }

    /**
     * Plain substring matching on the lowercased text. For example, "Ich will sterben." contains
     * "will sterben" and triggers the crisis reply before any command parsing or model call.
     */
    private static boolean isHighRisk(String message) {
        String m = message.toLowerCase(Locale.GERMAN);
        return m.contains("selbstmord") || m.contains("suizid") || m.contains("nicht mehr leben")
            || m.contains("mich umbringen") || m.contains("mich töten") || m.contains("mir etwas antun")
            || m.contains("mir was antun") || m.contains("mich verletzen") || m.contains("mich schneiden")
            || m.contains("mich ritzen") || m.contains("will sterben") || m.contains("jemanden töten") || m.contains("anderen umbringen");
    }

    /**
     * Changes only the live player, not the stored volume. Exceptions are ignored because the
     * player can be in a state where setVolume throws.
     */
    private void setAudioVolume(float value) {
        if (player != null) {
            try { player.setVolume(value, value); } catch (Exception ignored) { }
        }
    }

    /**
     * Positions and durations are milliseconds from the player. The timer is whole seconds left: a
     * deadline 90,500 ms away reports 90, and a passed deadline reports 0. A volume of 0.65 is
     * sent as 65.
     */
    private JSONObject audioJson() {
        JSONObject j = new JSONObject();
        try {
            boolean active = player != null;
            j.put("id", playingId);
            j.put("title", playingTitle);
            j.put("playing", active && player.isPlaying());
            j.put("position", active ? player.getCurrentPosition() : 0);
            j.put("duration", active ? player.getDuration() : 0);
            j.put("volume", (int) (volume * 100));
            j.put("timer", stopAtElapsed > 0
                ? Math.max(0, (stopAtElapsed - SystemClock.elapsedRealtime()) / 1000) : 0);
            j.put("timerMinutes", timerSettingMinutes);
        } catch (Exception ignored) { }
        return j;
    }

    private void audioUpdate() {
        send("audio", audioJson());
    }

    /**
     * stopMusic also clears the timer, so the deadline and minutes are saved before it and
     * restored after, keeping a running sleep timer across a track change. prepare runs
     * synchronously on the main thread for a local file.
     */
    private void playMusic(long id) {
        File file = music.getFile(id);
        if (file == null || !file.isFile()) {
            error("Der Musiktitel ist nicht mehr verfügbar.");
            return;
        }
        long pendingStop = stopAtElapsed;
        int pendingMinutes = timerSettingMinutes;
        stopMusic();
        stopAtElapsed = pendingStop;
        timerSettingMinutes = pendingMinutes;
        MediaPlayer created = new MediaPlayer();
        try {
            created.setDataSource(file.getAbsolutePath());
            created.setAudioStreamType(AudioManager.STREAM_MUSIC);
            created.prepare();
            created.setVolume(volume, volume);
            // On completion the track is rewound and stays paused rather than looping; resumeMusic
            // can start it again from the beginning.
            created.setOnCompletionListener(mp -> {
                try { mp.seekTo(0); } catch (Exception ignored) { }
                audioUpdate();
            });
            created.start();
            player = created;
            playingId = id;
            playingTitle = music.title(id);
            audioUpdate();
        } catch (Exception e) {
            // On failure the new player is released and all audio state is cleared, including
            // the timer that was carried over.
            created.release();
            stopMusic();
            error("Diese MP3 konnte nicht abgespielt werden.");
        }
    }

    /**
     * Both methods do nothing when no player exists or it is already in the requested state, but
     * still push audio state so the page re-syncs.
     */
    private void pauseMusic() {
        if (player != null && player.isPlaying()) player.pause();
        audioUpdate();
    }

    private void resumeMusic() {
        if (player != null && !player.isPlaying()) player.start();
        audioUpdate();
    }

    /**
     * Cancels the timer as well, so a stopped track never leaves a deadline armed for the ticker.
     */
    private void stopMusic() {
        stopAtElapsed = 0;
        timerSettingMinutes = 0;
        if (player != null) {
            try { player.stop(); player.release(); } catch (Exception ignored) { }
            player = null;
        }
        playingId = -1;
        playingTitle = "";
        audioUpdate();
    }

    /**
     * 0 cancels the timer and 1 to 120 arm it; anything outside 0 to 120 is rejected. Example: 30
     * sets the deadline to now + 1,800,000 ms.
     */
    private void setTimer(int minutes) {
        if (minutes < 0 || minutes > 120) {
            error("Bitte einen Timer von 1 bis 120 Minuten wählen.");
            return;
        }
        stopAtElapsed = minutes == 0 ? 0
            : SystemClock.elapsedRealtime() + minutes * 60000L;
        timerSettingMinutes = minutes;
        audioUpdate();
    }

    /**
     * Tries the voice commands in a fixed order and returns the spoken reply of the first match,
     * or null so that answerLocalRequests can try the planner commands next. The order matters
     * because several patterns overlap.
     */
    private String actOnRelaxCommand(String text) {
        // Trailing punctuation and a leading wake word such as "hey belriren," are removed
        // before matching. Every pattern below is written against this lowercased form.
        String message = text.toLowerCase(Locale.GERMAN).trim().replaceAll("[.!?]+$", "")
            .replaceFirst("^(?:hey )?(?:belriren|ki|assistent)[, ]+", "");
        // The negative lookahead keeps "entspannungsmusik" and "entspannungstimer" out of the
        // breathing exercise. For example, "starte entspannungsmusik" skips this branch and
        // reaches the play branch further down.
        if (message.matches("^(?:starte|beginne|mach|mache|hilf mir bei|führe mich durch|fuehre mich durch).*(?:atemübung|atemuebung|entspannung(?!s?\\s*(?:musik|timer))|beruhigung).*$")
            || message.matches("^(?:ich möchte|ich brauche).*(?:entspannung|atemübung|atemuebung).*$")) {
            send("navigate", JSONObject.quote("relax"));
            send("breathing", "true");
            return "Wir beginnen ganz ruhig. Setze dich bequem hin. Atme sanft durch die Nase ein und etwas länger wieder aus. Du musst nichts erzwingen. Spüre deine Füße auf dem Boden. Wenn dir schwindelig wird, atme wieder ganz normal. Du kannst jederzeit aufhören.";
        }
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu|wechsel zu).*(?:entspannung|musik).*$")) {
            send("navigate", JSONObject.quote("relax"));
            return "Ich habe den Entspannungsbereich geöffnet.";
        }
        // The exact phrase wins over the general skills pattern below only to choose a different
        // reply; both open the same view.
        if (message.equals("öffne notfallkoffer")) {
            send("navigate", JSONObject.quote("skills"));
            return "Ich habe deinen Notfallkoffer geöffnet.";
        }
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu|wechsel zu).*(?:dbt|skills|skillübungen|skilluebungen).*$")) {
            send("navigate", JSONObject.quote("skills"));
            return "Ich habe die DBT-Skills geöffnet. Du kannst dort eine Übung auswählen.";
        }
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu|wechsel zu).*(?:ki.begleiter|assistent|sprachassistent|chat).*$")) {
            send("navigate", JSONObject.quote("assistant"));
            return "Ich habe den KI-Begleiter geöffnet.";
        }
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu|wechsel zu).*(?:startseite|hauptmenü|hauptmenue|home).*$")) {
            send("navigate", JSONObject.quote("home"));
            return "Ich habe die Startseite geöffnet.";
        }
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu|wechsel zu).*(?:einstellungen|mehr).*$")) {
            send("navigate", JSONObject.quote("settings"));
            return "Ich habe die Einstellungen geöffnet.";
        }
        // The view is chosen by the first keyword found in the fixed order shopping, note, day,
        // diary. "sos" is the remaining case, because the pattern guarantees one of the five
        // keywords is present.
        if (message.matches("^(?:zeige|öffne|oeffne|geh zu).*(?:einkauf|merkzettel|tagesplan|tagebuch|sos).*$")) {
            String view = message.contains("einkauf") ? "shopping"
                : message.contains("merkzettel") ? "note" : message.contains("tagesplan") ? "day"
                : message.contains("tagebuch") ? "diary" : "sos";
            send("navigate", JSONObject.quote(view));
            return "Ich habe den gewünschten Bereich geöffnet.";
        }
        // Matches only when the whole message is one of these phrases, so longer sentences
        // containing "hilfe" reach other rules or the model instead.
        if (message.matches("^(?:sos|ich brauche (?:sofort )?hilfe|öffne notfallhilfe|oeffne notfallhilfe)$")) {
            send("navigate", JSONObject.quote("sos"));
            return "Ich öffne die SOS-Hilfe. Du kannst eine kurze Bodenübung machen oder eine Vertrauensperson kontaktieren. In akuter Gefahr rufe 112.";
        }
        // Only opens the system picker; the chosen files are imported later in onActivityResult.
        if (message.matches("^(?:füge|fuege|importiere|lade).*(?:mp3|musik|lied).*(?:hinzu|rein|importieren)?$")) {
            chooseMp3();
            return "Wähle jetzt deine eigenen MP3-Dateien aus. Sie werden auf diesem Gerät gespeichert.";
        }
        // Finds the current id in the list and plays the following entry, wrapping around. With
        // ids 4, 7, 9 and 9 playing, it plays 4. With nothing playing, no id matches and the first
        // entry plays.
        if (message.matches("^(?:nächstes|naechstes|nächsten|naechsten)(?: lied| titel| song)?$")) {
            JSONArray list = music.list(); if (list.length() == 0) return "Es ist noch keine Musik gespeichert.";
            int next = 0; for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null && item.optLong("id") == playingId) { next = (i + 1) % list.length(); break; } }
            JSONObject item = list.optJSONObject(next); if (item != null) playMusic(item.optLong("id"));
            return "Ich spiele jetzt „" + playingTitle + "“.";
        }
        // Steps by 0.15 and clamps to 0.05 to 1. For example, 0.65 "lauter" gives 0.80, and 0.10
        // "leiser" gives 0.05, so voice control never fully mutes the music.
        if (message.matches("^(?:musik|lautstärke|lautstaerke).*(?:leiser|lauter)$") || message.matches("^(?:mach|stelle).*(?:musik).*(?:leiser|lauter)$")) {
            volume = Math.max(0.05f, Math.min(1f, volume + (message.endsWith("lauter") ? 0.15f : -0.15f)));
            setAudioVolume(volume); audioUpdate(); return "Musiklautstärke auf " + Math.round(volume * 100) + " Prozent eingestellt.";
        }
        // Example: "stelle die musik auf 40 prozent" sets 0.40. Up to three digits are accepted by
        // the pattern and values above 100 are refused, so "stelle musik auf 250 prozent" changes
        // nothing.
        Matcher volumePercent = Pattern.compile(
                "^(?:stelle|setze|mach).*(?:musik|lautstärke|lautstaerke).*?(\\d{1,3})\\s*prozent$",
                Pattern.CASE_INSENSITIVE).matcher(message);
        if (volumePercent.find()) {
            int percent = Integer.parseInt(volumePercent.group(1));
            if (percent > 100) return "Bitte eine Lautstärke zwischen 0 und 100 Prozent sagen.";
            volume = percent / 100f; setAudioVolume(volume); audioUpdate();
            return "Die Musiklautstärke beträgt " + percent + " Prozent.";
        }
        if (message.matches("^(?:stoppe|stopp|halte|beende|schalte).*(?:musik|lied|wiedergabe).*$") || message.equals("musik aus")) {
            stopMusic(); return "Die Musik ist gestoppt.";
        }
        if (message.matches("^(?:pause|pausiere|unterbrich).*(?:musik|lied|wiedergabe).*$")) {
            pauseMusic(); return "Ich habe die Musik pausiert.";
        }
        // The reply depends on whether a player exists afterwards, since resumeMusic silently does
        // nothing without one.
        if (message.matches("^(?:weiter|fortsetzen|setze fort|weiter abspielen).*(?:musik|lied|wiedergabe).*$") || message.equals("musik weiter")) {
            resumeMusic(); return player == null ? "Wähle zuerst einen Musiktitel aus." : "Die Musik läuft weiter.";
        }
        // The lookahead (?!.*timer) lets "starte den musik timer ..." fall through to the timer
        // pattern. The title is stripped of verb, article, noun and trailing "ab"/"bitte". For
        // example, "spiele mir das lied regen ab" becomes "regen". Generic requests become an
        // empty title for music.find, and a negative id means no match.
        if (message.matches("^(?:spiele|spiel|starte|spiele mir|spiel mir)(?!.*timer).*(?:musik|lied|titel|mp3).*$") || message.matches("^(?:musik an|spiele entspannungsmusik)$")) {
            String title = message.replaceFirst("^(spiele mir|spiel mir|spiele|spiel|starte)\\s+", "")
                .replaceFirst("^(?:die|meine|mein|das|den)\\s+", "")
                .replaceFirst("^(?:musik|lied|titel|mp3)\\s*", "").replaceFirst("\\s*(?:ab|bitte)$", "").trim();
            if (title.equals("entspannungsmusik") || title.equals("musik")) title = "";
            long id = music.find(title);
            if (id < 0) return "Ich finde diesen Musiktitel nicht. Bitte füge zuerst eine eigene MP3 im Entspannungsbereich hinzu.";
            playMusic(id); return "Ich spiele jetzt „" + playingTitle + "“.";
        }
        // Example: "stelle einen schlaf timer auf 20 minuten" arms a 20-minute timer. Zero is
        // refused here, although setTimer would accept it; cancelling goes through the next rule.
        Matcher timerMinutes = Pattern.compile(
                "^(?:stelle|starte|setze)(?: einen| den)? (?:musik|entspannungs|schlaf)?\\s*timer (?:auf |für )?(\\d{1,3}) minuten?$",
                Pattern.CASE_INSENSITIVE).matcher(message);
        if (timerMinutes.find()) {
            int minutes = Integer.parseInt(timerMinutes.group(1));
            if (minutes < 1 || minutes > 120) return "Bitte wähle zwischen einer und 120 Minuten.";
            setTimer(minutes);
            return "Der Musik-Timer ist auf " + minutes + " Minuten eingestellt.";
        }
        if (message.matches("^(?:timer aus|stoppe timer|lösche timer|loesche timer)$")) {
            setTimer(0); return "Der Musik-Timer ist ausgeschaltet.";
        }
        // Runs last among the relax rules, so "zeige musik" is caught earlier as navigation. Only
        // the first twelve titles are read out.
        if (message.matches(".*(?:welche|meine|liste|zeige).*(?:musik|lieder|mp3|titel).*$")) {
            JSONArray list = music.list(); if (list.length() == 0) return "Du hast noch keine MP3 hinterlegt. Nutze im Entspannungsbereich den Button MP3 hinzufügen.";
            StringBuilder titles = new StringBuilder(); for (int i = 0; i < Math.min(12, list.length()); i++) { JSONObject o = list.optJSONObject(i); if (o != null) { if (titles.length() > 0) titles.append(", "); titles.append(o.optString("title")); } }
            send("navigate", JSONObject.quote("relax")); return "Deine Entspannungsmusik: " + titles + ".";
        }
        return null;
    }

    /**
     * Keeps only installed German voices that work without a network. Sorting puts Germany first,
     * then higher quality, then name. A de-AT voice of quality 400 therefore sorts after a de-DE
     * voice of quality 300. Returns an empty list before speech is ready or on any engine
     * exception.
     */
    private ArrayList<Voice> offlineGermanVoices() {
        ArrayList<Voice> voices = new ArrayList<Voice>();
        if (tts == null || !textToSpeechReady) return voices;
        try {
            Set<Voice> all = tts.getVoices();
            if (all == null) return voices;
            for (Voice voice : all) {
                if (voice != null
                    && voice.getLocale() != null
                    && "de".equalsIgnoreCase(voice.getLocale().getLanguage())
                    && !voice.isNetworkConnectionRequired()
                    && (voice.getFeatures() == null
                        || !voice.getFeatures().contains("notInstalled"))) {
                    voices.add(voice);
                }
            }
            Collections.sort(voices, (a, b) -> {
                boolean aOutsideGermany = !"DE".equalsIgnoreCase(a.getLocale().getCountry());
                boolean bOutsideGermany = !"DE".equalsIgnoreCase(b.getLocale().getCountry());
                if (aOutsideGermany != bOutsideGermany) {
                    return Integer.compare(aOutsideGermany ? 1 : 0, bOutsideGermany ? 1 : 0);
                }
                int quality = Integer.compare(b.getQuality(), a.getQuality());
                return quality != 0 ? quality
                    : a.getName().compareToIgnoreCase(b.getName());
            });
        } catch (Exception ignored) { }
        return voices;
    }

    /**
     * Voice names serve as both id and label. "selected" may name a voice that is no longer
     * listed, in which case the page sees a selection that is absent from items.
     */
    private JSONObject voicesJson() {
        JSONObject result = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            String selected = prefs.getString("tts.selectedVoice", "");
            for (Voice voice : offlineGermanVoices()) {
                JSONObject item = new JSONObject();
                item.put("id", voice.getName());
                item.put("name", voice.getName());
                item.put("region", voice.getLocale().toLanguageTag());
                item.put("quality", voice.getQuality());
                items.put(item);
            }
            result.put("items", items);
            result.put("selected", selected);
            result.put("northernTone", prefs.getBoolean("tts.northernTone", false));
            result.put("ready", textToSpeechReady);
        } catch (JSONException ignored) { }
        return result;
    }

    /**
     * Tries the saved voice first, then each available voice in ranked order, and finally falls
     * back to the plain German locale. Any voice that was uninstalled or rejected therefore
     * degrades to the best remaining one.
     */
    private void applySavedVoice() {
        if (tts == null || !textToSpeechReady) return;
        String selected = prefs.getString("tts.selectedVoice", "");
        for (Voice voice : offlineGermanVoices()) {
            if (voice.getName().equals(selected)) {
                if (tts.setVoice(voice) == TextToSpeech.SUCCESS) return;
                break;
            }
        }
        for (Voice voice : offlineGermanVoices()) {
            if (tts.setVoice(voice) == TextToSpeech.SUCCESS) return;
        }
        tts.setLanguage(Locale.GERMAN);
    }

    /**
     * The name is saved only after setVoice succeeded, so the preference always names a voice that
     * could be activated. The preview speaks a fixed sentence; a plain selection only confirms
     * with a toast.
     */
    private void chooseVoice(String voiceName, boolean preview) {
        if (tts == null || !textToSpeechReady) {
            error("Die deutsche Sprachausgabe ist auf diesem Gerät noch nicht verfügbar.");
            return;
        }
        Voice match = null;
        for (Voice voice : offlineGermanVoices()) if (voice.getName().equals(voiceName)) { match = voice; break; }
        if (match == null) { error("Diese Stimme ist nicht installiert. Bitte wähle eine verfügbare Stimme."); return; }
        if (tts.setVoice(match) != TextToSpeech.SUCCESS) { error("Die ausgewählte Stimme konnte nicht aktiviert werden."); return; }
        prefs.edit().putString("tts.selectedVoice", match.getName()).apply();
        send("voices", voicesJson());
        if (preview) speak("Hallo! Ich bin deine Begleitstimme in BelriRen. Du kannst dir Zeit nehmen. Ich bin für dich da.");
        else send("toast", JSONObject.quote("Stimme gespeichert."));
    }

    /**
     * Removing the preference makes applySavedVoice pick the top-ranked installed voice.
     */
    private void resetVoice() {
        prefs.edit().remove("tts.selectedVoice").apply();
        applySavedVoice();
        send("voices", voicesJson());
        send("toast", JSONObject.quote("Automatische Stimmauswahl aktiviert."));
    }

    /**
     * Text is cut to 1200 characters. QUEUE_FLUSH interrupts whatever is being spoken, so a new
     * answer replaces an old one instead of queuing behind it.
     */
    private void speak(String text) {
        if (tts == null || !textToSpeechReady || text == null) return;
        String safe = text.length() > 1200 ? text.substring(0, 1200) : text;
        main.post(() -> tts.speak(safe, TextToSpeech.QUEUE_FLUSH, null, "belriren-voice"));
    }

    /**
     * The displayed text keeps its formatting. The spoken copy drops list bullets, headings, bold
     * and code markers, and turns line breaks that follow no punctuation into ". " so speech
     * pauses. For example, "Atme ruhig\n- Zähle bis vier" is spoken as "Atme ruhig. Zähle bis
     * vier".
     */
    private void answer(String text, boolean sayIt) {
        String safe = text == null || text.trim().isEmpty()
            ? "Im Moment kann die lokale KI leider nicht antworten. Du kannst die SOS-Hilfe und Skills trotzdem nutzen."
            : text.trim();
        send("answer", JSONObject.quote(safe));
        if (sayIt && prefs.getBoolean("voiceReply", true)) {
            String speech = safe
                .replaceAll("(?m)^\\s*(?:[-•]\\s+|#{1,6}\\s+)", "")
                .replace("**", "")
                .replace("__", "")
                .replace("`", "")
                .replaceAll("(?<![.!?:;])\\R+\\s*(?=[\\p{L}\\p{N}])", ". ")
                .replaceAll("\\s+", " ")
                .trim();
            speak(speech);
        }
    }

    /**
     * Matches against the original-case text with case-insensitive patterns, so stored titles keep
     * the user's capitalization; the lowercase copy serves only the read-back questions. Any
     * exception from storage becomes a generic failure reply.
     */
    private String actOnPlannerCommand(String text) {
        String message = text.trim();
        String lower = message.toLowerCase(Locale.GERMAN);
        try {
            // Checked before the note rule, so "notiere stimmung 5" goes to the diary rather than
            // the notes list. The alternation tries 10 first, so "10 von 10" stores 10, not 1.
            Matcher mood = Pattern.compile(
                    "^(?:trage|speichere|notiere)\\s+(?:meine\\s+)?(?:stimmung|anspannung)\\s+(?:mit\\s+)?(10|[0-9])(?:\\s+von\\s+10)?$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
            if (mood.find()) {
                int level = Integer.parseInt(mood.group(1));
                db.save(level, "Per Sprache eingetragen");
                send("diary", db.list());
                return "Ich habe deine Anspannung mit " + level + " von 10 im Tagebuch eingetragen.";
            }
            // The item is matched lazily up to the list phrase. For example, "füge Milch zur
            // Einkaufsliste hinzu" stores "Milch", and "packe Brot in die Einkaufsliste" stores
            // "Brot".
            Matcher shopping = Pattern.compile(
                    "^(?:füge|fuege|packe|setze)\\s+(.+?)\\s+(?:auf|zur|in die)\\s+(?:meine\\s+)?einkaufsliste(?:\\s+hinzu)?[.!]?$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
            if (shopping.find()) {
                String item = shopping.group(1).trim();
                planner.add("shopping", item, "", "");
                send("items", planner.list());
                return "Ich habe „" + item + "“ auf deine Einkaufsliste gesetzt.";
            }
            // Captures everything after the verb and optional "dir", "bitte", "dass". For example,
            // "merke dir bitte dass der Termin verschoben ist" stores "der Termin verschoben ist".
            Matcher note = Pattern.compile(
                    "^(?:notiere|schreibe\\s+(?:auf|in\\s+meinen\\s+merkzettel)|merke\\s+dir)\\s+(?:dir\\s+)?(?:bitte\\s+)?(?:dass\\s+)?(.+)$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
            if (note.find()) {
                String item = note.group(1).trim();
                planner.add("note", item, "", "");
                send("items", planner.list());
                return "Ich habe deinen Merkzettel ergänzt: " + item;
            }
            // Example: "plane morgen um 9:30 Arzttermin" stores "Arzttermin" due tomorrow's ISO
            // date followed by " 09:30". "um 9 uhr Arzt" gives 09:00, and "um 9 uhr 15 Arzt" gives
            // 09:15. Without "um", the due value is the date alone.
            Matcher day = Pattern.compile(
                    "^(?:plane|trage\\s+ein|erinnere\\s+mich\\s+an)\\s+(heute|morgen)(?:\\s+um\\s+(\\d{1,2})(?:(?::|\\s+uhr\\s*)(\\d{1,2}))?\\s*(?:uhr)?)?\\s+(.+)$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
            if (day.find()) {
                boolean tomorrow = "morgen".equalsIgnoreCase(day.group(1));
                LocalDate date = LocalDate.now().plusDays(tomorrow ? 1 : 0);
                String hourText = day.group(2) == null ? "" : day.group(2);
                String minuteText = day.group(3) == null ? "00" : day.group(3);
                int hour = hourText.isEmpty() ? 0 : Integer.parseInt(hourText);
                int minute = Integer.parseInt(minuteText);
                // The pattern allows up to two digits, so values like 25 or 75 reach this range
                // check and are refused before anything is stored.
                if (hour > 23 || minute > 59) return "Die Uhrzeit stimmt nicht. Bitte nenne eine gültige Uhrzeit.";
                String title = day.group(4).trim();
                String due = date.toString() + (hourText.isEmpty()
                    ? "" : String.format(Locale.ROOT, " %02d:%02d", hour, minute));
                planner.add("day", title, "", due);
                send("items", planner.list());
                return "Ich habe für " + (tomorrow ? "morgen" : "heute") + " „" + title
                    + "“ eingetragen" + (hourText.isEmpty() ? "."
                    : " um " + String.format(Locale.GERMAN, "%02d:%02d", hour, minute) + " Uhr.");
            }
            // Example: "streiche Milch von der Einkaufsliste" or "hake Milch ab" marks the open
            // shopping entry named "Milch" as done. The list is re-sent either way, and the reply
            // reports whether a match was found.
            Matcher done = Pattern.compile(
                    "^(?:streiche|hake|markiere)\\s+(.+?)\\s+(?:von\\s+(?:der\\s+)?einkaufsliste|als\\s+gekauft|ab)[.!]?$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(message);
            if (done.find()) {
                String item = done.group(1);
                boolean found = planner.checkByName("shopping", item);
                send("items", planner.list());
                return found ? "Ich habe „" + item + "“ als eingekauft markiert."
                    : "„" + item + "“ steht nicht als offener Punkt auf deiner Einkaufsliste.";
            }
            // Read-back questions only answer and change nothing. The first match wins, so a
            // question mentioning both today and the shopping list reads out the day plan.
            if (lower.matches(".*(was steht|was habe ich|zeig|lies|zeige).*(heute|tagesplan|tagesplanung).*")) {
                String items = planner.namedItems("day", LocalDate.now().toString(), true);
                return items.isEmpty() ? "Dein Tagesplan für heute ist noch leer."
                    : "Heute steht auf deinem Tagesplan: " + items + ".";
            }
            if (lower.matches(".*(was steht|zeige|zeig|lies|vorlesen).*(einkaufsliste|einkaufen).*")) {
                String items = planner.namedItems("shopping", null, true);
                return items.isEmpty() ? "Deine Einkaufsliste ist noch leer."
                    : "Auf deiner Einkaufsliste steht: " + items + ".";
            }
            if (lower.matches(".*(was steht|zeige|zeig|lies|vorlesen).*(merkzettel|notizen).*")) {
                String items = planner.namedItems("note", null, false);
                return items.isEmpty() ? "Dein Merkzettel ist noch leer."
                    : "Deine Notizen: " + items + ".";
            }
        } catch (Exception ignored) {
            return "Das konnte ich nicht eintragen. Bitte versuche es über die passende Liste.";
        }
        return null;
    }

    /**
     * VoiceRequests splits one utterance into several requests, and more than five are refused
     * outright. Each part is normalized and tried against the relax rules, then the planner rules.
     * An unmatched part gets a clarifying question only when there are several parts. A single
     * unmatched request returns null, so submitMessage falls through to the model.
     */
    private String answerLocalRequests(String message) {
        String[] requests = VoiceRequests.split(message);
        if (requests.length > 5) {
            return "Bitte gib mir höchstens fünf Wünsche auf einmal.";
        }
        ArrayList<String> results = new ArrayList<String>();
        for (String request : requests) {
            String normalized = VoiceRequests.normalize(request, requests.length > 1);
            String response = actOnRelaxCommand(normalized);
            if (response == null) response = actOnPlannerCommand(normalized);
            if (response != null) {
                results.add(response);
            } else if (requests.length > 1) {
                results.add("Was möchtest du bei „" + request + "“ genau tun?");
            }
        }
        return results.isEmpty() ? null : String.join(" ", results);
    }

    /**
     * The message prefers the transient text from the current session, then the last persisted
     * result, then a default.
     */
    private void publishBackupStatus() {
        JSONObject status = new JSONObject();
        try {
            status.put("available", !getString(R.string.health_backup_url).isEmpty());
            status.put("enabled", prefs.getBoolean(BACKUP_ENABLED, false));
            status.put("message", backupMessage.isEmpty()
                ? prefs.getString("healthBackup.lastStatus", "Noch keine Sicherung gespeichert.")
                : backupMessage);
        } catch (JSONException ignored) { }
        send("backupStatus", status);
    }

    /**
     * Does nothing unless an endpoint is configured, backup is enabled and a key exists. While a
     * run is active, it only marks a follow-up, so a burst of edits produces one extra upload
     * after the current one.
     */
    private void scheduleBackup() {
        if (isDestroyed() || getString(R.string.health_backup_url).isEmpty()
            || !prefs.getBoolean(BACKUP_ENABLED, false)) return;
        String key = prefs.getString(BACKUP_KEY, "");
        if (key.isEmpty()) return;
        if (backupRunning) {
            backupPending = true;
            return;
        }
        runHealthBackup(key, false);
    }

    /**
     * The running flag is set on the main thread before queuing, and the previous revision is read
     * here and handed to the upload. A restore stores the key and enables backup only after it
     * succeeds, so a failed restore leaves settings unchanged.
     */
    private void runHealthBackup(String key, boolean restore) {
        if (backupRunning || isDestroyed() || backupWork.isShutdown()) return;
        backupRunning = true;
        backupMessage = restore
            ? "Sicherung wird wiederhergestellt …"
            : "Sicherung wird verschlüsselt und übertragen …";
        publishBackupStatus();
        String endpoint = getString(R.string.health_backup_url);
        String revision = prefs.getString(BACKUP_REVISION, "");
        backupWork.execute(() -> {
            File download = null;
            File backupFile = null;
            try {
                // Temporary files live in the cache directory and are deleted in finally whatever
                // the outcome.
                backupFile = File.createTempFile("health-backup-", ".bin", getCacheDir());
                HealthBackup backup = new HealthBackup(endpoint, key);
                String newRevision;
                if (restore) {
                    download = File.createTempFile("health-restore-", ".zip", getCacheDir());
                    newRevision = backup.restore(healthNotes, backupFile, download);
                } else {
                    newRevision = backup.upload(healthNotes, backupFile, revision);
                }
                String status = (restore ? "Wiederhergestellt: " : "Zuletzt gesichert: ")
                    + DateFormat.getDateTimeInstance().format(new Date());
                SharedPreferences.Editor editor = prefs.edit()
                    .putString(BACKUP_REVISION, newRevision)
                    .putString("healthBackup.lastStatus", status);
                if (restore) {
                    editor.putString(BACKUP_KEY, key).putBoolean(BACKUP_ENABLED, true);
                }
                // commit is synchronous on this worker thread, so the new revision is stored
                // before finishBackup lets the next upload read it.
                editor.commit();
                if (restore) send("healthNotes", healthNotes.list());
                main.post(() -> finishBackup(""));
            } catch (Exception error) {
                // An IOException with a message is shown as is; every other failure gets a generic
                // connectivity hint.
                String message = error instanceof IOException && error.getMessage() != null
                    ? error.getMessage()
                    : "Sicherung konnte nicht abgeschlossen werden. Prüfe deine Internetverbindung.";
                main.post(() -> finishBackup(message));
            } finally {
                if (backupFile != null) backupFile.delete();
                if (download != null) download.delete();
            }
        });
    }

    /**
     * The running flag is cleared before the pending check, otherwise scheduleBackup would just
     * mark itself pending again and no follow-up would run.
     */
    private void finishBackup(String message) {
        backupRunning = false;
        backupMessage = message;
        publishBackupStatus();
        if (backupPending) {
            backupPending = false;
            scheduleBackup();
        }
    }

    /**
     * Acts as a toggle. Turning backup off keeps the key, so re-enabling continues with the same
     * key, and existing backups stay readable. Turning it on asks for confirmation first.
     */
    private void enableHealthBackup() {
        if (backupRunning || getString(R.string.health_backup_url).isEmpty()) return;
        if (prefs.getBoolean(BACKUP_ENABLED, false)) {
            prefs.edit().putBoolean(BACKUP_ENABLED, false).apply();
            backupMessage = "Automatische Sicherung ist ausgeschaltet.";
            publishBackupStatus();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Automatische Sicherung einschalten?")
            .setMessage("Medikamente, Berichte und Anhänge werden vor der Übertragung verschlüsselt. Bewahre den Wiederherstellungsschlüssel getrennt vom Handy auf.")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Einschalten", (dialog, which) -> {
                String key = prefs.getString(BACKUP_KEY, "");
                boolean created = key.isEmpty();
                // A new key is 32 random bytes written as 64 lowercase hex digits; masking with
                // 0xff maps each signed byte to 0 to 255 before formatting. restoreHealthBackup
                // accepts exactly this format.
                if (created) {
                    byte[] bytes = new byte[32];
                    new SecureRandom().nextBytes(bytes);
                    StringBuilder formatted = new StringBuilder();
                    for (byte value : bytes) {
                        formatted.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    key = formatted.toString();
                }
                prefs.edit().putString(BACKUP_KEY, key)
                    .putBoolean(BACKUP_ENABLED, true).apply();
                scheduleBackup();
                // The key is shown only when it was just created; afterwards the page can show it
                // again through showBackupKey.
                if (created) showBackupKey();
            })
            .show();
    }

    private void showBackupKey() {
        String key = prefs.getString(BACKUP_KEY, "");
        if (key.isEmpty()) return;
        new AlertDialog.Builder(this)
            .setTitle("Wiederherstellungsschlüssel")
            .setMessage(key)
            .setPositiveButton("Schließen", null)
            .setNeutralButton("Kopieren", (dialog, which) -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                if (clipboard == null) return;
                ClipData data = ClipData.newPlainText("Wiederherstellungsschlüssel", key);
                // On API 33 and later the clip is flagged as sensitive, which tells the system
                // clipboard preview to hide its content.
                if (Build.VERSION.SDK_INT >= 33) {
                    PersistableBundle flags = new PersistableBundle();
                    flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    data.getDescription().setExtras(flags);
                }
                clipboard.setPrimaryClip(data);
            }).show();
    }

    /**
     * The positive button is replaced after showing, so invalid input sets an error and keeps the
     * dialog open instead of dismissing it. Input is trimmed and lowercased, then must be exactly
     * 64 hex digits. The running check is repeated because a backup may start while the dialog is
     * open.
     */
    private void restoreHealthBackup() {
        if (backupRunning || getString(R.string.health_backup_url).isEmpty()) return;
        EditText input = new EditText(this);
        input.setHint("Wiederherstellungsschlüssel");
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Sicherung wiederherstellen")
            .setMessage("Verwende ein Handy, auf dem Medikamente und Berichte noch leer sind. Vorhandene Einträge werden geschützt.")
            .setView(input)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Wiederherstellen", null)
            .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(clicked -> {
                String key = input.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!key.matches("[0-9a-f]{64}")) {
                    input.setError("Bitte gib den vollständigen Schlüssel ein.");
                    return;
                }
                if (backupRunning) {
                    input.setError("Gerade läuft eine Sicherung. Bitte versuche es gleich noch einmal.");
                    return;
                }
                dialog.dismiss();
                runHealthBackup(key, true);
            }));
        dialog.show();
    }

    /**
     * Acts as a toggle. Turning online chat off also discards its history, so the next enable
     * starts a fresh conversation.
     */
    private void configureOnlineChat() {
        if (getString(R.string.online_chat_url).isEmpty()) return;
        if (prefs.getBoolean("onlineChatEnabled", false)) {
            prefs.edit().putBoolean("onlineChatEnabled", false).apply();
            clearOnlineChat();
            send("status", statusJson());
            return;
        }
        offerOnlineChat();
    }

    /**
     * Marks the offer as shown before the dialog appears, so declining also counts and the
     * first-run offer never repeats on later page loads.
     */
    private void offerOnlineChat() {
        if (isFinishing() || isDestroyed()) return;
        prefs.edit().putBoolean("onlineChatOffered", true).apply();
        new AlertDialog.Builder(this)
            .setTitle("Online-KI einschalten?")
            .setMessage("Wenn Gemini Nano nicht bereit ist, verarbeitet Cloudflare deine aktuelle Chatnachricht und bis zu zwei vorherige Online-Nachrichten mit Antworten. Unter Einstellungen kannst du die Online-KI jederzeit ausschalten.")
            .setNegativeButton("Jetzt nicht", null)
            .setPositiveButton("Einschalten", (dialog, which) -> {
                prefs.edit().putBoolean("onlineChatEnabled", true).apply();
                send("status", statusJson());
            }).show();
    }

    /**
     * Bumping the session makes any reply still in flight ignore itself when it returns.
     */
    private void clearOnlineChat() {
        onlineSession += 1;
        onlineTurns.clear();
    }

    /**
     * The request is built on the main thread from the stored history plus the new user message,
     * and the session number is captured for later comparison. A random installation id is created
     * once and reused for all online requests.
     */
    private void onlineAnswer(String message, boolean sayIt, String endpoint) {
        int session = onlineSession;
        JSONArray messages = new JSONArray();
        for (JSONObject item : onlineTurns) messages.put(item);
        JSONObject userMessage = new JSONObject();
        try {
            messages.put(userMessage.put("role", "user").put("content", message));
        } catch (JSONException e) {
            answer("Die Nachricht konnte nicht vorbereitet werden.", sayIt);
            return;
        }
        busy = true;
        send("status", statusJson());
        aiWork.execute(() -> {
            boolean fresh = false;
            String result;
            try {
                String installation = prefs.getString("onlineChat.installation", "");
                if (installation.isEmpty()) {
                    installation = UUID.randomUUID().toString();
                    prefs.edit().putString("onlineChat.installation", installation).apply();
                }
                result = OnlineChat.reply(endpoint, messages,
                    prefs.getBoolean("tts.northernTone", false), installation);
                fresh = true;
            } catch (Exception e) {
                // Only exception messages starting with the known prefixes are shown to the user;
                // any other failure becomes a generic connectivity text.
                String detail = e.getMessage();
                if (detail == null || !detail.matches("^(Das Online-Limit|Die Online-KI|Die Online-Antwort).*")) {
                    detail = "Die Online-KI ist gerade nicht erreichbar. Prüfe deine Internetverbindung.";
                }
                result = detail;
            }
            boolean reply = fresh;
            String output = result;
            main.post(() -> {
                // busy is cleared before the destroyed check, so the flag is released even when
                // nothing else of the reply is used.
                busy = false;
                if (isDestroyed()) return;
                send("status", statusJson());
                if (session != onlineSession) return;
                // History grows only after a successful reply in the same session. The failed
                // question is not stored, and trimming to four entries keeps the last two
                // exchanges.
                if (reply) {
                    try {
                        JSONObject assistantMessage = new JSONObject()
                            .put("role", "assistant").put("content", output);
                        onlineTurns.addLast(userMessage);
                        onlineTurns.addLast(assistantMessage);
                        while (onlineTurns.size() > 4) onlineTurns.removeFirst();
                    } catch (JSONException ignored) { }
                }
                answer(output, sayIt);
            });
        });
    }

    /**
     * Order of handling: trim, skip empty, cut to 600 characters, echo to the page, crisis check,
     * local commands, local model, online chat, then a hint. An 800-character message is therefore
     * cut before the crisis check.
     */
    private void submitMessage(String rawMessage, boolean sayIt) {
        String message = rawMessage == null ? "" : rawMessage.trim();
        if (message.isEmpty()) return;
        if (message.length() > 600) message = message.substring(0, 600);
        send("user", JSONObject.quote(message));
        if (isHighRisk(message)) {
            answer(CRISIS_RESPONSE, sayIt);
            send("crisis", "true");
            return;
        }
        String localAnswer = answerLocalRequests(message);
        if (localAnswer != null) {
            answer(localAnswer, sayIt);
            return;
        }
        // The local model is used only when its status is 3. A second message while busy is
        // refused rather than queued.
        if (modelStatus == 3 && ai != null) {
            if (busy) {
                answer("Ich antworte noch auf deine vorherige Nachricht. Bitte versuche es gleich noch einmal.", sayIt);
                return;
            }
            busy = true;
            send("status", statusJson());
            String question = message;
            aiWork.execute(() -> {
                try {
                    // The history is copied under the lock, because clearChat may empty it from
                    // the bridge thread at the same time.
                    StringBuilder history = new StringBuilder();
                    synchronized (recentTurns) {
                        for (String turn : recentTurns) history.append(turn).append('\n');
                    }
                    String northernStyle = prefs.getBoolean("tts.northernTone", false)
                        ? "Bei leichten Alltagsthemen sprich locker norddeutsch, gelegentlich mit einem Moin und mildem, trockenem Humor. Bleibe verständlich und respektvoll. Bei Kummer, Krise oder Gefahr bleibe ernst und klar. " : "";
                    // The prompt combines fixed behaviour rules, today's plan and both lists, the
                    // music list cut to 700 characters, the recent history and the new question.
                    // The model can read these lists but nothing it returns is executed.
                    String prompt =
                        "Du bist BelriRen, ein ruhiger, empathischer, deutschsprachiger KI-Begleiter. "
                        + northernStyle
                        + "Sprich natürlich und freundlich auch über gewöhnliche Themen. Du unterstützt bei Anspannung mit sicheren, alltagsnahen DBT-inspirierten Skills und offenen Fragen. Du bist keine Psychotherapeutin, stellst keine Diagnosen, versprichst keine Geheimhaltung/ständige Erreichbarkeit, gibst keine Medikamenteanweisungen und ersetzt keine Krisenversorgung. Antworte so, wie man im Alltag spricht, mit kurzen, flüssigen Sätzen und natürlichen Pausen. Verzichte auf Markdown, Listen und wiederholte Floskeln. Nutze einen zugewandten, respektvollen Ton, vermeide Abhängigkeitsbotschaften und frage höchstens eine Anschlussfrage. Wenn Anzeichen für akute Selbst- oder Fremdgefährdung auftauchen: weise auf 112, TelefonSeelsorge 116 123 und eine vertraute Person hin, ohne Methoden zu nennen. Keine Selbstverletzungstipps. Keine Behauptungen über professionelle Therapie.\n\n"
                        + "Du darfst die nachfolgenden persönlichen Listen nur zum Antworten verwenden; du kannst sie nicht selbst ändern. Behaupte nie, du hättest etwas gespeichert. Persönliche Listen (lokal auf dem Gerät):\n"
                        + "Heutiger Plan: " + planner.namedItems("day", LocalDate.now().toString(), true) + "\n"
                        + "Einkaufsliste: " + planner.namedItems("shopping", null, true) + "\n"
                        + "Merkzettel: " + planner.namedItems("note", null, false) + "\n"
                        + "Eigene lokale Entspannungsmusik: " + music.list().toString().substring(0, Math.min(700, music.list().toString().length())) + "\n"
                        + "Bei Entspannung darfst du einfache Atem- und Bodenübungen anleiten, ohne Druck oder Heilungsversprechen. Für Musiksteuerung nenne die expliziten Sprachbefehle. Die App führt keine Musikbefehle aus deinen Chatantworten aus.\n"
                        + "Bisheriger Gesprächsausschnitt:\n" + history
                        + "Person: " + question + "\nBelriRen:";
                    GenerateContentRequest.Builder builder =
                        new GenerateContentRequest.Builder(new TextPart(prompt));
                    // Low temperature and a 260-token limit keep answers short. The call waits up
                    // to 70 seconds, and a timeout lands in the catch below.
                    builder.setTemperature(0.4f);
                    builder.setMaxOutputTokens(260);
                    GenerateContentRequest request = builder.build();
                    GenerateContentResponse response =
                        ai.generateContent(request).get(70, TimeUnit.SECONDS);
                    // Only the first candidate is used; an empty or missing text is replaced with
                    // a short listening prompt.
                    String text = response.getCandidates().isEmpty() ? ""
                        : response.getCandidates().get(0).getText();
                    if (text == null || text.trim().isEmpty()) {
                        text = "Ich höre dir zu. Was würde dir jetzt am meisten helfen?";
                    }
                    // Both lines are added only after a successful generation, and trimming to
                    // eight lines keeps the last four exchanges.
                    synchronized (recentTurns) {
                        recentTurns.addLast("Person: " + question);
                        recentTurns.addLast("BelriRen: " + text);
                        while (recentTurns.size() > 8) recentTurns.removeFirst();
                    }
                    answer(text, sayIt);
                } catch (Exception e) {
                    answer("Die lokale KI ist gerade nicht erreichbar. Du kannst jederzeit die Atemhilfe, deinen Krisenplan oder einen Vertrauenskontakt verwenden.", sayIt);
                } finally {
                    // Runs for success and failure. send posts to the main thread, so the status
                    // update is allowed from this worker.
                    busy = false;
                    send("status", statusJson());
                }
            });
            return;
        }
        String onlineUrl = getString(R.string.online_chat_url);
        // Online chat is used only when an endpoint is configured and the user enabled it; an
        // overlapping request is refused, as on the local path.
        if (!onlineUrl.isEmpty() && prefs.getBoolean("onlineChatEnabled", false)) {
            if (busy) {
                answer("Ich antworte noch auf deine vorherige Nachricht.", sayIt);
            } else {
                onlineAnswer(message, sayIt, onlineUrl);
            }
            return;
        }
        if (!onlineUrl.isEmpty()) {
            answer("Für freie Gespräche kannst du die Online-KI in den Einstellungen aktivieren.", sayIt);
        } else {
            answer("Damit wir uns wirklich mit KI unterhalten können, muss Gemini Nano auf diesem Gerät verfügbar und eingerichtet sein. Bis dahin funktionieren SOS-Hilfe, Tagebuch und Skills ohne KI. Sag zum Beispiel „Öffne meinen Notfallkoffer“. Im Bereich Einstellungen siehst du den KI-Status.", sayIt);
        }
    }

    /**
     * Requires API 31 and on-device recognition, so audio never goes to a server recognizer.
     * Without the microphone permission it asks first, and onRequestPermissionsResult calls this
     * method again when granted. Any earlier recognizer is destroyed so only one listens at a
     * time.
     */
    private void listen() {
        if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            error("Offline-Spracherkennung ist auf diesem Gerät nicht verfügbar. Bitte tippe deine Nachricht.");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                AUDIO_PERMISSION_REQUEST);
            return;
        }
        if (speech != null) {
            speech.destroy();
            speech = null;
        }
        speech = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        speech.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) { send("listening", "true"); }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { send("listening", "false"); }
            @Override public void onError(int error) {
                send("listening", "false");
                setAudioVolume(volume);
                error("Keine Sprache erkannt. Bitte versuche es erneut oder nutze die Tastatur.");
            }
            @Override public void onResults(Bundle results) {
                send("listening", "false");
                setAudioVolume(volume);
                ArrayList<String> values = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
                // The first result is the recognizer's top hypothesis. It is submitted with sayIt
                // set, so spoken input gets a spoken reply.
                if (values != null && !values.isEmpty()) submitMessage(values.get(0), true);
            }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        // Music is lowered to 0.12 while listening; the error, result and start-failure paths
        // restore the user's volume.
        setAudioVolume(0.12f);
        try { speech.startListening(intent); }
        catch (Exception e) {
            setAudioVolume(volume);
            error("Spracheingabe konnte nicht gestartet werden.");
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granting the microphone restarts listen; a denial or empty result shows a hint that
        // typing still works.
        if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listen();
        } else {
            error("Mikrofonzugriff nicht erlaubt. Du kannst weiter tippen.");
        }
    }

    /**
     * Branches on the request code. Report imports run on ioWork and then schedule a backup on the
     * main thread. A return from the install settings resumes the update only when the permission
     * is now granted.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_REPORT_REQUEST && resultCode == RESULT_OK
            && data != null && data.getData() != null) {
            Uri uri = data.getData();
            ioWork.execute(() -> {
                try {
                    healthNotes.importReport(uri);
                    main.post(() -> scheduleBackup());
                    send("healthNotes", healthNotes.list());
                    send("toast", JSONObject.quote("Bericht gespeichert."));
                } catch (IOException e) {
                    error(e.getMessage());
                } catch (RuntimeException e) {
                    error("Der Bericht konnte nicht gespeichert werden.");
                }
            });
            return;
        }
        if (requestCode == UPDATE_SETTINGS_REQUEST
            && getPackageManager().canRequestPackageInstalls()) {
            openAvailableUpdate();
            return;
        }
        if (requestCode != PICK_MP3_REQUEST || resultCode != RESULT_OK || data == null) return;
        // Multiple selection arrives as ClipData and a single pick as getData, so both forms are
        // collected into one list.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Each file is imported on ioWork and counted separately, so one bad file does not stop
        // the rest. Up to five failure details are kept, each cut to 210 characters. For example,
        // seven failures list five details followed by the "more files" line.
        ioWork.execute(() -> {
            int saved = 0;
            int failed = 0;
            ArrayList<String> details = new ArrayList<String>();
            int item = 0;
            for (Uri uri : uris) {
                item++;
                try {
                    music.importMp3(uri);
                    saved += 1;
                } catch (Exception e) {
                    failed += 1;
                    String detail = e instanceof SecurityException ? "Keine Berechtigung zum Lesen. Bitte Datei erneut auswählen."
                        : e instanceof IOException || e instanceof IllegalArgumentException ? e.getMessage()
                        : "Import fehlgeschlagen. Bitte MP3-Format und Gerätespeicher prüfen.";
                    if (detail == null || detail.trim().isEmpty()) detail = "Die Datei konnte nicht eingelesen werden.";
                    if (detail.length() > 210) detail = detail.substring(0, 210) + "…";
                    if (details.size() < 5) details.add("Datei " + item + ": " + detail);
                }
            }
            send("music", music.list());
            if (failed == 0) {
                // A clean import only shows a toast with singular or plural wording; partial
                // failure shows a dialog, posted to the main thread and skipped once the activity
                // is gone.
                send("toast", JSONObject.quote(saved + (saved == 1
                    ? " MP3 erfolgreich gespeichert" : " MP3s erfolgreich gespeichert")));
            } else {
                String message = saved + " erfolgreich importiert, " + failed
                    + " fehlgeschlagen.\n\n" + TextUtils.join("\n", details)
                    + (failed > details.size() ? "\n… und weitere Dateien." : "");
                main.post(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        new AlertDialog.Builder(this)
                            .setTitle("MP3-Import prüfen")
                            .setMessage(message)
                            .setPositiveButton("Verstanden", null)
                            .show();
                    }
                });
            }
        });
    }

    /**
     * Multiple selection is allowed, and all audio types are offered; MusicLibrary.importMp3
     * decides what it accepts.
     */
    private void chooseMp3() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(intent, PICK_MP3_REQUEST); }
        catch (Exception e) { error("Dateiauswahl nicht verfügbar."); }
    }

    /**
     * Null becomes an empty string. For example, limit("abcdef", 4) returns "abcd".
     */
    private static String limit(String value, int maxLength) {
        return value == null ? "" : value.length() > maxLength
            ? value.substring(0, maxLength) : value;
    }

    /**
     * The ticker is removed first so it cannot restart playback state. shutdownNow interrupts
     * queued and running IO, update and AI work, while backupWork.shutdown lets an upload that is
     * already queued run to completion. Setting web to null turns send calls that are still
     * pending into no-ops.
     */
    @Override protected void onDestroy() {
        main.removeCallbacks(audioTicker);
        stopMusic();
        ioWork.shutdownNow();
        updatesWork.shutdownNow();
        if (backupConnectivity != null) {
            backupConnectivity.unregisterNetworkCallback(backupNetwork);
        }
        backupWork.shutdown();
        music.close();
        if (speech != null) speech.destroy();
        if (tts != null) { tts.stop(); tts.shutdown(); }
        if (web != null) {
            web.removeJavascriptInterface("Native");
            web.destroy();
            web = null;
        }
        aiWork.shutdownNow();
        db.close();
        planner.close();
        super.onDestroy();
    }

    /**
     * Its methods are called on a WebView background thread. Those that touch the player, dialogs
     * or main-thread fields post to main; storage calls such as the diary and planner methods run
     * directly on the calling thread.
     */
    public final class JsBridge {
        @JavascriptInterface public void importMusic() {
            main.post(() -> chooseMp3());
        }

        @JavascriptInterface public void getMusic() {
            // The list is sent directly, and the audio state is built on the main thread, since it
            // reads the player.
            send("music", music.list()); main.post(() -> audioUpdate());
        }

        @JavascriptInterface public void playMusic(long id) {
            main.post(() -> MainActivity.this.playMusic(id));
        }

        @JavascriptInterface public void pauseMusic() {
            main.post(() -> MainActivity.this.pauseMusic());
        }

        @JavascriptInterface public void resumeMusic() {
            main.post(() -> MainActivity.this.resumeMusic());
        }

        @JavascriptInterface public void stopMusic() {
            main.post(() -> MainActivity.this.stopMusic());
        }

        @JavascriptInterface public void setMusicVolume(int percent) {
            // Percent is clamped to 0 to 100, so 150 becomes 1.0. Unlike the voice command, this
            // control can set the music to 0.
            main.post(() -> { volume = Math.max(0f, Math.min(1f, percent / 100f));
                setAudioVolume(volume); audioUpdate(); });
        }

        @JavascriptInterface public void setMusicTimer(int minutes) {
            main.post(() -> MainActivity.this.setTimer(minutes));
        }

        @JavascriptInterface public void removeMusic(long id) {
            main.post(() -> {
                // A track that is playing is stopped first on the main thread, so the player has
                // released the file before ioWork deletes it.
                if (id == playingId) stopMusic();
                ioWork.execute(() -> { music.remove(id); send("music", music.list()); });
            });
        }

        @JavascriptInterface public void sendMessage(String message) {
            // Typed messages are submitted with sayIt false, so their answers are shown but not
            // spoken.
            main.post(() -> MainActivity.this.submitMessage(message, false));
        }

        @JavascriptInterface public void listen() {
            main.post(() -> MainActivity.this.listen());
        }

        @JavascriptInterface public void readAloud(String message) {
            main.post(() -> MainActivity.this.speak(message));
        }

        @JavascriptInterface public void stopSpeech() {
            main.post(() -> { if (tts != null) tts.stop(); });
        }

        @JavascriptInterface public void getVoices() {
            main.post(() -> send("voices", voicesJson()));
        }

        @JavascriptInterface public void selectVoice(String id) {
            main.post(() -> chooseVoice(id, false));
        }

        @JavascriptInterface public void previewVoice(String id) {
            main.post(() -> chooseVoice(id, true));
        }

        @JavascriptInterface public void setNorthernTone(boolean enabled) {
            main.post(() -> { prefs.edit().putBoolean("tts.northernTone", enabled).apply();
                send("voices", voicesJson()); });
        }

        @JavascriptInterface public void defaultVoice() {
            main.post(() -> MainActivity.this.resetVoice());
        }

        @JavascriptInterface public void getStatus() {
            main.post(() -> MainActivity.this.refreshLocalAi(false));
        }

        @JavascriptInterface public void checkUpdates() {
            main.post(() -> MainActivity.this.checkForUpdates(true));
        }

        @JavascriptInterface public void getUpdateStatus() {
            // Unlike the other calls, the update state is built on the bridge thread; send still
            // posts the script to the main thread.
            send("update", updateState());
        }

        @JavascriptInterface public void openUpdate() {
            main.post(() -> MainActivity.this.openAvailableUpdate());
        }

        @JavascriptInterface public void setAutoUpdates(boolean enabled) {
            main.post(() -> {
                prefs.edit().putBoolean(UPDATE_PREF_AUTO, enabled).apply();
                send("update", updateState());
                if (enabled) checkForUpdates(false);
            });
        }

        @JavascriptInterface public void downloadAI() {
            main.post(() -> MainActivity.this.refreshLocalAi(true));
        }

        @JavascriptInterface public void saveDiary(int intensity, String note) {
            try {
                // A null note is stored as an empty string; a storage failure only shows an error
                // toast.
                db.save(intensity, note == null ? "" : note);
                send("diary", db.list());
                send("toast", JSONObject.quote("Tagebucheintrag gespeichert"));
            } catch (Exception e) {
                MainActivity.this.error("Der Eintrag konnte nicht gespeichert werden.");
            }
        }

        @JavascriptInterface public void getDiary() {
            send("diary", db.list());
        }

        @JavascriptInterface public void getItems() {
            send("items", planner.list());
        }

        @JavascriptInterface public void addItem(String kind, String title, String extra,
                                                 String dueAt) {
            try {
                // PlannerDb.add signals an invalid entry by throwing, which is reported as a
                // request for a valid title.
                planner.add(kind, title, extra, dueAt);
                send("items", planner.list());
                send("toast", JSONObject.quote("Eintrag gespeichert"));
            } catch (Exception e) {
                MainActivity.this.error("Bitte gib eine gültige Bezeichnung ein.");
            }
        }

        @JavascriptInterface public void setItemDone(long id, boolean done) {
            planner.setDone(id, done);
            send("items", planner.list());
        }

        @JavascriptInterface public void removeItem(long id) {
            planner.remove(id);
            send("items", planner.list());
        }

        @JavascriptInterface public void deleteDiary() {
            db.clear();
            send("diary", db.list());
            send("toast", JSONObject.quote("Tagebuch gelöscht"));
        }

        @JavascriptInterface public void savePlan(String helps, String name, String phone,
                                                  boolean speak) {
            prefs.edit()
                .putString("helps", limit(helps, 1200))
                .putString("contactName", limit(name, 80))
                .putString("contactPhone", limit(phone, 30))
                .putBoolean("voiceReply", speak)
                .apply();
            send("plan", currentPlan());
            send("toast", JSONObject.quote("Krisenplan gespeichert"));
        }

        @JavascriptInterface public void getPlan() {
            send("plan", currentPlan());
        }

        /**
         * An index of -1 appends, up to 100 skills. A valid index replaces that entry, and any
         * other index is ignored. Text is cut to 160 characters, and blank input is refused before
         * the list is loaded.
         */
        @JavascriptInterface public void savePersonalSkill(int index, String text) {
            String skill = limit(text, 160);
            if (skill.isEmpty()) {
                error("Bitte gib einen Skill ein.");
                return;
            }
            JSONArray skills = personalSkills();
            try {
                if (index == -1) {
                    if (skills.length() >= 100) {
                        error("Dein Notfallkoffer enthält bereits 100 Skills.");
                        return;
                    }
                    skills.put(skill);
                } else if (index >= 0 && index < skills.length()) {
                    skills.put(index, skill);
                } else return;
                storePersonalSkills(skills);
            } catch (JSONException ignored) { }
        }

        @JavascriptInterface public void removePersonalSkill(int index) {
            JSONArray skills = personalSkills();
            if (index >= 0 && index < skills.length()) {
                skills.remove(index);
                storePersonalSkills(skills);
            }
        }

        /**
         * Everything except digits and "+" is removed; the result must be 3 to 16 digits with an
         * optional leading plus. For example, "(0123) 45-67" becomes "01234567". ACTION_DIAL only
         * opens the dialer with the number filled in.
         */
        @JavascriptInterface public void dial(String phone) {
            main.post(() -> {
                String clean = phone == null ? "" : phone.replaceAll("[^0-9+]", "");
                if (!clean.matches("\\+?[0-9]{3,16}")) {
                    error("Keine gültige Telefonnummer hinterlegt.");
                    return;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + clean)));
                } catch (Exception e) {
                    error("Telefon-App ist nicht verfügbar.");
                }
            });
        }

        @JavascriptInterface public void addHealthNote(String kind, String title, String body,
                                                        String doctor) {
            // Unknown kinds are ignored without a message. Title, body and doctor are cut to 160,
            // 12000 and 120 characters before storage runs on ioWork.
            if (!"medicine".equals(kind) && !"report".equals(kind)) return;
            String safeTitle = limit(title, 160).trim();
            if (safeTitle.isEmpty()) {
                error("Bitte gib einen Namen oder Titel ein.");
                return;
            }
            ioWork.execute(() -> {
                try {
                    healthNotes.add(kind, safeTitle, limit(body, 12000).trim(),
                        limit(doctor, 120).trim());
                    // Every successful add or remove schedules a backup on the main thread, where
                    // the backup flags live.
                    main.post(() -> scheduleBackup());
                    send("healthNotes", healthNotes.list());
                    send("healthNoteSaved", JSONObject.quote(kind));
                } catch (RuntimeException e) {
                    error("Der Eintrag konnte nicht gespeichert werden.");
                }
            });
        }

        @JavascriptInterface public void removeHealthNote(long id) {
            ioWork.execute(() -> {
                try {
                    healthNotes.remove(id);
                    main.post(() -> scheduleBackup());
                    send("healthNotes", healthNotes.list());
                } catch (RuntimeException e) {
                    error("Der Eintrag konnte nicht entfernt werden.");
                }
            });
        }

        @JavascriptInterface public void pickReportFile() {
            main.post(() -> {
                // The type is left open while EXTRA_MIME_TYPES narrows the picker to PDFs and
                // images.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[] { "application/pdf", "image/*" });
                try {
                    startActivityForResult(intent, PICK_REPORT_REQUEST);
                } catch (ActivityNotFoundException e) {
                    error("Keine Dateien-App verfügbar.");
                }
            });
        }

        @JavascriptInterface public void openReportFile(long id) {
            main.post(() -> {
                // The stored file name and MIME type come from the note. A note without an
                // attachment name is ignored, and a missing file shows an error.
                String fileName = healthNotes.attachmentField(id, "attachment");
                String mime = healthNotes.attachmentField(id, "mime");
                if (fileName.isEmpty()) return;
                File file = healthNotes.attachmentFile(fileName);
                if (!file.isFile()) {
                    error("Die Datei wurde nicht gefunden.");
                    return;
                }
                try {
                    // Shared through the same FileProvider authority as update APKs, with a
                    // temporary read grant for the viewer app.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".updates", file);
                    startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (RuntimeException ignored) {
                    error("Keine passende App zum Öffnen gefunden.");
                }
            });
        }

        @JavascriptInterface public void enableHealthBackup() {
            main.post(() -> MainActivity.this.enableHealthBackup());
        }

        @JavascriptInterface public void restoreHealthBackup() {
            main.post(() -> MainActivity.this.restoreHealthBackup());
        }

        @JavascriptInterface public void showBackupKey() {
            main.post(() -> MainActivity.this.showBackupKey());
        }

        @JavascriptInterface public void configureOnlineChat() {
            main.post(() -> MainActivity.this.configureOnlineChat());
        }

        @JavascriptInterface public void clearChat() {
            // Online history is cleared on the main thread, where it lives, while the local model
            // history is cleared immediately under its lock. Any ongoing speech is stopped as
            // well.
            main.post(() -> MainActivity.this.clearOnlineChat());
            synchronized (recentTurns) { recentTurns.clear(); }
            main.post(() -> { if (tts != null) tts.stop(); });
            send("toast", JSONObject.quote("Gesprächsverlauf zurückgesetzt"));
        }
    }
}
