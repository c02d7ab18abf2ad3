/*
 * Tests the update flow: reading the release manifest from the HTTPS server that Fixtures.servers
 * starts on port 8443, offering the update, downloading and verifying the APK, and handing it to
 * the installer. The first test drives this through an opened Start with press, wait and allow
 * commands. The others call UpdateChecker.fetch and download directly, changing one manifest field
 * or one piece of installed signing info at a time.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The folder the update server serves; it holds manifest.json and server.p12, and manifest
     * copies written here are served under their own names.
     */
    private static final Path RELEASE = Paths.get("target/release");

    @Test public void updateIsOfferedOnceCheckedOnRequestDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Fixtures.servers();
        Start app = Start.open();
        app.run("press Jetzt nicht");
        // About two seconds after start the automatic check runs, pushes a checking status and
        // then offers the release in a dialog.
        String out = app.run("wait 2");
        assertTrue(out.contains("\"status\":\"checking\"") && out.contains("dialog: Neues BelriRen-Update: 0.3.19"));
        assertTrue(Fixtures.last(out, "update").contains("\"status\":\"available\",\"message\":\"Version 0.3.19 ist verfügbar.\""));
        app.run("press Später");
        // Finishing the page load again re-runs the start, but the offer must not come back
        // because it is made only once.
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, Start.PAGE);
        app.settle();
        assertFalse(app.run("wait 2").contains("dialog:"));
        assertTrue(app.run("Native.checkUpdates()").contains("dialog: Neues BelriRen-Update: 0.3.19"));
        // Without permission to install unknown apps, the download first asks the user to grant
        // it.
        assertTrue(app.run("press Update herunterladen").contains("Erlaube BelriRen in Android, App-Updates zu installieren."));
        assertTrue(app.run("press Android-Einstellungen").contains("activity: package:de.belriren.app.test#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end"));
        // allow grants the permission, after which the download runs, is verified and is handed
        // over as a content URI with the package-archive type and the read grant flag.
        out = app.run("allow");
        assertTrue(out.contains("\"status\":\"downloading\""));
        assertTrue(out.contains("activity: content://de.belriren.app.test.updates/updates/belriren-22.apk#Intent;type=application/vnd.android.package-archive;launchFlags=0x1;end"));
        assertTrue(Fixtures.last(out, "update").contains("Download geprüft. Android bestätigt die Installation."));
        Start closed = Start.open();
        closed.take();
        // The second Start is destroyed before its delay passes, and waiting must print nothing,
        // so its scheduled check does not outlive the activity.
        closed.controller.pause().stop().destroy();
        assertEquals("", closed.run("wait 2"));
        assertTrue(Fixtures.last(app.run("Native.setAutoUpdates(false)"), "update").contains("\"auto\":false"));
        // Turning automatic updates off still reports the known latest version code 22.
        assertTrue(Fixtures.last(app.run("Native.getUpdateStatus()"), "update").contains("\"latestVersionCode\":22"));
    }

    /**
     * Writes a copy of manifest.json with one key replaced under the given name and returns its
     * HTTPS address on the local server.
     */
    private static String manifest(String name, String key, Object value) throws Exception {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(RELEASE.resolve("manifest.json")), "UTF-8")).put(key, value);
        Files.write(RELEASE.resolve(name), manifest.toString().getBytes("UTF-8"));
        return "https://localhost:8443/" + name;
    }

    @Test public void releasesForOtherAppsInactiveOrFromElsewhereAreRefused() throws Exception {
        Fixtures.servers();
        String app = "de.belriren.app.test";
        assertEquals("Falsche App-ID im Update-Manifest", assertThrows(IllegalArgumentException.class,
            () -> UpdateChecker.fetch(manifest("other.json", "packageName", "de.other"), app)).getMessage());
        // An inactive release gives null, not an exception.
        assertNull(UpdateChecker.fetch(manifest("inactive.json", "active", false), app));
        assertEquals("Nur gültige HTTPS-Updateadressen erlaubt", assertThrows(IllegalArgumentException.class,
            () -> UpdateChecker.fetch(manifest("http.json", "apkUrl", "http://localhost:8443/belriren-22.apk"), app)).getMessage());
        assertEquals("APK muss auf der Updatequelle liegen", assertThrows(IllegalArgumentException.class,
            () -> UpdateChecker.fetch(manifest("host.json", "apkUrl", "https://127.0.0.1:8443/belriren-22.apk"), app)).getMessage());
        // ABCDEF ten times plus ABCD is 64 upper-case hex characters, and the manifest still
        // parses, so case in sha256 is accepted.
        assertEquals(22, UpdateChecker.fetch(manifest("upper.json", "sha256", "ABCDEF".repeat(10) + "ABCD"), app).versionCode);
    }

    @Test public void downloadsWithAnotherHashVersionOrSignerAreRefusedAndRemoved() throws Exception {
        Fixtures.servers();
        Context context = RuntimeEnvironment.getApplication();
        UpdateChecker.Release release = UpdateChecker.fetch("https://localhost:8443/manifest.json", context.getPackageName());
        // The same release with a hash the served APK does not have, so the checksum check must
        // fail.
        UpdateChecker.Release wrongHash = new UpdateChecker.Release(22, "0.3.19", "", release.apkUrl, "0".repeat(64));
        assertEquals("APK-Prüfsumme stimmt nicht", assertThrows(SecurityException.class, () -> UpdateChecker.download(context, wrongHash)).getMessage());
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(RELEASE.resolve("server.p12").toFile())) {
            server.load(in, "belriren".toCharArray());
        }
        android.content.pm.PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The installed app now appears signed by the server's TLS certificate, so the downloaded
        // APK's signer no longer matches it.
        installed.signingInfo = Start.signedBy(server.getCertificate("server"));
        assertEquals("APK-Signatur stimmt nicht", assertThrows(SecurityException.class, () -> UpdateChecker.download(context, release)).getMessage());
        // The signer matches again, but version 22 is already installed, so the APK is not newer
        // and is refused.
        installed.signingInfo = Start.signedBy(Start.releaseCertificate());
        installed.setLongVersionCode(22);
        assertEquals("APK-Paket oder Version stimmt nicht", assertThrows(SecurityException.class, () -> UpdateChecker.download(context, release)).getMessage());
        installed.setLongVersionCode(21);
        // With version 21 installed, the download passes every check and keeps its file name.
        assertTrue(UpdateChecker.download(context, release).getName().equals("belriren-22.apk"));
        // The refused downloads were deleted, leaving only the accepted APK in the updates cache
        // folder.
        assertEquals(1, context.getCacheDir().toPath().resolve("updates").toFile().list().length);
    }
}
