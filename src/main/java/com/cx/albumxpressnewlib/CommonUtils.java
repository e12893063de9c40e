/*
 * Static helpers and public static fields shared across the library's screens, with no instance
 * state, so the fields act as process-wide globals. setCommonVariables must run first, because
 * SDCardBasePath and MId stay "" until it does. File and stream helpers go through copyStream and
 * readStream and read text as UTF-8. Most failures are logged and turned into "", false or a
 * status code rather than thrown. Settings live in setting.properties in the app's private files
 * folder and are loaded fresh on every read or write.
 */
package com.cx.albumxpressnewlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared constants and static helpers of the library: files and folders under SDCardBasePath,
 * JSON, downloads, the saved settings, the project-file encryption, images and small dialogs.
 */
public class CommonUtils {
    public static String AlertTitle = "Album Xpress";
    public static String PhoneCall = "PhoneCall";
    public static String AddContact = "AddContact";
    public static String PublisherId = "0";
    public static String SendAlbumFileExtension = ".axp";
    public static boolean IsShowRegistration = true;
    /**
     * Root for the library's folders; it is "" until setCommonVariables runs, so a path built
     * earlier, such as "" + "/Albums", starts at the file system root.
     */
    public static String SDCardBasePath = "";
    /**
     * The device's Android ID, or "" when the platform gives none.
     */
    public static String MId = "";
    public static int cuBottomViewHeight;

    public static void setCommonVariables(Context theContext) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then this line
        // throws.
        SDCardBasePath = theContext.getExternalFilesDir(null).getAbsolutePath();
        String androidId = Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        MId = androidId == null ? "" : androidId;
    }

    /** The value as text (a nested object gives its JSON text); theDefault for a null object, a missing key or JSON null. */
    public static String getStringFromJson(JSONObject theObject, String theKey, String theDefault) {
        // isNull is true both for a missing key and for JSON null, so neither reaches optString; a
        // number 5 comes back as "5".
        if (theObject == null || theObject.isNull(theKey)) {
            return theDefault;
        }
        return theObject.optString(theKey, theDefault);
    }

    public static void putStringToJson(JSONObject theObject, String theKey, String theValue) {
        try {
            // A JSONException is logged and the object is left unchanged.
            theObject.put(theKey, theValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String readFile(String thePath) {
        // try-with-resources closes the stream on both paths. A missing file raises
        // FileNotFoundException, which is an IOException, so it also gives "".
        try (InputStream in = new FileInputStream(thePath)) {
            return readStream(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** The asset's text, or "" when it can't be read. */
    public static String readFileFromAssets(String theAssetPath, Context theContext) {
        try (InputStream in = theContext.getAssets().open(theAssetPath)) {
            return readStream(in);
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes the text, making the folder; 0 ok, 1 when the folder can't be made, 2 when the write fails. */
    public static int writeFileToSDCard(String theContent, String thePath) {
        File parent = new File(thePath).getParentFile();
        // A bare file name has no parent and skips folder creation; an existing folder never
        // counts as a failure.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return 1;
        }
        try (OutputStream out = new FileOutputStream(thePath)) {
            // Replaces any earlier content of the file.
            out.write(theContent.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
    }

    public static void createExDirectory(String theName, Context theContext, String theParentPath) {
        // Makes the folder and any missing parents; an existing folder and a failure both pass
        // silently.
        new File(theParentPath, theName).mkdirs();
    }

    public static void createRequiredFolders(Context theContext, String thePath) {
        new File(thePath).mkdirs();
    }

    /** Names of the folders inside thePath (empty when there are none). */
    public static ArrayList<String> listFoldersFromSDCard(String thePath) {
        ArrayList<String> folders = new ArrayList<>();
        File[] files = new File(thePath).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    folders.add(file.getName());
                }
            }
        }
        return folders;
    }

    /** Deletes the files in theTarget (and its sub folders when theIntoSubFolders), then theTarget itself when theDeleteTarget. */
    public static void DeleteRecursiveFolder(File theTarget, boolean theDeleteTarget, boolean theIntoSubFolders) {
        // Files go first so that the target can then be deleted. With theIntoSubFolders false, sub
        // folders remain and deleting a non-empty target fails silently; for example, (dir, false,
        // false) removes only dir's own files.
        File[] files = theTarget.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                } else if (theIntoSubFolders) {
                    DeleteRecursiveFolder(file, true, true);
                }
            }
        }
        if (theDeleteTarget) {
            theTarget.delete();
        }
    }

    /** Copies a file, or a folder with everything in it. */
    public static void copyDirectoryOrFile(File theSource, File theDest) throws IOException {
        if (theSource.isDirectory()) {
            theDest.mkdirs();
            String[] names = theSource.list();
            if (names != null) {
                for (String name : names) {
                    copyDirectoryOrFile(new File(theSource, name), new File(theDest, name));
                }
            }
        } else {
            // getAbsoluteFile makes sure a relative destination still has a parent folder to
            // create.
            theDest.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(theSource); OutputStream out = new FileOutputStream(theDest)) {
                copyStream(in, out);
            }
        }
    }

    /** Copies asset theAssetFolder/theName to theDestPath. */
    public static void copyFilefromAsset(AssetManager theAssets, String theName, String theDestPath, String theAssetFolder) {
        // Same parent handling as copyDirectoryOrFile; a failed open or write is logged and leaves
        // any partial file in place.
        new File(theDestPath).getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = theAssets.open(theAssetFolder + "/" + theName); OutputStream out = new FileOutputStream(theDestPath)) {
            copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies the asset folder, with everything in it, to theDestParent/theAssetFolder. */
    public static void copyFolderFromAsset(Context theContext, String theAssetFolder, String theDestParent) {
        AssetManager assets = theContext.getAssets();
        try {
            String[] names = assets.list(theAssetFolder);
            // AssetManager.list gives an empty array for a file, so an entry with no children is
            // copied as a single file.
            if (names == null || names.length == 0) {
                String destPath = theDestParent + "/" + theAssetFolder;
                new File(destPath).getParentFile().mkdirs();
                try (InputStream in = assets.open(theAssetFolder); OutputStream out = new FileOutputStream(destPath)) {
                    copyStream(in, out);
                }
            } else {
                new File(theDestParent, theAssetFolder).mkdirs();
                for (String name : names) {
                    // Recurses with the longer asset path and the same destination parent, so
                    // www/css/a.css ends up at theDestParent/www/css/a.css.
                    copyFolderFromAsset(theContext, theAssetFolder + "/" + name, theDestParent);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** GETs theUrl into theDestPath; true only on HTTP 200 and a whole write. */
    public static boolean downloadFile(Context theContext, String theUrl, String theDestPath) {
        if (theUrl == null || theUrl.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(theUrl).openConnection();
            // 30-second limits apply to connecting and to each read; a timeout throws and gives
            // false.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200, such as 206 or 304, returns false before any file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            new File(theDestPath).getAbsoluteFile().getParentFile().mkdirs();
            long written;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(theDestPath)) {
                written = copyStream(in, out);
            }
            // getContentLength is -1 when the server sends no length or the length exceeds the int
            // range, and that case is accepted. Otherwise the byte count must match: 1000
            // advertised and 998 written gives false, and the short file stays on disk.
            int length = connection.getContentLength();
            return length < 0 || written == length;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Percent-encodes the URL's path (spaces etc.), keeping scheme, host and port. */
    public static String dgEncodeUrlString(String theUrl) {
        try {
            URL url = new URL(theUrl);
            return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null).toASCIIString();
        } catch (Exception e) {
            e.printStackTrace();
            return theUrl;
        }
    }

    public static String getFileNameFromURL(String theUrl) {
        // With no slash, lastIndexOf is -1 and the whole string is returned.
        return theUrl.substring(theUrl.lastIndexOf('/') + 1);
    }

    /** The text after the last dot, "" when there is none. */
    public static String getExtension(String theFileName) {
        int dot = theFileName.lastIndexOf('.');
        // Only the last dot counts: a.tar.gz gives gz, and .hidden gives hidden.
        return dot < 0 ? "" : theFileName.substring(dot + 1);
    }

    public static String getFilenameWithoutExt(String theFileName) {
        int dot = theFileName.lastIndexOf('.');
        // a.tar.gz gives a.tar, and a name with no dot comes back whole.
        return dot < 0 ? theFileName : theFileName.substring(0, dot);
    }

    public static String getImageUrl(String theAlbumFolder) {
        // Builds the cover path whether or not the file exists; a missing cover makes
        // loadImageWithGlide clear the view.
        return theAlbumFolder + "/Shelf_400X400.dgpng";
    }

    /** The words of the sentence, split at commas and white space. */
    public static ArrayList<String> getWordListFromSentance(String theSentence) {
        ArrayList<String> words = new ArrayList<>();
        // Runs of commas and white space count as one break. A leading separator yields an empty
        // first piece, which the check drops, so " a, b" gives [a, b].
        for (String word : theSentence.split("[,\\s]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String computeMD5Hash(String theText) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(theText.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits, so 0x0a gives "0a", and a negative byte
                // prints as its unsigned value, so -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** AES/CBC with a random key and IV; Base64 of key + IV + cipher text. */
    public static String getEncryptedKeyAndData(String thePlainText) {
        try {
            // Each call uses a fresh 16-byte key and IV, so AES-128. The output holds the key at
            // 0, the IV at 16 and the cipher text from 32.
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(key);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(thePlainText.getBytes(StandardCharsets.UTF_8));
            // PKCS5 padding rounds the cipher text up to a multiple of 16, so a 20-byte text gives
            // 32 bytes and 64 bytes in all before Base64.
            byte[] all = new byte[32 + data.length];
            System.arraycopy(key, 0, all, 0, 16);
            System.arraycopy(iv, 0, all, 16, 16);
            System.arraycopy(data, 0, all, 32, data.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Reads a file written with getEncryptedKeyAndData and gives its plain text; "" when it can't be read or decrypted. */
    public static String getDecryptData(String thePath) {
        try {
            // A missing file reads as "", which decodes to no bytes; the key slice then throws,
            // and the result is "".
            byte[] all = Base64.decode(readFile(thePath), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(all, 0, 16, "AES"), new IvParameterSpec(all, 16, 16));
            return new String(cipher.doFinal(all, 32, all.length - 32), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static int dpsToPixal(Context theContext, int theDps) {
        // density is the pixel count of 1 dp, so 72 dp at density 2.0 gives 144 pixels, rounded to
        // the nearest whole pixel.
        return Math.round(theDps * theContext.getResources().getDisplayMetrics().density);
    }

    public static int pixalToDps(Context theContext, int thePixels) {
        // The reverse of dpsToPixal: 145 pixels at density 2.0 gives 72.5, which rounds to 73.
        return Math.round(thePixels / theContext.getResources().getDisplayMetrics().density);
    }

    public static boolean isConnected(Context theContext) {
        ConnectivityManager manager = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows a local file, a "file:///android_asset/" path or an http(s) URL (fetched off the main
     * thread) on theView; an empty or unreadable source clears it. No image library is used.
     */
    public static void loadImageWithGlide(Context theContext, final ImageView theView, final String thePathOrUrl) {
        if (thePathOrUrl == null || thePathOrUrl.isEmpty()) {
            theView.setImageBitmap(null);
        } else if (thePathOrUrl.startsWith("http://") || thePathOrUrl.startsWith("https://")) {
            // Network reads are not allowed on the main thread, so the fetch runs on a new thread
            // and post hands the bitmap back to the UI thread. A failed fetch posts null, which
            // clears the view.
            new Thread(() -> {
                Bitmap bitmap = null;
                try (InputStream in = new URL(thePathOrUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap shown = bitmap;
                theView.post(() -> theView.setImageBitmap(shown));
            }).start();
        } else if (thePathOrUrl.startsWith("file:///android_asset/")) {
            Bitmap bitmap = null;
            try (InputStream in = theContext.getAssets().open(thePathOrUrl.substring("file:///android_asset/".length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            theView.setImageBitmap(bitmap);
        } else {
            // decodeFile gives null for a missing or undecodable file, which clears the view.
            theView.setImageBitmap(BitmapFactory.decodeFile(thePathOrUrl));
        }
    }

    public static SettingPreferenceInfo getPropertiesSettingPreference(Context theContext) {
        // Reads the settings file fresh on every call.
        return new SettingPreferenceInfo(loadSettings(theContext));
    }

    public static void setSettingPreference(Context theContext, String theKey, String theValue) {
        // Loads all saved keys, changes one and rewrites the whole file, so the other keys are
        // kept.
        Properties settings = loadSettings(theContext);
        settings.setProperty(theKey, theValue);
        try (OutputStream out = new FileOutputStream(new File(theContext.getFilesDir(), "setting.properties"))) {
            settings.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets theKey = theValue on the object whose theIdKey equals theIdValue: the root when
     * theArrayName is empty, else the elements of that array. Gives the new JSON text (theJson
     * itself when it can't be parsed).
     */
    public static String updateView(String theJson, String theIdKey, String theIdValue, String theKey, String theArrayName, String theValue) {
        try {
            JSONObject root = new JSONObject(theJson);
            if (theArrayName.isEmpty()) {
                // The comparison is on text, so an id stored as the number 7 matches theIdValue
                // "7".
                if (getStringFromJson(root, theIdKey, "").equals(theIdValue)) {
                    root.put(theKey, theValue);
                }
            } else {
                // Every matching element is changed, not only the first. A missing array or a
                // non-object element throws, and then theJson comes back unchanged even if earlier
                // elements were set.
                JSONArray array = root.getJSONArray(theArrayName);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    if (getStringFromJson(item, theIdKey, "").equals(theIdValue)) {
                        item.put(theKey, theValue);
                    }
                }
            }
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return theJson;
        }
    }

    /** An alert with OK; when theFinishActivity, OK sets the result (unless theResultCode is -5) and finishes the activity. */
    public static void showAlertDialogWithFinishActivity(final Activity theActivity, String theMessage, String theTitle, final boolean theFinishActivity, final int theResultCode, final Intent theData) {
        new AlertDialog.Builder(theActivity)
                .setTitle(theTitle)
                .setMessage(theMessage)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                    if (theFinishActivity) {
                        // -5 means finish without calling setResult, so the activity keeps any
                        // result it set earlier.
                        if (theResultCode != -5) {
                            theActivity.setResult(theResultCode, theData);
                        }
                        theActivity.finish();
                    }
                })
                .show();
    }

    /** On an uncaught exception the activity is finished, then the handler that was there before gets the throwable. */
    public static void closeOnCrashApp(final Activity theActivity) {
        // The earlier handler is kept so that the usual crash handling still runs after finish.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            theActivity.finish();
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    /** Back to the album grid. */
    public static void goToHome(Activity theActivity) {
        Intent intent = new Intent(theActivity, AlbumNewMainActivity.class);
        // CLEAR_TOP closes the screens above an existing grid in the task instead of stacking a
        // new grid on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        theActivity.startActivity(intent);
    }

    public static void sendEmail(Activity theActivity, String theEmail) {
        // A mailto URI with ACTION_SENDTO matches only email apps; if none is installed,
        // startActivity throws ActivityNotFoundException.
        theActivity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + theEmail)));
    }

    public static Uri getUriFromFile(Context theContext, File theFile) {
        return Uri.fromFile(theFile);
    }

    public static void shareDefaultAndroid(Activity theActivity, Uri theUri, String theText) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, theUri);
        share.putExtra(Intent.EXTRA_TEXT, theText);
        theActivity.startActivity(Intent.createChooser(share, "Share"));
    }

    private static Properties loadSettings(Context theContext) {
        Properties settings = new Properties();
        File file = new File(theContext.getFilesDir(), "setting.properties");
        // A missing file means empty settings, not an error.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return settings;
    }

    private static String readStream(InputStream theIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(theIn, out);
        // The bytes are decoded only after the whole stream is read, so a character split across
        // two 8 KB buffers is never broken.
        return out.toString("UTF-8");
    }

    private static long copyStream(InputStream theIn, OutputStream theOut) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // read returns -1 only at the end of the stream; a read of 0 bytes just loops again.
        while ((read = theIn.read(buffer)) != -1) {
            theOut.write(buffer, 0, read);
            // The total is kept as a long so that files over 2 GB don't overflow the count.
            total += read;
        }
        return total;
    }
}
