/*
 * Encrypts a backup stream from HealthNotes, seals it with an HMAC and PUTs it to one endpoint;
 * restore GETs it, checks the seal, decrypts it into a file and passes that file to HealthNotes. A
 * bearer token, an AES key and a MAC key all come from one 32-byte secret through HMAC-SHA256 over
 * fixed labels. The server's ETag is returned as a revision, and upload expects it back as its
 * last argument for conditional writes. MAX caps both transfers.
 */
package de.belriren.app;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Verschlüsselt Sicherungen und lädt den Datenbankstand nur als Byte-Strom
 * hoch oder herunter. */
final class HealthBackup {
  /**
   * Caps the whole file, including the 16-byte IV and the 32-byte tag, at 48 MiB.
   */
  static final long MAX = 48L * 1024 * 1024;
  private final String endpoint;
  private final byte[] key;

  HealthBackup(String endpoint, String secret) {
    // The secret must be exactly 64 lowercase hex characters, which is 32 bytes; uppercase hex is
    // rejected.
    if (!secret.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Ungültiger Schlüssel.");
    this.endpoint = endpoint;
    key = new byte[32];
    // Each pair of hex digits becomes one byte; for example "7f" becomes 127.
    for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(secret.substring(i * 2, i * 2 + 2), 16);
  }

  /**
   * Produces a 32-byte subkey for each label, so changing a label string invalidates old tokens or
   * backups.
   */
  private byte[] derive(String label) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
  }

  private HttpURLConnection connect(String method) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(10000);
    c.setReadTimeout(35000);
    // A redirect is not followed; its 3xx status then fails in revision with the generic message.
    c.setInstanceFollowRedirects(false);
    c.setUseCaches(false);
    StringBuilder auth = new StringBuilder();
    // The token is the derived value as 64 lowercase hex characters, high nibble first.
    for (byte b : derive("BelriRen backup access v1"))
      auth.append(Character.forDigit((b & 255) >>> 4, 16)).append(Character.forDigit(b & 15, 16));
    c.setRequestProperty("Authorization", "Bearer " + auth);
    return c;
  }

  private Cipher cipher(int mode, byte[] iv) throws Exception {
    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
    // The 32-byte derived key gives AES-256; CTR without padding keeps ciphertext as long as
    // plaintext.
    c.init(mode, new SecretKeySpec(derive("BelriRen backup encryption v1"), "AES"), new IvParameterSpec(iv));
    return c;
  }

  /**
   * MACs exactly the first count bytes and throws EOFException if the file is shorter.
   */
  private byte[] tag(File file, long count) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(derive("BelriRen backup integrity v1"), "HmacSHA256"));
    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[65536];
      while (count > 0) {
        int read = in.read(buf, 0, (int) Math.min(count, buf.length));
        if (read < 0) throw new EOFException();
        mac.update(buf, 0, read);
        count -= read;
      }
    }
    return mac.doFinal();
  }

  String upload(HealthNotes notes, File encrypted, String expected) throws Exception {
    // Aufbau der Datei: 16 Byte IV, AES-CTR-Geheimtext, 32 Byte HMAC
    byte[] iv = new byte[16];
    // A fresh random IV for each upload keeps one key from reusing a counter stream.
    new SecureRandom().nextBytes(iv);
    try (OutputStream out = new FileOutputStream(encrypted)) {
      out.write(iv);
      notes.writeBackup(new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv)));
    }
    if (encrypted.length() + 32 > MAX) throw new IOException("Die Sicherung überschreitet 48 MB.");
    // The MAC covers the IV and the ciphertext, computed before the tag itself is appended.
    byte[] mac = tag(encrypted, encrypted.length());
    try (OutputStream out = new FileOutputStream(encrypted, true)) { out.write(mac); }

    HttpURLConnection c = connect("PUT");
    try {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/octet-stream");
      // An empty revision succeeds only if the server holds no backup; otherwise a newer upload
      // there produces a 412.
      if (expected.isEmpty()) c.setRequestProperty("If-None-Match", "*");
      else c.setRequestProperty("If-Match", expected);
      c.setFixedLengthStreamingMode(encrypted.length());
      try (InputStream in = new FileInputStream(encrypted); OutputStream out = c.getOutputStream()) {
        copy(in, out, MAX);
      }
      // Success requires a 204 status and a valid ETag, which becomes the new revision.
      return revision(c, 204);
    } finally { c.disconnect(); }
  }

  String restore(HealthNotes notes, File encrypted, File database) throws Exception {
    HttpURLConnection c = connect("GET");
    String revision;
    try {
      revision = revision(c, 200);
      try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(encrypted)) {
        copy(in, out, MAX);
      }
    } finally { c.disconnect(); }
    // There must be at least one ciphertext byte: 16 + 32 = 48, so a 48-byte file is rejected.
    if (encrypted.length() <= 16 + 32) throw new IOException("Die Sicherung ist unvollständig.");
    try (RandomAccessFile source = new RandomAccessFile(encrypted, "r")) {
      byte[] expected = new byte[32];
      source.seek(source.length() - expected.length);
      source.readFully(expected);
      // The tag is checked with a constant-time comparison before anything is decrypted.
      if (!MessageDigest.isEqual(expected, tag(encrypted, source.length() - expected.length)))
        throw new IOException("Die Sicherung konnte nicht entschlüsselt werden.");
      byte[] iv = new byte[16];
      source.seek(0);
      source.readFully(iv);
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
      try (OutputStream out = new FileOutputStream(database)) {
        // A 1048-byte file yields 1048 - 16 - 32 = 1000 ciphertext bytes.
        long left = source.length() - iv.length - expected.length;
        byte[] buf = new byte[65536];
        while (left > 0) {
          int read = (int) Math.min(left, buf.length);
          source.readFully(buf, 0, read);
          byte[] part = cipher.update(buf, 0, read);
          if (part != null) out.write(part);
          left -= read;
        }
        out.write(cipher.doFinal());
      }
    }
    notes.restoreBackup(database);
    return revision;
  }

  private static String revision(HttpURLConnection c, int success) throws IOException {
    int status = c.getResponseCode();
    if (status == 401) throw new IOException("Der Wiederherstellungsschlüssel ist nicht freigeschaltet.");
    if (status == 404) throw new IOException("Für diesen Schlüssel gibt es noch keine Sicherung.");
    if (status == 429) throw new IOException("Das Sicherungskontingent ist belegt. Versuche es später erneut.");
    if (status == 412) throw new IOException("Auf dem Server liegt eine andere Sicherung. Sie wurde nicht überschrieben.");
    if (status != success) throw new IOException("Der Sicherungsserver ist gerade nicht erreichbar.");
    String tag = c.getHeaderField("ETag");
    // Accepts only a quoted 36-character value of lowercase hex digits and hyphens.
    if (tag == null || !tag.matches("\"[0-9a-f-]{36}\"")) throw new IOException("Ungültige Sicherungsversion.");
    return tag;
  }

  /**
   * Adds each chunk to the total before writing it, so the chunk that passes max is never written.
   */
  static void copy(InputStream in, OutputStream out, long max) throws IOException {
    byte[] buf = new byte[65536];
    long total = 0;
    for (int read; (read = in.read(buf)) != -1;) {
      total += read;
      if (total > max) throw new IOException("Die Sicherung ist zu groß.");
      out.write(buf, 0, read);
    }
  }
}
