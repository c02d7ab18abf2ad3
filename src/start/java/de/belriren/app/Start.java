/*
 * Drives MainActivity inside Robolectric from a line-based script. open() prepares the simulated
 * device and starts the activity. run() turns each line into either a reflective call on the
 * page's Native bridge object or a simulated device answer, and settle() then drains the main
 * looper and the activity's executors. Output collects in the shared static out list, fed by
 * watch() and by the Page shadow, and take() returns and empties it. A Start must come from
 * open(), which clears that list and the FileProvider cache before the constructor runs.
 */
package de.belriren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs MainActivity under Robolectric, which is its host here, and plays its page and
 * its device. Each line from standard input is either a call as the page writes it, such as
 * {@code Native.addItem("shopping", "Milch", "", "")}, or the device's part:
 * {@code pick <file> <mime> ...}, {@code allow}, {@code deny}, {@code hear <words>} (no words: not
 * understood), {@code type <text>}, {@code press <button>}, {@code wait <seconds>},
 * {@code network}, {@code quit}. It prints every window.fromAndroid script, dialog, started
 * activity, spoken text and permission request, in order. The tests drive the app through it too.
 */
public class Start {
    /**
     * Also handed to onPageFinished by the constructor and by tests that replay a page load.
     */
    static final String PAGE = "file:///android_asset/index.html";
    /**
     * Fixed order in which watch() lists a dialog's buttons and in which showing() and press look
     * for a button.
     */
    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
    /**
     * Static so the Page shadow, which Robolectric creates with no reference to any Start, can log
     * into it through the static log().
     */
    private static final List<String> out = new ArrayList<>();
    /**
     * Maps each picked document's content URI string to {file path, MIME type}; Documents serves
     * from it. open() does not clear it, so URI numbering continues across sessions.
     */
    private static final HashMap<String, String[]> documents = new HashMap<>();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final TextToSpeech tts;
    private final Object bridge;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * A single thread apart from the main looper, on which bridge methods are invoked, so page
     * calls do not run on the main thread.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    /**
     * The dialog already logged, so watch() prints each dialog once.
     */
    private AlertDialog dialog;
    /**
     * permission is the request still waiting for allow or deny; seenPermission is the last one
     * logged, kept after permission is cleared so the same request is not logged and reopened.
     */
    private ShadowActivity.PermissionsRequest permission, seenPermission;
    /**
     * The pending startActivityForResult intent that the next pick, allow, deny or answer()
     * resolves.
     */
    private ShadowActivity.IntentForResult question;
    /**
     * How many entries of the TTS spoken list are already logged.
     */
    private int spoken;

    public static void main(String[] args) {
        // Running Session through JUnitCore lets RobolectricTestRunner build the simulated Android
        // environment. Failures go to standard error and the exit code is 1.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the session as a test, reading standard input until quit. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test public void run() throws Exception {
            Start app = open();
            // Prints what startup produced before reading the first line.
            System.out.print(app.take());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                // Blank lines and lines starting with '#' are skipped without echo. The '#' test
                // uses the untrimmed line, so an indented '#' line is still run.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    System.out.print(app.run(line.trim()));
                } catch (Exception e) {
                    // A failing line is reported and the session goes on with the next line.
                    System.out.println("error: " + e);
                }
            }
            // Takes the activity through its closing lifecycle after quit or end of input.
            app.controller.pause().stop().destroy();
        }
    }

    /** The device as the app finds it, then MainActivity started and its page loaded. */
    static Start open() throws Exception {
        // German is available with two German voices, one for Germany and one for Austria, of
        // different quality.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-nfh-local", Locale.GERMANY, Voice.QUALITY_HIGH,
            Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("de-at-x-ama-local", new Locale("de", "AT"),
            Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // The player knows each stored MP3's length, as at 128 kbit/s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // listFiles() returns null while the folder does not exist, which the loop treats as
            // no files.
            File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "relax_mp3").listFiles();
            for (File file : files == null ? new File[0] : files)
                if (DataSource.toDataSource(file.getAbsolutePath()).equals(source))
                    return new ShadowMediaPlayer.MediaInfo((int) (file.length() / 16), 0);
            return null;
        });
        Robolectric.setupContentProvider(Documents.class, "device.documents");
        // Each Robolectric device has new data folders: FileProvider forgets the last one's.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, reached by reflection.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // out is static, so output left over from an earlier session would otherwise show up in
        // the first take().
        out.clear();
        return new Start();
    }

    private Start() throws Exception {
        // setup() takes the activity through create, start and resume, with visibility.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        PackageInfo own = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // The app's own package is made to appear signed with the release certificate from
        // releaseCertificate().
        own.signingInfo = signedBy(releaseCertificate());
        // Relies on the WebView being the first child of the activity's content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The object the activity registered under the JavaScript name Native; run() calls its
        // methods reflectively.
        bridge = shadowOf(web).getJavascriptInterface("Native");
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports initialisation itself, so success is delivered here.
        // settle() then runs whatever that triggers before the page counts as loaded.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle();
        // Loading finishes only after the activity and speech engine are quiet, and the settle()
        // after it runs the activity's reaction to the loaded page.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        settle();
    }

    /** One line of the session: a call of the page or the device's part. Returns what it printed. */
    String run(String line) throws Exception {
        // Splits off the command word. Example: "wait 3" gives words[0] "wait" and rest "3".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        if (line.startsWith("Native.")) {
            int open = line.indexOf('(');
            // Skips the 7 characters of "Native.". Example: Native.addItem("shopping", "Milch",
            // "", "") gives name addItem, and the text between the parentheses, wrapped in
            // brackets, parses as a four-element JSON array.
            String name = line.substring(7, open);
            JSONArray args = new JSONArray("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]");
            for (Method method : bridge.getClass().getMethods()) {
                // Methods are matched by name and argument count only. If overloads share a count,
                // the first one getMethods() returns is used.
                if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Each JSON value is converted to the parameter's declared type: int, long or
                    // boolean where declared, otherwise a String, or null for a JSON null.
                    values[i] = type == int.class ? args.getInt(i) : type == long.class ? args.getLong(i)
                        : type == boolean.class ? args.getBoolean(i) : args.isNull(i) ? null : args.getString(i);
                }
                // get() blocks until the call returns. An exception thrown by the method comes
                // back wrapped and reaches the session's error line.
                bridgeThread.submit(() -> method.invoke(bridge, values)).get();
                settle();
                return take();
            }
            throw new IllegalArgumentException("Native has no " + name + " with " + args.length() + " arguments");
        }
        switch (words[0]) {
            case "pick": {
                // Arguments come in pairs of file path and MIME type. A trailing unpaired word is
                // ignored.
                String[] parts = rest.split("\\s+");
                Intent data = new Intent();
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    Uri uri = Uri.parse("content://device.documents/" + documents.size());
                    documents.put(uri.toString(), new String[] {parts[i], parts[i + 1]});
                    // One pair is answered as the intent's data; two or more become ClipData items
                    // in the order given. Example: "pick a.mp3 audio/mpeg b.mp3 audio/mpeg" yields
                    // a ClipData of two URIs.
                    if (parts.length == 2) data.setData(uri);
                    else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri));
                    else data.getClipData().addItem(new ClipData.Item(uri));
                }
                answer(Activity.RESULT_OK, data);
                break;
            }
            case "allow":
            case "deny": {
                boolean allow = words[0].equals("allow");
                // A pending runtime-permission request takes the answer. Without one, allow or
                // deny answers a pending settings screen by setting whether the app may install
                // packages.
                if (permission != null) {
                    if (allow) shadowOf(activity.getApplication()).grantPermissions(permission.requestedPermissions);
                    int[] results = new int[permission.requestedPermissions.length];
                    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    // Android answers through the request's activity result, which also ends the request.
                    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permission.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                    // Cleared before answering, so a later allow or deny falls to the
                    // install-setting branch unless watch() notes a new request.
                    permission = null;
                    answer(Activity.RESULT_OK, data);
                } else {
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allow);
                    answer(allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                break;
            }
            case "hear": {
                ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
                // Ready-for-speech is reported first, so the listener sees the same order as with
                // a real recognizer.
                recognizer.triggerOnReadyForSpeech(new Bundle());
                // "hear" with no words reports a no-match error. Otherwise the whole rest is the
                // single recognition result.
                if (rest.isEmpty()) recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
                else {
                    Bundle results = new Bundle();
                    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest)));
                    recognizer.triggerOnResults(results);
                }
                break;
            }
            case "type":
                ((EditText) shadowOf(showing(null)).getView()).setText(rest);
                break;
            case "press": {
                AlertDialog pressed = showing(rest);
                for (int which : BUTTONS) {
                    // Clicks every button of that dialog whose text matches, not just the first.
                    if (pressed.getButton(which).getText().toString().equals(rest)) pressed.getButton(which).performClick();
                }
                settle();
                // If the dialog is still open after the click and its field shows an error, the
                // error is printed, so rejected input is visible in the output.
                if (pressed.isShowing() && shadowOf(pressed).getView() instanceof EditText
                    && ((EditText) shadowOf(pressed).getView()).getError() != null)
                    log("field error: " + ((EditText) shadowOf(pressed).getView()).getError());
                break;
            }
            case "wait":
                // Time advances one second at a time, with settle() after each step, so timed
                // main-thread tasks and the background work they start alternate as on a device.
                // Example: "wait 3" makes three steps.
                for (int second = 0; second < Integer.parseInt(rest); second++) {
                    looper.idleFor(Duration.ofSeconds(1));
                    settle();
                }
                break;
            case "network":
                for (ConnectivityManager.NetworkCallback callback
                    : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())
                    callback.onAvailable(ShadowNetwork.newInstance(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown line: " + line);
        }
        settle();
        return take();
    }

    /** The newest open dialog with that button, or without one given, with a text field. */
    private static AlertDialog showing(String button) {
        AlertDialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Later shown dialogs overwrite found, so the newest match wins. Closed dialogs and
            // non-alert dialogs are skipped.
            if (!(shown instanceof AlertDialog) || !shown.isShowing()) continue;
            AlertDialog alert = (AlertDialog) shown;
            for (int which : BUTTONS) {
                // With no button text given, the dialog matches when its custom view is an
                // EditText; otherwise one of its three buttons must carry that text.
                if (button == null ? shadowOf(alert).getView() instanceof EditText
                    : alert.getButton(which).getText().toString().equals(button)) found = alert;
            }
        }
        if (found == null) throw new IllegalStateException("No open dialog " + (button == null ? "with a text field" : "with " + button));
        return found;
    }

    private void answer(int result, Intent data) {
        // Precondition: watch() must have noted a started-for-result activity, since asked.intent
        // is read. The request is consumed before the result is delivered.
        ShadowActivity.IntentForResult asked = question;
        question = null;
        shadowOf(activity).receiveResult(asked.intent, result, data);
    }

    /** Runs the main looper and the activity's background work until both are quiet. */
    void settle() throws Exception {
        // Repeats passes until two passes in a row run no main-looper task; any pass that runs a
        // task resets the count to 0. Example: tasks in the first pass (count 0), none in the
        // second (1), none in the third (2, done).
        for (int quiet = 0; quiet < 2; ) {
            // Every ExecutorService field of MainActivity is found by type. For each one not shut
            // down, the pass waits for an empty task queued behind the work already submitted.
            for (Field field : MainActivity.class.getDeclaredFields()) {
                if (field.getType() != ExecutorService.class) continue;
                field.setAccessible(true);
                ExecutorService work = (ExecutorService) field.get(activity);
                if (!work.isShutdown()) work.submit(() -> { }).get();
            }
            boolean ran = false;
            while (!looper.isIdle()) {
                // Tasks run one at a time, with watch() after each, so a dialog that opens and
                // closes within one settle() is still logged.
                looper.runOneTask();
                watch();
                ran = true;
            }
            quiet = ran ? 0 : quiet + 1;
        }
        // A final watch() catches anything not noted inside the loop, such as when no task ran at
        // all.
        watch();
    }

    /** Notes each dialog, started activity, spoken text and permission request once. */
    private void watch() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Only a newly shown dialog is logged, as title | message, plus the field hint when its
        // view is an EditText and every button that has text.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            StringBuilder line = new StringBuilder("dialog: ").append(shadowOf(latest).getTitle())
                .append(" | ").append(shadowOf(latest).getMessage());
            if (shadowOf(latest).getView() instanceof EditText)
                line.append(" | field: ").append(((EditText) shadowOf(latest).getView()).getHint());
            for (int which : BUTTONS) {
                if (latest.getButton(which).getText().length() > 0) line.append(" [").append(latest.getButton(which).getText()).append(']');
            }
            log(line.toString());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
            // A started intent that filter-equals the next for-result entry becomes the pending
            // question, which later device lines answer.
            if (forResult != null && forResult.intent.filterEquals(started))
                question = shadowOf(activity).getNextStartedActivityForResult();
            // Permission requests also appear as started activities. They are logged below with
            // their permission names instead.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue;
            log("activity: " + started.toUri(0) + (started.hasExtra(Intent.EXTRA_MIME_TYPES)
                ? " mime types " + String.join(",", started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)) : ""));
        }
        List<String> said = shadowOf(tts).getSpokenTextList();
        // spoken marks where logging stopped, so each spoken text is printed exactly once.
        for (; spoken < said.size(); spoken++) log("say: " + said.get(spoken));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A request different from the last one logged becomes the pending permission for allow or
        // deny.
        if (asked != null && asked != seenPermission) {
            permission = seenPermission = asked;
            log("permission: " + String.join(",", asked.requestedPermissions));
        }
    }

    private static void log(String line) {
        // The music ticker reports every 1.2 s: a run of such reports shows as its last one.
        String audio = "window.fromAndroid(\"audio\"";
        // An audio script directly after another audio script replaces it, so a run of ticker
        // reports shows only its latest state.
        if (line.startsWith(audio) && !out.isEmpty() && out.get(out.size() - 1).startsWith(audio))
            out.remove(out.size() - 1);
        out.add(line);
    }

    /** What was printed since the last call. */
    String take() {
        StringBuilder text = new StringBuilder();
        for (String line : out) text.append(line).append('\n');
        out.clear();
        return text.toString();
    }

    /**
     * Reads the "release" alias from a PKCS12 file whose path is relative to the working
     * directory.
     */
    static Certificate releaseCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/release/release.p12")) {
            store.load(in, "belriren".toCharArray());
        }
        return store.getCertificate("release");
    }

    static SigningInfo signedBy(Certificate... certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.length];
        // Each certificate's encoded bytes become one Signature, in the order given.
        for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i].getEncoded());
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures);
        return info;
    }

    /** The page: records every script that the activity hands the WebView. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every script is logged before evaluation; this is how window.fromAndroid calls reach
            // the output.
            log(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The package manager reads a downloaded archive's package, version and JAR signers from the file. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The base implementation is called with flags 0; the certificates are then read here
            // instead.
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info == null) return null;
            try (JarFile jar = new JarFile(path)) {
                JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(entry)) {
                    // JarEntry.getCertificates() returns results only after the entry's data has
                    // been read completely, so the manifest is read to the end first.
                    in.readAllBytes();
                }
                // An unsigned manifest entry gives null certificates, which becomes an empty
                // SigningInfo. Any failure to open or read the archive returns null.
                info.signingInfo = signedBy(entry.getCertificates() == null ? new Certificate[0] : entry.getCertificates());
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** A document provider that serves the files the user picks. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Reports the picked file's name and length as the document's display name and size.
            File file = new File(documents.get(uri.toString())[0]);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        /**
         * Returns the MIME type given with pick for that URI.
         */
        @Override public String getType(Uri uri) { return documents.get(uri.toString())[1]; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The picked file itself is opened read-only, whatever mode is asked.
            return ParcelFileDescriptor.open(new File(documents.get(uri.toString())[0]), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
