/*
 * Holds a POST target and its form fields, and writes them either as a URL-encoded string or as a
 * multipart/form-data body. The constructor splits a full URL into the bare address and its query
 * pairs. addParam appends more fields, and files are added directly to the package-visible list.
 * FeedbackSender reads url and contentType to choose between encodeParams and writeMultipart.
 */
package com.valmedex.actionvideo.page.feedback;

import android.util.Pair;

import com.torletro.util.DebugUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

final class FormData {
    private String host = "";
    String contentType = "";
    String url = "";
    /**
     * Ordered list of key/value pairs. Duplicates are kept and written in insertion order.
     */
    private ArrayList<Pair<String, String>> params = new ArrayList();
    /**
     * Keyed by form field name. Entries with an empty name or a null part are skipped when
     * writing.
     */
    ArrayList<Pair<String, FilePart>> files = new ArrayList();

    final class FilePart {
        String contentType;
        String fileName;
        byte[] data;

        FilePart(String contentType, String fileName, byte[] data) {
            this.contentType = contentType;
            this.fileName = fileName;
            this.data = data;
        }
    }

    FormData(String fullUrl) {
        if (!DebugUtil.isEmpty(fullUrl)) {
            String[] split = fullUrl.split("\\?");
            if (split.length != 0) {
                this.url = split[0];
                if (split.length > 1) {
                    for (String param : split[1].split("&")) {
                        String[] keyValue = param.split("=");
                        Pair pair = Pair.create(keyValue[0], "");
                        if (keyValue.length == 2) {
                            pair = Pair.create(pair.first, keyValue[1]);
                        }
                        this.params.add(pair);
                    }
                }
                try {
                    // The host stays empty if the address part is not a valid URL; the exception
                    // is only logged.
                    this.host = new URL(split[0]).getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null values are dropped. Any other value is stored through toString, without encoding.
     */
    final <T> void addParam(String key, T value) {
        if (value != null) {
            this.params.add(Pair.create(key, value.toString()));
        }
    }

    /**
     * Joins the pairs as key=value separated by &, with no escaping, so the example pairs above
     * give a=1&b=. Pairs with an empty key are left out.
     */
    final String encodeParams() {
        String result = "";
        if (this.params.size() <= 0) {
            return result;
        }
        int i = 0;
        while (i < this.params.size()) {
            Pair<String, String> pair = this.params.get(i);
            String key = pair.first;
            String value = pair.second;
            if (key.length() > 0) {
                result = (result + (i == 0 ? "" : "&")) + key + "=" + value;
            }
            i++;
        }
        return result;
    }

    final void writeMultipart(PrintWriter printWriter, OutputStream outputStream, String boundary) throws IOException {
        if (this.params.size() > 0) {
            Iterator<Pair<String, String>> it = this.params.iterator();
            while (it.hasNext()) {
                Pair<String, String> pair = it.next();
                String name = pair.first;
                String value = pair.second;
                if (name.length() > 0) {
                    printWriter.append("--").append(boundary).append("\r\n");
                    // Each text field is one part: a boundary line, a Content-Disposition line
                    // with the name, a blank line, then the value.
                    printWriter.append("Content-Disposition: form-data; ").append("name=\"").append(name).append("\"").append("\r\n");
                    printWriter.append("\r\n");
                    printWriter.append(value).append("\r\n");
                    printWriter.flush();
                }
            }
            Iterator<Pair<String, FilePart>> fileIterator = this.files.iterator();
            while (fileIterator.hasNext()) {
                Pair<String, FilePart> filePair = fileIterator.next();
                String fieldName = filePair.first;
                FilePart filePart = filePair.second;
                if (fieldName.length() > 0 && filePart != null) {
                    printWriter.append("--").append(boundary).append("\r\n");
                    printWriter.append("Content-Disposition: form-data; ").append("name=\"").append(fieldName).append("\"; ").append("filename=\"").append(filePart.fileName).append("\"").append("\r\n");
                    printWriter.append("Content-Type: ").append(filePart.contentType).append("\r\n");
                    printWriter.append("\r\n");
                    // The writer is flushed before the raw bytes go to the same underlying stream,
                    // so the part headers come first in byte order.
                    printWriter.flush();
                    try {
                        outputStream.write(filePart.data);
                        outputStream.write("\r\n".getBytes());
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        printWriter.close();
                        throw e;
                    }
                }
            }
            // The closing boundary ends with --, and closing the PrintWriter also closes the
            // stream it wraps.
            printWriter.append("--").append(boundary).append("--").append("\r\n").flush();
            printWriter.close();
        }
    }
}
