/*
 * Builds, once per process, the list of fonts the app can offer. It starts with a default entry,
 * then adds each readable TrueType file in the system font directories. Then it adds each font
 * described by FontInfo, looked for as a .ttf file in external storage. FontNameReader pulls the
 * full font name out of a file's name table, and that name serves both as the entry's label and
 * for dropping duplicates, with the first entry of a name kept. Downloadable fonts are listed even
 * when their file is missing or unreadable, with a null typeface, and their isNew flag comes from
 * a stored preference.
 */
package com.valmedex.actionvideo.util;

import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.torletro.util.IoUtils;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.api.FontSubmitTask;
import com.valmedex.actionvideo.network.download.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public final class FontManager{
    /**
     * The list is filled in the static initializer when the class is first used and is not rebuilt
     * later.
     */
    public static final class FontList {
        private static final ArrayList<FontEntry> fonts = new ArrayList<FontEntry>();
        static {
            final String fontDirectories[] = { "/system/fonts", "/system/font", "/data/fonts" };

            // Names added so far; a later file or download with the same name is skipped.
            final ArrayList<String> loadedFontNames = new ArrayList<String>();
            
            // system fonts
            FontManager.FontList.fonts.add(defaultFont());
            // One reader is reused for every file; each readFontName call opens and closes its own
            // file.
            final FontNameReader fnr = new FontNameReader();
            for (final String openStr : fontDirectories) {
                final File fontDir = new File(openStr);
                if (fontDir.exists()) {
                    final File[] files = fontDir.listFiles();
                    if (files != null) {
                        for (final File file : files) {
                            if (file != null) {
                                // A file whose name can't be read gives null and is left out: not
                                // TrueType, no Macintosh full-name record, or an I/O error.
                                final String name = fnr.readFontName(file.getAbsolutePath());
                                if (name != null) {
                                    try {
                                        // When creating the typeface fails, the file is logged and
                                        // skipped. The name is recorded only after success, so a
                                        // later file with the same name can still be added.
                                        final Typeface typeface = Typeface.createFromFile(file.getAbsolutePath());
                                        final FontEntry entry = new FontEntry(name, file.getAbsolutePath(), typeface);
                                        // skip MIUI EX fonts and names that are already listed
                                        if (!name.contains("MIUI EX") && !loadedFontNames.contains(name)) {
                                            loadedFontNames.add(name);
                                            FontManager.FontList.fonts.add(entry);
                                        }
                                    } catch (Exception e) {
                                        Log.e("FontManager","Could not load typeface: " + name + " " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            }           
            
            // downloadable fonts in external storage
            final File sdcard = Environment.getExternalStorageDirectory();
            // Files are looked for as <external storage>/ActionDirector/fonts/<fontId>.ttf.
            final File sdFontDirectory = new File(sdcard, "ActionDirector" + File.separator + "fonts");
            Typeface typeface = null;
            File fontFile = null;
            String fontName = null;
            final Map<String, String> fontNames = FontInfo.fontNames;
            for (final FontInfo info : FontInfo.fonts) {
                final String fontId = info.fontId;
                fontFile = new File(sdFontDirectory.getAbsolutePath(), fontId + ".ttf");
                // Reset for each font so the previous font's typeface is not carried over. It
                // stays null when the file is missing, has no readable name, or fails to load.
                typeface = null;
                if (fontFile.exists()) {
                    if (fnr.readFontName(fontFile.getAbsolutePath()) != null) {
                        try {
                            typeface = Typeface.createFromFile(fontFile.getAbsolutePath());
                        } catch (Exception e) {
                            Log.e("FontManager","Could not load typeface: " + fontId + " " + e.getMessage());
                        }
                    }
                }
                // the name can also exist among the system fonts
                fontName = fontNames.get(fontId);
                // info.downloaded is passed as the isNew argument; for downloaded fonts it is
                // replaced just below from the preference store.
                final FontEntry entry = new FontEntry(fontName ,fontFile.getAbsolutePath(), typeface, fontId, info.resId, info.downloaded);
                if (info.downloaded) {
                	// The key is "Is_Browsed_Sticker_" plus the font id; a true value clears
                	// isNew.
                	if(PreferenceStore.getBoolean("Is_Browsed_Sticker_" + fontId, App.getAppContext())){
                		entry.isNew = false;
                    }else{
                    	entry.isNew = true;
                    }
                }
                // fontName is null when fontNames has no entry for the id; the null is recorded
                // too, so at most one unnamed entry is added.
                if (!loadedFontNames.contains(fontName)) {
                    loadedFontNames.add(fontName);
                    FontManager.FontList.fonts.add(entry);
                }
            }
        }

        /**
         * Returns the shared list itself, not a copy, so any change a caller makes is seen by
         * every other caller.
         */
        public static ArrayList getFonts() {
            return FontManager.FontList.fonts;
        }
    }

	/**
	 * Only name is final; path, typeface and the download fields are public and can be changed
	 * after the list is built.
	 */
	public static final class FontEntry {
        public final String name;
        public String path;
        public Typeface typeface;
        public String key;
        public int imageResId;
        public boolean downloaded;
        public boolean isNew;
        public FontSubmitTask downloadTask;
        public DownloadTask fileDownload;
        public View preview;

        FontEntry(final String name, final String path, final Typeface typeface) {
            this.key = null;
            this.imageResId = 0;
            this.downloaded = false;
            this.downloadTask = null;
            this.fileDownload = null;
            this.preview = null;
            this.isNew = false;
            this.name = name;
            this.path = path;
            this.typeface = typeface;
        }
        
        /**
         * Same defaults as the short form, then key, imageResId and isNew are overwritten. downloaded
         * stays false in both forms.
         */
        FontEntry(final String name, final String path, final Typeface typeface, final String key,final int imageResId, boolean isNew) {
            this.key = null;
            this.imageResId = 0;
            this.downloaded = false;
            this.downloadTask = null;
            this.fileDownload = null;
            this.preview = null;
            this.isNew = false;
            this.name = name;
            this.path = path;
            this.typeface = typeface;
            this.key = key;
            this.imageResId = imageResId;
            this.isNew = isNew;
        }
    }
	public static  FontEntry defaultFont(){
		String defaultFontName = App.getResString(R.string.defaultString);
		// Uses the string "__DEFAULT__" as its path instead of a file path, with Typeface.DEFAULT;
		// a new entry is built on each call.
		FontEntry defaultFont = new FontEntry(defaultFontName,"__DEFAULT__", Typeface.DEFAULT);
		return defaultFont;
	}
    /**
     * Reads big-endian values straight from the file. The file field is replaced on each
     * readFontName call, so one instance must not be used by two threads at once.
     */
    private static final class FontNameReader {
    	
    	private RandomAccessFile file;

        private FontNameReader() {
            this.file = null;
        }

        private int readByte() throws IOException {
            // At end of file read() returns -1, which this mask turns into 255, so reading past
            // the end yields 0xFF bytes instead of an exception.
            return this.file.read() & 0xFF;
        }

        private int readUnsignedShort() throws IOException {
            // Example: the bytes 0x00 0x0C give 12.
            return (this.readByte() << 8) + this.readByte();
        }

        private int readInt() throws IOException {
            // A first byte of 0x80 or more yields a negative int, which the offset check in
            // readFontName rejects.
            return (this.readByte() << 24) + (this.readByte() << 16) + (this.readByte() << 8) + this.readByte();
        }

        final String readFontName(final String path) {
            String result = null;
            try {
                this.file = new RandomAccessFile(path, "r");
                final int version = this.readInt();
                // 'true' or version 1.0 of a TrueType font
                if (version == 1953658213 || version == 65536) {
                    final int tableCount = this.readUnsignedShort();
                    // Skips searchRange, entrySelector and rangeShift in the font header.
                    this.readUnsignedShort();
                    this.readUnsignedShort();
                    this.readUnsignedShort();
                    for (int offset = 0; offset < tableCount; ++offset) {
                        // Each table record is 16 bytes: tag, checksum (skipped), offset and
                        // length.
                        final int tag = this.readInt();
                        this.readInt();
                        final int offsetData = this.readInt();
                        final int size = this.readInt();
                        // 'name' table
                        if (tag == 1851878757) {
                            // The long cast keeps offsetData + size from overflowing int before it
                            // is compared with the file length; a size below 6 can't hold the
                            // header that is read next.
                            if (size < 6 || offsetData < 0 || (long) offsetData + size > this.file.length()) {
                                throw new IOException();
                            }
                            final byte[] names = new byte[size];
                            this.file.seek(offsetData);
                            if (this.file.read(names) != names.length) {
                                throw new IOException();
                            }
                            // The name table header has the record count at byte 2 and the start
                            // of string storage at byte 4; 12-byte records start at byte 6.
                            final int count = readShortAt(names, 2);
                            final int baseOffset = readShortAt(names, 4);
                            int i = 0;
                            int offset2 = 6;
                            // Stops at count, or when another whole record would run past the
                            // table. Example: the third record (i = 2) starts at 6 + 2 * 12 = 30,
                            // with nameID at 36, length at 38 and string offset at 40.
                            while (i < count && offset2 + 12 <= names.length) {
                                final int platformID = readShortAt(names, offset2);
                                final int nameID = readShortAt(names, offset2 + 6);
                                // full font name on the Macintosh platform
                                if (nameID == 4 && platformID == 1) {
                                    final int len = readShortAt(names, offset2 + 8);
                                    final int offset3 = readShortAt(names, offset2 + 10);
                                    final int pos = baseOffset + offset3;
                                    // The bytes become a String in the platform's default charset;
                                    // a record that points outside the table is skipped and the
                                    // search goes on.
                                    if (pos >= 0 && pos + len <= names.length) {
                                        result = new String(names, pos, len);
                                        return result;
                                    }
                                }
                                ++i;
                                offset2 += 12;
                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException e2) {
            }
            catch (IOException e) {}
            finally {
                // Runs on every path, including the early return with a found name.
                IoUtils.closeQuietly(this.file);
            }
            return result;
        }

        /**
         * Returns an unsigned 16-bit big-endian value, 0 to 65535.
         */
        private static int readShortAt(final byte[] data, final int offset) {
            return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF);
        }
    }	
}
