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

  private static Typeface typeface = null;
  public static String emptyText = "";
  public static final String ROOT_PATH = Environment.getExternalStorageDirectory()
    .getAbsolutePath();

  public static int getBitRate(Context context) {
    return context.getSharedPreferences("", 0).getInt("bitRate", 5);
  }

  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                          int reqHeight) {
    int height = options.outHeight;
    int width = options.outWidth;
    int inSampleSize = 1;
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

  public static Bitmap decodeSampledBitmapFromUri(Context mContext, Uri uri, int reqWidth,
                                                  int reqHeight) {
    Bitmap bm = null;
    InputStream is = null;
    BitmapFactory.Options options;
    try {
      try {
        is = mContext.getContentResolver().openInputStream(uri);
        options = new BitmapFactory.Options();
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
        is = mContext.getContentResolver().openInputStream(uri);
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

  public static VideoModel queryVideoModel(Context paramContext, Uri paramUri) {

    VideoModel file = null;

    try {
      if (paramUri != null) {
        if ("file".equals(paramUri.getScheme())) {
          paramUri = Uri.fromFile(new File(paramUri.getPath()));
        }
        String[] arrayOfString = new String[]{"", MediaStore.Video.Media.DATA,
          MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
          MediaStore.Video.Media.DURATION};
        Cursor cursor = paramContext.getContentResolver()
          .query(paramUri, arrayOfString, null, null, null);
        if (cursor.moveToFirst()) {
          file = new VideoModel();
          file.setId(cursor.getInt(0));
          file.setPath(cursor.getString(1));
          file.setName(cursor.getString(2));
          file.setSize(cursor.getInt(3));
          file.setDuration(cursor.getInt(4));
        }
        cursor.close();
      }
    } catch (Exception localException) {
      file = null;
    }
    return file;
  }

  public static File createUniqueFile(File paramFile, String paramName, String paramExt) {
    String str = stripExtension(paramName);
    File file = new File(paramFile, str + paramExt);
    int i = 1;
    while (file.exists()) {
      file = new File(paramFile, str + i + paramExt);
      i++;
    }
    return file;
  }

  public static String emptyString() {
    return "";
  }

  public static String formatDuration(long paramLong) {
    String str = "";
    try {
      if (paramLong < 1000L) {
        return str;
      }
      long seconds = paramLong / 1000L;
      long hours = seconds / 3600L;
      long minutes = (seconds - hours * 3600L) / 60L;
      long remain = seconds - (hours * 3600L + minutes * 60L);
      if (hours == 0L) {
        str = padTwoDigits(minutes) + ":" + padTwoDigits(remain);
      } else {
        str = String.valueOf(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(remain);
      }
    } catch (Exception localException) {
    }

    return str;
  }

  public static String getFileName(String paramString) {
    return new File(paramString).getName();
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

  public static String substringBetween(String paramString1, String paramString2,
                                        String paramString3) {
    String str = "";

    int i = paramString1.indexOf(paramString2, 0);
    if (i >= 0) {
      int j = i + paramString2.length();
      int k = paramString1.indexOf(paramString3, j);
      if (k > 0) {
        str = paramString1.substring(j, k);
      }
    }
    return str;
  }

  public static void setBitRate(Context context, int bitRate) {
    context.getSharedPreferences("", 0).edit().putInt("bitRate", bitRate).commit();
  }

  public static void saveMetaInfo(Context paramContext, Mp3File file, String paramString,
                                  MetaInfo paramMetaInfo)

    throws UnsupportedTagException, InvalidDataException, NotSupportedException, IOException {

    if (file == null) {
      file = new Mp3File(paramString);
    }
    ID3v2 tag;
    if (file.hasId3v2Tag()) {
      tag = file.getId3v2Tag();
    } else {
      tag = new ID3v24Tag();
      file.setId3v2Tag(tag);
    }

    tag.setTrack(paramMetaInfo.getTrack());
    tag.setArtist(paramMetaInfo.getArtist());
    tag.setTitle(paramMetaInfo.getTitle());
    tag.setAlbum(paramMetaInfo.getAlbum());
    tag.setYear(paramMetaInfo.getYear());
    tag.setGenre(paramMetaInfo.getGenre());
    tag.setComment(paramMetaInfo.getComment());
    tag.setComposer(paramMetaInfo.getComposer());
    tag.setPublisher(paramMetaInfo.getPublisher());
    tag.setOriginalArtist(paramMetaInfo.getOriginalArtist());
    tag.setAlbumArtist(paramMetaInfo.getAlbumArtist());
    tag.setCopyright(paramMetaInfo.getCopyright());
    tag.setUrl(paramMetaInfo.getUrl());
    tag.setEncoder(paramMetaInfo.getEncoder());

    if (!paramMetaInfo.getArtworkPath().isEmpty()) {
      byte[] bImg = getThumbnailBytes(paramContext, paramMetaInfo.getArtworkPath(),
        paramMetaInfo.isArtworkFromVideo());
      tag.setAlbumImage(bImg, "image/jpg");
    }
    File tmpTmp = new File(paramString);
    File mAudioFile = File.createTempFile(tmpTmp.getName(), ".tmp", tmpTmp.getParentFile());
    file.save(mAudioFile.getAbsolutePath());
    mAudioFile.setLastModified(tmpTmp.lastModified());
    tmpTmp.delete();
    mAudioFile.renameTo(tmpTmp);
  }

  public static void showToast(Context context, String paramString) {
    Toast.makeText(context, paramString, Toast.LENGTH_SHORT).show();
  }

  public static void scanMediaFiles(Context context, String[] paramString1, String[] paramString2) {
    MediaScannerConnection.scanFile(context, paramString1, paramString2,
      new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
          Log.v("TScan", "file " + path + " was scanned successfully: " + uri);
        }
      });
  }

  public static void createDirectoryIfMissing(File paramFile) {
    if (!paramFile.exists()) {
      paramFile.mkdirs();
    }
  }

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

  public static byte[] bitmapToBytes(Bitmap bmp) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return stream.toByteArray();
  }

  public static String[] getBitrateEntry(Activity paramActivity, String paramString) {

    String[] arrayOfString1 = paramActivity.getResources()
      .getStringArray(R.array.mp3_bitrate_entries);
    String[] arrayOfString2 = paramActivity.getResources()
      .getStringArray(R.array.mp3_bitrate_entry_values);

    String str = "";
    if (paramString.contains("")) {
      str = "";
    }
    for (int i = 0; i < arrayOfString1.length; i++) {
      if (arrayOfString1[i].equals(paramString)) {
        paramString = arrayOfString2[i];
        return new String[]{str, paramString};
      }
    }
    paramString = null;
    return new String[]{str, paramString};

  }

  public static int getConvType(Context context) {
    return context.getSharedPreferences("", 0).getInt("convType", 0);
  }

  public static File getTrimmedFile(Context context, String paramString) {
    return new File(getOutputDirectory(context) + File.separator + "Trimmed" + File.separator
      + paramString);
  }

  public static String formatFileSize(long paramLong) {
    String str;

    double l = paramLong / 1024L;
    if (l > 1024.0D) {
      l = l / 1024.0D;
      if (l > 1024.0D) {
        l = l / 1024.0D;
        str = String.valueOf(l).split("\\.")[0] + "";
      } else {
        str = String.valueOf(l).split("\\.")[0] + "";
      }
    } else {
      str = String.valueOf(l).split("\\.")[0] + "";
    }

    return str;
  }

  public static String getFileSizeText(File paramFile) {
    return formatFileSize(paramFile.length());
  }

  public static String stripExtension(String paramString) {
    int i = paramString.lastIndexOf(".");
    return i > 0 ? paramString.substring(0, i) : paramString;
  }

  public static void setConvType(Context context, int paramInt) {
    context.getSharedPreferences("", 0).edit().putInt("convType", paramInt).commit();
  }

  public static byte[] getThumbnailBytesFromUri(Context paramContext, Uri paramUri) {

    Bitmap bitmap = decodeSampledBitmapFromUri(paramContext, paramUri, 300, 300);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    return baos.toByteArray();

  }

  private static String padTwoDigits(long paramLong) {
    String str = "" + paramLong;

    if (str.length() < 2) {
      str = "0" + paramLong;
    } else {
      str = "" + paramLong;
    }
    return str;
  }

  public static void setTargetPath(Context context, String path) {
    context.getSharedPreferences("", 0).edit().putString("target_path", path).commit();
  }

  public static String getTargetPath(Context context) {
    return context.getSharedPreferences("", 0).getString("target_path", "MP3 Converter");
  }

  public static String getExtension(String paramString) {
    String str = "";
    try {
      if ((paramString != null) && (paramString.lastIndexOf(".") > 0)
        && (paramString.lastIndexOf(".") < paramString.length() - 1)) {
        str = paramString.substring(1 + paramString.lastIndexOf("."));
      }
    } catch (Exception localException) {
    }
    return str;
  }

  public static File getOutputDirectory(Context context) {
    return new File(ROOT_PATH + File.separator + getTargetPath(context));
  }

  public static String getMimeType(String paramString) {
    String s = getExtension(paramString);

    String str = null;
    if (s != null) {
      str = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
    }
    return str;
  }

  public static Typeface getTypeface(Context context) {

    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(), "arimo.ttf");
    }
    return typeface;
  }

  public static String insertUnderscores(String paramString) {
    return paramString.replaceAll("", "_");
  }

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
      int i = Integer.parseInt(parts[2]);
      int hour = Integer.parseInt(parts[0]) * 60 * 60;
      int min = Integer.parseInt(parts[1]) * 60;

      result = hour + min + i;
      return result;
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }

    return result;
  }

}
