/*
 * Finds, downloads, imports and stores cover art and preview images for library games, keeping
 * covers in a covers folder under app storage. Search asks the Wikimedia Commons API for file
 * pages matching the game title and keeps only freely licensed results whose thumbnails sit on the
 * upload host. store saves either a chosen search result, together with a credit text file, or an
 * image picked by the user; both are decoded with downsampling, re-encoded as JPEG and written
 * atomically. importCover and importPreview restore images from a backup only when no entry in the
 * group already has one, and verifyBackupImage checks backup entries from their headers. Every
 * download goes through fetch, which allows only https to two hosts, refuses redirects and caps
 * the byte count.
 */
package com.fenlatra.retrotv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Covers {
  /**
   * 5 MiB, that is 5,242,880 bytes, the default cap for downloads and for images read from
   * streams.
   */
  private static final int MAX_BYTES = 5 * 1024 * 1024;
  /**
   * name is the file title without its "File:" prefix, url the thumbnail, page the description
   * page, and license the license name plus any artist credit.
   */
  static final class Candidate {
    final String name; final String url; final String page; final String license;
    Candidate(String name, String url, String page, String license) {
      this.name = name; this.url = url; this.page = page; this.license = license;
    }
  }

  private final Context app; private final File directory;
  Covers(Context context) {
    app = context; directory = new File(context.getFilesDir(), "covers");
  }
  /**
   * The image and its credit file share the game id as base name, so id "x" maps to x.jpg and
   * x.txt.
   */
  File image(Library.Game game) { return new File(directory, game.id + ".jpg"); }
  File license(Library.Game game) { return new File(directory, game.id + ".txt"); }
  /**
   * Prefers a source whose cover field is set and whose image exists, then any source with an
   * image, and otherwise returns the game itself even if it has no file.
   */
  Library.Game coverSource(Library.Game game) {
    for (Library.Game source : game.sources) if (!source.cover.isEmpty() && image(source).isFile()) return source;
    for (Library.Game source : game.sources) if (image(source).isFile()) return source;
    return game;
  }
  /**
   * Returns the first source that has a saved preview, or else the game's own preview path, which
   * may not exist.
   */
  File preview(Library.Game game) {
    for (Library.Game source : game.sources) {
      File file = GamePreview.file(app, source.id); if (file.isFile()) return file;
    }
    return GamePreview.file(app, game.id);
  }

  List<Candidate> search(Library.Game game) throws Exception {
    // Quotes and control characters are removed so the title can be wrapped in quotes as one exact
    // phrase.
    String title = game.title.replace("\"", "").replaceAll("[\\p{Cntrl}]", "");
    if (title.length() > 100) title = title.substring(0, 100);
    String query = "\"" + title + "\"";
    List<Candidate> found = search(query + " video game");
    // The narrower " video game" query runs first; only an empty result triggers the plain-title
    // search.
    return found.isEmpty() ? search(query) : found;
  }

  private List<Candidate> search(String query) throws Exception {
    // Searches namespace 6, the file pages, for at most 9 results, asking for URL, metadata and
    // MIME type with thumbnails scaled to width 420.
    String url = "https://commons.wikimedia.org/w/api.php?action=query&format=json&formatversion=2"
        + "&generator=search&gsrnamespace=6&gsrlimit=9&gsrsearch=" + Uri.encode(query)
        + "&prop=imageinfo&iiprop=url%7Cextmetadata%7Cmime&iiurlwidth=420";
    JSONObject root = new JSONObject(new String(fetch(url), StandardCharsets.UTF_8));
    JSONObject response = root.optJSONObject("query");
    JSONArray pages = response == null ? null : response.optJSONArray("pages");
    List<Candidate> result = new ArrayList<>();
    if (pages == null) return result;
    for (int index = 0; index < pages.length(); index++) {
      JSONObject page = pages.optJSONObject(index);
      JSONArray images = page.optJSONArray("imageinfo");
      if (images == null || images.length() == 0) continue;
      JSONObject image = images.optJSONObject(0);
      JSONObject meta = image.optJSONObject("extmetadata");
      JSONObject licenseField = meta == null ? null : meta.optJSONObject("LicenseShortName");
      String license = licenseField == null ? "" : licenseField.optString("value");
      // Case-insensitive; it accepts "CC BY 4.0", "CC BY-SA 3.0", "CC0 1.0" and "Public domain",
      // and skips, for example, "CC BY-NC 4.0" or a missing license.
      if (!license.matches("(?i)(CC BY(?:-SA)? [0-9.]+|CC0.*|Public domain)")) continue;
      String thumbnail = image.optString("thumburl");
      // The thumbnail must be on the upload host, the same host fetch later allows for the
      // download.
      if (!thumbnail.startsWith("https://upload.wikimedia.org/")) continue;
      String title = page.optString("title").replaceFirst("^File:", "");
      JSONObject artistField = meta == null ? null : meta.optJSONObject("Artist");
      // The Artist field holds HTML, so it is reduced to plain text before being joined to the
      // license with " · ".
      String artist = Html.fromHtml(artistField == null ? "" : artistField.optString("value"),
          Html.FROM_HTML_MODE_LEGACY).toString().trim();
      result.add(new Candidate(title, thumbnail, image.optString("descriptionurl"),
          license + (artist.isEmpty() ? "" : " · " + artist)));
    }
    return result;
  }

  void store(Library.Game game, Candidate candidate) throws Exception {
    // The download runs outside the lock so a slow network does not block other writers; the lock
    // only keeps the image and its credit file changing together.
    byte[] data = fetch(candidate.url);
    synchronized (this) {
      // The credit file holds three lines: file name, license with artist, and description page.
      saveBitmap(game, data); write(license(game), (candidate.name + "\n" +
          candidate.license + "\n" + candidate.page).getBytes(StandardCharsets.UTF_8));
    }
  }

  void store(Library.Game game, Uri uri) throws Exception {
    try (InputStream input = app.getContentResolver().openInputStream(uri)) {
      if (input == null) throw new IOException("Artwork unavailable");
      byte[] data = limited(input);
      // A user-picked image carries no credit, so any credit left from an earlier cover is
      // removed.
      synchronized (this) { saveBitmap(game, data); license(game).delete(); }
    }
  }

  /**
   * Returns false without writing when any entry already has an image.
   */
  synchronized boolean importCover(Library.Game identity, List<Library.Game> entries,
                                   InputStream image, InputStream credit)
      throws IOException {
    for (Library.Game source : entries) {
      if (image(source).isFile()) return false;
    }
    // The credit, capped at 16 KiB, is read before the image is saved, so a failing or oversized
    // credit aborts the import with nothing written.
    byte[] creditData = credit == null ? null : limited(credit, 16 * 1024);
    saveBitmap(identity, limited(image));
    if (creditData != null) write(license(identity), creditData);
    return true;
  }

  synchronized boolean importPreview(Library.Game identity, List<Library.Game> entries,
                                     InputStream image) throws IOException {
    for (Library.Game source : entries) if (GamePreview.file(app, source.id).isFile()) return false;
    File file = GamePreview.file(app, identity.id);
    // The image is first decoded with downsampling, then scaled to the size GamePreview.dimensions
    // returns for its width and height.
    Bitmap source = decode(limited(image));
    int[] size = GamePreview.dimensions(source.getWidth(), source.getHeight());
    Bitmap scaled = Bitmap.createScaledBitmap(source, size[0], size[1], true);
    try { return GamePreview.save(file, scaled); }
    finally { if (source != scaled) scaled.recycle(); source.recycle(); }
  }

  static void verifyBackupImage(String entry, File file) throws IOException {
    // Credit text entries need no check; every other entry is validated from its header alone,
    // without decoding pixels.
    if (entry.endsWith(".txt")) return;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    boolean preview = entry.startsWith("game-previews-v1/");
    // Entries under game-previews-v1/ must fit 320 by 180, and all others 1024 by 1024; both must
    // be JPEG and at least 1 pixel each way.
    int maxWidth = preview ? 320 : 1024;
    int maxHeight = preview ? 180 : 1024;
    if (!"image/jpeg".equals(bounds.outMimeType) || bounds.outWidth < 1 || bounds.outHeight < 1
        || bounds.outWidth > maxWidth || bounds.outHeight > maxHeight) {
      throw new IOException("Invalid artwork backup image");
    }
  }

  private void saveBitmap(Library.Game game, byte[] original) throws IOException {
    Bitmap source = decode(original);
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    try {
      // Whatever the input format, the stored file is JPEG at quality 84.
      if (!source.compress(Bitmap.CompressFormat.JPEG, 84, encoded)) {
        throw new IOException("Artwork encoding failed");
      }
      write(image(game), encoded.toByteArray());
    } finally { source.recycle(); }
  }

  /**
   * A bounds-only pass rejects zero sizes or any side over 14000 before any pixels are decoded.
   */
  private static Bitmap decode(byte[] data) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
        bounds.outWidth > 14000 || bounds.outHeight > 14000) throw new IOException("Invalid cover");
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // The sample size doubles until the longest side divided by it is at most 650; a 3000 px side
    // goes 3000, 1500, 750, then 375 at a sample size of 8.
    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 650) {
      options.inSampleSize *= 2;
    }
    Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    if (decoded == null) throw new IOException("Artwork could not be decoded");
    return decoded;
  }

  private void write(File file, byte[] data) throws IOException {
    // The covers folder is created on the first write.
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cover storage unavailable");
    // AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite discards it
    // and leaves the previous file in place.
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = atomic.startWrite();
    try { output.write(data); atomic.finishWrite(output); }
    catch (IOException error) { atomic.failWrite(output); throw error; }
  }

  private static byte[] fetch(String address) throws Exception {
    URL url = new URL(address);
    // Only https to the two Wikimedia hosts is accepted, and this is checked before any connection
    // is opened.
    if (!"https".equals(url.getProtocol()) || (!url.getHost().equals("commons.wikimedia.org") &&
        !url.getHost().equals("upload.wikimedia.org"))) {
      throw new IOException("Unexpected artwork host");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(6500); connection.setReadTimeout(6500);
    // With redirects off, a 3xx answer is not followed and fails the 200 check below, so no
    // request leaves the two hosts.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "SampleRetroTV/0.5 (Android TV; "
        + "Wikimedia Commons cover lookup)");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Cover service unavailable");
      }
      try (InputStream input = connection.getInputStream()) { return limited(input); }
    } finally { connection.disconnect(); }
  }

  private static byte[] limited(InputStream input) throws IOException {
    return limited(input, MAX_BYTES);
  }

  private static byte[] limited(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024]; int count;
    while ((count = input.read(buffer)) != -1) {
      // Reading stops with an error once the running total would pass the maximum; a stream of
      // exactly the maximum is accepted.
      if (output.size() + count > maximum) throw new IOException("Artwork exceeds limit");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }
}
