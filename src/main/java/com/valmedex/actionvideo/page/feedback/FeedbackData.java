/*
 * Holds the data a feedback report is made of and the file reading behind its attachments.
 * FeedbackConfig carries the product and upload settings and is Parcelable, so it can travel
 * between screens in an Intent; FeedbackReport combines a config with device details, the user's
 * text and email; FeedbackAttachment is one file read fully into memory together with its name,
 * size, MIME type and MD5 hex string. readAttachment builds an attachment from a path and returns
 * null when the file is missing or reading fails, and isMissingFile is the existence test it
 * relies on.
 */
package com.valmedex.actionvideo.page.feedback;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.valmedex.actionvideo.network.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

final class FeedbackData {

    /**
     * Immutable once built; content holds the whole file, so memory use grows with the file size.
     */
    static final class FeedbackAttachment {

        public final String fileName;
        public final long fileSize;
        public final String mimeType;
        private final String md5;
        private final String path;
        public final byte[] content;

        public FeedbackAttachment(String fileName, long fileSize, String mimeType, String md5, byte[] content, String path) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.mimeType = mimeType;
            this.md5 = md5;
            this.content = content;
            this.path = path;
        }
    }

    static final class FeedbackReport {

        public ArrayList<FeedbackAttachment> attachments;
        public FeedbackConfig config;
        public String versionType;
        public String timezone;
        public String platform;
        public String osVersion;
        public String language;
        public String deviceModel;
        public String vendor;
        public String resolution;
        public String email;
        public String question;

        /**
         * With a null config no field is set, so every field stays null; otherwise device, locale
         * and time zone details are read at construction and resolution is written as width then
         * height, for example "1080x1920".
         */
        public FeedbackReport(FeedbackConfig config, String question, String email, int width, int height) {
            if (config != null) {
                this.config = config;
                this.versionType = "for Android";
                this.timezone = TimeZone.getDefault().getID();
                this.platform = "Android";
                this.osVersion = Build.VERSION.RELEASE;
                this.language = Locale.getDefault().toString();
                this.deviceModel = Build.MODEL;
                this.vendor = Build.MANUFACTURER;
                this.resolution = width + "x" + height;
                this.email = email;
                this.question = question;

                // Attachments are built only when the config lists file paths, and a path that
                // cannot be read adds a null entry in its place.
                if (this.config.filePaths != null) {
                    this.attachments = new ArrayList<>();
                    for (String path : this.config.filePaths) {
                        this.attachments.add(readAttachment(path));
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or missing path and for any read or digest failure; otherwise the
     * whole file is in the returned content.
     */
    static FeedbackAttachment readAttachment(String path) {
        if (isMissingFile(path)) {
            return null;
        }

        File file = new File(path);
        // The buffer is sized once from the file length taken before reading starts.
        int length = (int) file.length();
        byte[] buffer = new byte[length];

        FileInputStream fis = null;
        int read = 0;
        int readBytes;

        try {
            fis = new FileInputStream(file);
        /* Read the entire file */
            do {
                // A single read may return fewer bytes than asked, so reading repeats at the
                // current offset until the buffer is full or the stream ends.
                readBytes = fis.read(buffer, read, length - read);
                read += readBytes;
            } while (read < length && readBytes != -1);
            fis.close();

            MessageDigest digest = null;
            digest = MessageDigest.getInstance("MD5");
            digest.update(buffer);
            byte[] md5sum = digest.digest();
            String strMd5 = "";

            for (int i = 0; i < md5sum.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading one, so
                // each byte gives exactly two digits: 0x0A becomes 266, "10a", then "0a".
                strMd5 += Integer.toString((md5sum[i] & 0xFF) + 0x100, 16).substring(1);
            }

            String mimeType = "";
            // The MIME type comes from the path's extension alone, so "shot.png" looks up "png";
            // an unknown extension leaves an empty string.
            String type = MimeTypeMap.getFileExtensionFromUrl(path);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
            if (mime != null) {
                mimeType = mime;
            }

            return new FeedbackAttachment(file.getName(), file.length(), mimeType, strMd5, buffer, path);

        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Also treats a null path as missing, so callers can pass the result of a lookup that may have
     * found no path.
     */
    static boolean isMissingFile(String path) {
        return path == null || !new File(path).exists();
    }

    /**
     * The default constructor fills the settings; extra and filePaths are left null and are only
     * set by callers or by unparceling.
     */
    static class FeedbackConfig implements Parcelable {

        public String uploadUrl;
        public String product;
        public String version;
        public String serial;
        public String hardwareId;
        public String phoneId;
        public String appVersion;
        public String extra;
        public ArrayList<String> filePaths;

        FeedbackConfig() {
            super();

            // The upload address is a setting: a run points it at its server with these
            // system properties.
            if (NetworkManager.isTestServer()) {
                // Falls back to a single space when the system property is not set.
                uploadUrl = System.getProperty("actionvideo.feedback.test.url", " ");
            } else {
                this.uploadUrl = System.getProperty("actionvideo.feedback.url", " ");
            }

            this.product = "ActionDirector Mobile";
            this.version = "1.0";
            this.serial = "YOUR_SR_ID";
            this.hardwareId = "";
            this.phoneId = "";
            this.appVersion = "1.0.2";
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; adding or moving a field
         * means changing both methods together.
         */
        protected FeedbackConfig(Parcel in) {
            uploadUrl = in.readString();
            product = in.readString();
            version = in.readString();
            serial = in.readString();
            hardwareId = in.readString();
            phoneId = in.readString();
            appVersion = in.readString();
            extra = in.readString();
            filePaths = in.createStringArrayList();
        }

        public static final Creator<FeedbackConfig> CREATOR = new Creator<FeedbackConfig>() {
            @Override
            public FeedbackConfig createFromParcel(Parcel in) {
                return new FeedbackConfig(in);
            }

            @Override
            public FeedbackConfig[] newArray(int size) {
                return new FeedbackConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(uploadUrl);
            dest.writeString(product);
            dest.writeString(version);
            dest.writeString(serial);
            dest.writeString(hardwareId);
            dest.writeString(phoneId);
            dest.writeString(appVersion);
            dest.writeString(extra);
            // A null list is written as null, so createStringArrayList gives null back and
            // FeedbackReport then builds no attachments from paths.
            dest.writeStringList(filePaths);
        }
    }
}
