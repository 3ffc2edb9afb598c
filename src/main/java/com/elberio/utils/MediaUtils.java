/*
 * Static helpers for a media conversion app: reading and writing a few settings, sizing and
 * decoding images, building output file paths and unique names, formatting durations and sizes,
 * querying a video through a content resolver, and writing ID3v2 tags into an MP3. Most methods
 * stand alone, but the settings getters feed getOutputDirectory and getTrimmedFile, and
 * saveMetaInfo pulls artwork through getThumbnailBytes, which uses either a video frame or
 * decodeSampledBitmapFromUri. Many helpers catch exceptions themselves and return a fallback value
 * instead of throwing.
 */
package com.elberio.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mpatric.mp3agic.UnsupportedTagException;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.Mp3File;
import com.belvera.VideoToMp3.R;
import com.elberio.model.MetaInfo;
import com.elberio.model.VideoModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

  /**
   * Filled lazily by getTypeface, so the font asset is loaded once and then reused.
   */
  private static Typeface typeface = null;
  public static String emptyText = "";
  /**
   * Read once when the class loads; getOutputDirectory builds its folders under this path.
   */
  public static final String ROOT_PATH = Environment.getExternalStorageDirectory()
    .getAbsolutePath();

  /**
   * Returns 5 when no bit rate has been stored yet; setBitRate writes the same key.
   */
  public static int getBitRate(Context context) {
    return context.getSharedPreferences("", 0).getInt("bitRate", 5);
  }

  /**
   * Returns a power of two that keeps both decoded sides at least as large as requested. Example:
   * a 4000x3000 image with a 300x300 request starts from halves 2000x1500 and doubles while both
   * halves divided by the factor exceed 300: 2, 4, 8; at 8 the halved width is 250, so 8 is
   * returned and the image decodes at 500x375.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
    int height = options.outHeight;
    int width = options.outWidth;
    int inSampleSize = 1;
    // Images already within the requested size keep a factor of 1.
    if (height > reqHeight || width > reqWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      while ((halfHeight / inSampleSize) > reqHeight
        && (halfWidth / inSampleSize) > reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Decodes in two passes, because a stream cannot be rewound after the first read. Returns null
   * if opening or decoding fails.
   */
  public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth,
                                                  int reqHeight) {
    Bitmap bm = null;
    InputStream is = null;
    BitmapFactory.Options options;
    try {
      try {
        is = context.getContentResolver().openInputStream(uri);
        options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        is = context.getContentResolver().openInputStream(uri);
        bm = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), options);
        return bm;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return bm;
  }

  /**
   * Returns null when the uri is null, when the query finds no row, or when any step throws.
   */
  public static VideoModel queryVideoModel(Context context, Uri uri) {

    VideoModel video = null;

    try {
      if (uri != null) {
        // A file-scheme uri is rebuilt from its path before it is queried.
        if ("file".equals(uri.getScheme())) {
          uri = Uri.fromFile(new File(uri.getPath()));
        }
        String[] projection = new String[]{"", MediaStore.Video.Media.DATA,
          MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
          MediaStore.Video.Media.DURATION};
        Cursor cursor = context.getContentResolver()
          .query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
          video = new VideoModel();
          // Column indexes follow the order of the projection array above.
          video.setId(cursor.getInt(0));
          video.setPath(cursor.getString(1));
          video.setName(cursor.getString(2));
          video.setSize(cursor.getInt(3));
          video.setDuration(cursor.getInt(4));
        }
        cursor.close();
      }
    } catch (Exception e) {
      video = null;
    }
    return video;
  }

  /**
   * Tries the bare base name first, then appends 1, 2, … until no file exists. Example: name
   * "clip.mp4" with suffix ".mp3" gives clip.mp3, then clip1.mp3, then clip2.mp3.
   */
  public static File createUniqueFile(File folder, String name, String suffix) {
    String baseName = stripExtension(name);
    File file = new File(folder, baseName + suffix);
    int i = 1;
    while (file.exists()) {
      file = new File(folder, baseName + i + suffix);
      i++;
    }
    return file;
  }

  public static String emptyString() {
    return "";
  }

  /**
   * Inputs under one second give an empty result. Example: 3,725,000 ms is 3725 s, so 1 hour,
   * (3725 − 3600) / 60 = 2 minutes and 5 seconds remain, giving "1:02:05"; with no hours only
   * "mm:ss" is produced.
   */
  public static String formatDuration(long millis) {
    String str = "";
    try {
      if (millis < 1000L) {
        return str;
      }
      long seconds = millis / 1000L;
      long hours = seconds / 3600L;
      long minutes = (seconds - hours * 3600L) / 60L;
      long remain = seconds - (hours * 3600L + minutes * 60L);
      if (hours == 0L) {
        str = padTwoDigits(minutes) + ":" + padTwoDigits(remain);
      } else {
        str = String.valueOf(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(remain);
      }
    } catch (Exception ignored) {
    }

    return str;
  }

  public static String getFileName(String path) {
    return new File(path).getName();
  }

  // Base64-decodes the text and XORs it with the key bytes; the key's last byte is not used
  public static String decodeXorBase64(String paramString1, String paramString2) {
    byte[] arrayOfByte = Base64.decode(paramString1, Base64.DEFAULT);
    int i = arrayOfByte.length;
    byte[] tmpTmp = paramString2.getBytes();

    int size = tmpTmp.length;
    int j = size - 1;

    byte[] arrayOfByte2 = new byte[i];
    for (int k = 0; k < i; k++) {
      arrayOfByte2[k] = ((byte) (arrayOfByte[k] ^ tmpTmp[(k % j)]));
    }
    return new String(arrayOfByte2);
  }

  /**
   * Returns an empty string when open is missing or close does not follow it. Example: text
   * "a[b]c" with "[" and "]" finds open at 1, starts at 2, finds close at 3 and returns "b".
   */
  public static String substringBetween(String text, String open,
                                        String close) {
    String str = "";

    int i = text.indexOf(open, 0);
    if (i >= 0) {
      int start = i + open.length();
      int end = text.indexOf(close, start);
      if (end > 0) {
        str = text.substring(start, end);
      }
    }
    return str;
  }

  public static void setBitRate(Context context, int bitRate) {
    context.getSharedPreferences("", 0).edit().putInt("bitRate", bitRate).commit();
  }

  /**
   * When file is null, the MP3 is loaded from path; an existing ID3v2 tag is updated, otherwise a
   * new v2.4 tag is attached.
   */
  public static void saveMetaInfo(Context context, Mp3File file, String path,
                                  MetaInfo metaInfo)

    throws UnsupportedTagException, InvalidDataException, NotSupportedException, IOException {

    if (file == null) {
      file = new Mp3File(path);
    }
    ID3v2 tag;
    if (file.hasId3v2Tag()) {
      tag = file.getId3v2Tag();
    } else {
      tag = new ID3v24Tag();
      file.setId3v2Tag(tag);
    }

    tag.setTrack(metaInfo.getTrack());
    tag.setArtist(metaInfo.getArtist());
    tag.setTitle(metaInfo.getTitle());
    tag.setAlbum(metaInfo.getAlbum());
    tag.setYear(metaInfo.getYear());
    tag.setGenre(metaInfo.getGenre());
    tag.setComment(metaInfo.getComment());
    tag.setComposer(metaInfo.getComposer());
    tag.setPublisher(metaInfo.getPublisher());
    tag.setOriginalArtist(metaInfo.getOriginalArtist());
    tag.setAlbumArtist(metaInfo.getAlbumArtist());
    tag.setCopyright(metaInfo.getCopyright());
    tag.setUrl(metaInfo.getUrl());
    tag.setEncoder(metaInfo.getEncoder());

    // Artwork is added only when an artwork path is set; the path is read as a video file or as an
    // image uri, depending on the flag.
    if (!metaInfo.getArtworkPath().isEmpty()) {
      byte[] image = getThumbnailBytes(context, metaInfo.getArtworkPath(),
        metaInfo.isArtworkFromVideo());
      tag.setAlbumImage(image, "image/jpg");
    }
    File audioFile = new File(path);
    // The tagged copy is saved to a temporary file in the same folder, then given the old
    // modification time and renamed over the deleted original.
    File tempFile = File.createTempFile(audioFile.getName(), ".tmp", audioFile.getParentFile());
    file.save(tempFile.getAbsolutePath());
    tempFile.setLastModified(audioFile.lastModified());
    audioFile.delete();
    tempFile.renameTo(audioFile);
  }

  public static void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Scanning runs asynchronously; the listener only logs each finished path and its media uri.
   */
  public static void scanMediaFiles(Context context, String[] paths, String[] mimeTypes) {
    MediaScannerConnection.scanFile(context, paths, mimeTypes,
      new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
          Log.v("TScan", "file " + path + " was scanned successfully: " + uri);
        }
      });
  }

  public static void createDirectoryIfMissing(File directory) {
    if (!directory.exists()) {
      directory.mkdirs();
    }
  }

  /**
   * Returns null for an empty path or when thumbnail creation or encoding throws; video thumbnails
   * are taken from the file at path, other paths are parsed as uris.
   */
  public static byte[] getThumbnailBytes(Context ctx, String path, boolean isVideo) {
    byte[] thumbnail = null;
    Bitmap bThumbnail;
    try {
      if (!path.equals("")) {
        if (isVideo) {
          bThumbnail = ThumbnailUtils
            .createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
          thumbnail = bitmapToBytes(bThumbnail);
        } else {
          thumbnail = getThumbnailBytesFromUri(ctx, Uri.parse(path));
        }
      }
    } catch (Exception ignore) {

    }
    return thumbnail;
  }

  /**
   * Encodes as JPEG at quality 100.
   */
  public static byte[] bitmapToBytes(Bitmap bmp) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return stream.toByteArray();
  }

  /**
   * The entries and values arrays are used as parallel lists: the value at the matching index is
   * returned as the second element, or null when no entry matches.
   */
  public static String[] getBitrateEntry(Activity activity, String entry) {

    String[] entries = activity.getResources()
      .getStringArray(R.array.mp3_bitrate_entries);
    String[] values = activity.getResources()
      .getStringArray(R.array.mp3_bitrate_entry_values);

    String str = "";
    if (entry.contains("")) {
      str = "";
    }
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].equals(entry)) {
        return new String[]{str, values[i]};
      }
    }
    return new String[]{str, null};

  }

  public static int getConvType(Context context) {
    return context.getSharedPreferences("", 0).getInt("convType", 0);
  }

  /**
   * Places the file in a "Trimmed" folder inside the configured output directory.
   */
  public static File getTrimmedFile(Context context, String fileName) {
    return new File(getOutputDirectory(context) + File.separator + "Trimmed" + File.separator
      + fileName);
  }

  /**
   * Returns only the whole number, with no unit: kilobytes, megabytes above 1024 KB, or gigabytes
   * above 1024 MB. Example: 5,000,000 bytes is divided as a long to 4882 KB, which is over 1024,
   * so it becomes 4.77 MB and "4" is returned.
   */
  public static String formatFileSize(long bytes) {
    String str;

    double size = bytes / 1024L;
    if (size > 1024.0D) {
      size = size / 1024.0D;
      if (size > 1024.0D) {
        size = size / 1024.0D;
        str = String.valueOf(size).split("\\.")[0] + "";
      } else {
        str = String.valueOf(size).split("\\.")[0] + "";
      }
    } else {
      str = String.valueOf(size).split("\\.")[0] + "";
    }

    return str;
  }

  public static String getFileSizeText(File file) {
    return formatFileSize(file.length());
  }

  /**
   * A dot at index 0 is not treated as an extension, so a name such as ".nomedia" is returned
   * unchanged.
   */
  public static String stripExtension(String name) {
    int dot = name.lastIndexOf(".");
    return dot > 0 ? name.substring(0, dot) : name;
  }

  public static void setConvType(Context context, int convType) {
    context.getSharedPreferences("", 0).edit().putInt("convType", convType).commit();
  }

  /**
   * Decodes the image down to about 300x300 through decodeSampledBitmapFromUri, then encodes it as
   * JPEG at quality 100.
   */
  public static byte[] getThumbnailBytesFromUri(Context context, Uri uri) {

    Bitmap bitmap = decodeSampledBitmapFromUri(context, uri, 300, 300);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    return baos.toByteArray();

  }

  /**
   * Only single-character values get a leading zero, so 7 gives "07" and 42 stays "42".
   */
  private static String padTwoDigits(long value) {
    String str = "" + value;

    if (str.length() < 2) {
      str = "0" + value;
    }
    return str;
  }

  public static void setTargetPath(Context context, String path) {
    context.getSharedPreferences("", 0).edit().putString("target_path", path).commit();
  }

  /**
   * Falls back to "MP3 Converter" when no target path has been stored; this is a folder name
   * relative to ROOT_PATH.
   */
  public static String getTargetPath(Context context) {
    return context.getSharedPreferences("", 0).getString("target_path", "MP3 Converter");
  }

  /**
   * An extension is returned only when a dot is neither first nor last. Example: "a.mp3" gives
   * "mp3", while "a." and ".mp3" give an empty string.
   */
  public static String getExtension(String fileName) {
    String str = "";
    try {
      if ((fileName != null) && (fileName.lastIndexOf(".") > 0)
        && (fileName.lastIndexOf(".") < fileName.length() - 1)) {
        str = fileName.substring(1 + fileName.lastIndexOf("."));
      }
    } catch (Exception ignored) {
    }
    return str;
  }

  public static File getOutputDirectory(Context context) {
    return new File(ROOT_PATH + File.separator + getTargetPath(context));
  }

  /**
   * Returns null when MimeTypeMap has no type for the extension.
   */
  public static String getMimeType(String fileName) {
    String extension = getExtension(fileName);

    String mimeType = null;
    if (extension != null) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return mimeType;
  }

  public static Typeface getTypeface(Context context) {

    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(), "arimo.ttf");
    }
    return typeface;
  }

  public static String insertUnderscores(String name) {
    return name.replaceAll("", "_");
  }

  /**
   * Expects "h:m:s" text with at least three colon-separated parts, otherwise returns 0. Example:
   * "01:02:05" gives 3600 + 120 + 5 = 3725; text that cannot be parsed also gives 0.
   */
  public static int parseDurationSeconds(String durationText) {
    int result = 0;
    try {
      String str = durationText.trim();
      if (str.length() == 0) {
        return result;
      }
      String[] parts = str.split(":");
      if (parts.length < 3) {
        return result;
      }
      int sec = Integer.parseInt(parts[2]);
      int hour = Integer.parseInt(parts[0]) * 60 * 60;
      int min = Integer.parseInt(parts[1]) * 60;

      result = hour + min + sec;
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

}
