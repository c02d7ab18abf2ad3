/*
 * Looks for a newer build of this app in an HTTPS manifest, downloads that APK and verifies it
 * before handing it back. fetch validates the manifest's package name, version, APK address and
 * checksum into a Release, or returns null when the manifest is switched off. download streams the
 * APK into the cache, compares its SHA-256 with the Release, and calls verifyPackage to match
 * package, version and signers against the installed app. Only after all these checks does the
 * file receive its final name.
 */
package de.belriren.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateChecker {
    /**
     * Release: the values fetch produces, with sha256 as 64 lowercase hex digits and versionCode
     * at least 1.
     */
    static final class Release {
        final String sha256;
        final int versionCode;
        final String versionName;
        final String notes;
        final String apkUrl;

        Release(int versionCode, String versionName, String notes, String apkUrl, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notes = notes;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
        }
    }

    static Release fetch(String manifestUrl, String packageName) throws Exception {
        requireHttps(manifestUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(manifestUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(9_000);
        // With redirects off, the body must come from the checked address itself; a 3xx status
        // fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IllegalStateException("Antwort der Updatequelle: " + status);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (out.size() + read > 16_384) throw new IllegalStateException("Update-Metadaten zu groß");
                    out.write(buffer, 0, read);
                }
            }
            JSONObject manifest = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            if (!packageName.equals(manifest.getString("packageName")))
                throw new IllegalArgumentException("Falsche App-ID im Update-Manifest");
            // Only an explicit JSON false skips the update; a missing key or the string "false"
            // does not.
            if (Boolean.FALSE.equals(manifest.opt("active"))) return null;
            int versionCode = manifest.getInt("versionCode");
            if (versionCode < 1) throw new IllegalArgumentException("Ungültige Versionsnummer");
            String versionName = manifest.getString("versionName").trim();
            if (versionName.isEmpty() || versionName.length() > 30)
                throw new IllegalArgumentException("Ungültiger Versionsname");
            String apkUrl = manifest.getString("apkUrl").trim();
            URI manifestUri = new URI(manifestUrl);
            URI apkUri = new URI(apkUrl);
            requireHttps(apkUrl);
            // The APK must come from the same host and port as the manifest
            if (!manifestUri.getHost().equalsIgnoreCase(apkUri.getHost())
                    || manifestUri.getPort() != apkUri.getPort()
                    || !apkUri.getPath().endsWith(".apk"))
                throw new IllegalArgumentException("APK muss auf der Updatequelle liegen");
            // Lowercasing first lets uppercase hex pass and matches the lowercase digest built in
            // download.
            String sha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
            if (!sha256.matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Ungültige SHA-256-Prüfsumme");
            String notes = manifest.optString("notes", "");
            // Overlong notes are cut to 550 characters rather than rejected.
            if (notes.length() > 550) notes = notes.substring(0, 550);
            return new Release(versionCode, versionName, notes, apkUrl, sha256);
        } finally {
            connection.disconnect();
        }
    }

    static File download(Context context, Release release) throws Exception {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IllegalStateException("Update-Verzeichnis konnte nicht erstellt werden");
        // A unique name in the same directory keeps the rename local and stops an unverified file
        // from carrying the final name.
        File partial = File.createTempFile("download-", ".apk", directory);
        File destination = new File(directory, "belriren-" + release.versionCode + ".apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(release.apkUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7_000);
            connection.setReadTimeout(15_000);
            // An unknown length (-1) passes here; the running total below still caps the download
            // at 157286400 bytes (150 MiB).
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 150L * 1024 * 1024)
                throw new IllegalStateException("APK nicht verfügbar oder zu groß");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65_536];
                long total = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    total += read;
                    // Checking interruption on every chunk lets a cancelled thread abort a long
                    // download.
                    if (total > 150L * 1024 * 1024 || Thread.currentThread().isInterrupted())
                        throw new IllegalStateException("APK-Download abgebrochen");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", matching
            // the normalized manifest value.
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest()) {
                actual.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            if (!release.sha256.contentEquals(actual))
                throw new SecurityException("APK-Prüfsumme stimmt nicht");
            // Runs only after the checksum matched, so only the expected bytes are parsed as a
            // package.
            verifyPackage(context, release, partial);
            if (!partial.renameTo(destination))
                throw new IllegalStateException("Geprüfte APK konnte nicht gespeichert werden");
            // Removes earlier verified APKs, keeping only this version; delete failures are
            // ignored.
            File[] others = directory.listFiles((dir, name) ->
                    name.startsWith("belriren-") && name.endsWith(".apk")
                            && !name.equals(destination.getName()));
            if (others != null) for (File other : others) other.delete();
            return destination;
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename this file is gone and the call does nothing; otherwise it
            // removes the unverified download.
            partial.delete();
        }
    }

    private static void verifyPackage(Context context, Release release, File apk) throws Exception {
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), flags);
        if (downloaded == null || !installed.packageName.equals(downloaded.packageName)
                || version(downloaded) != release.versionCode
                || version(downloaded) <= version(installed)) throw new SecurityException("APK-Paket oder Version stimmt nicht");
        Signature[] expected = signers(installed), actual = signers(downloaded);
        // Signer arrays must match in order and content; if the installed app reports no signers,
        // every update is refused.
        if (expected == null || expected.length == 0 || !Arrays.equals(expected, actual))
            throw new SecurityException("APK-Signatur stimmt nicht");
    }

    private static long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }
    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT < 28) return info.signatures;
        return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }
    /**
     * Accepts only absolute https URIs with a host, no user info and no fragment; a malformed
     * string fails in the URI constructor.
     */
    private static void requireHttps(String url) throws Exception {
        URI uri = new URI(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getUserInfo() != null || uri.getFragment() != null)
            throw new IllegalArgumentException("Nur gültige HTTPS-Updateadressen erlaubt");
    }
}
