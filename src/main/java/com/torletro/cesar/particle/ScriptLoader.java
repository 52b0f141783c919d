/*
 * Finds the script file named in an XML template list. getScriptFile opens the list and takes the
 * SCRIPTNAME attribute of the first TEMPLATE inside the first TEMPLATE_LIST. It returns that name
 * joined to the list file's directory; any failure is logged through log and gives null.
 */
package com.torletro.cesar.particle;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScriptLoader {
    private static final String TAG = ScriptLoader.class.getSimpleName();

    public ParticleSystem2 system = null;

    public String directory = null;

    public ScriptLoader(ParticleSystem2 system) {
        this.system = system;
    }

    public final String getScriptFile(String file) {
        String filename = null;
        String path = file;
        File listFile = new File(path);
        FileInputStream is = null;

        // A missing or unreadable file is logged and leaves is null, so null is returned without
        // parsing.
        try {
            is = new FileInputStream(listFile);
        } catch(Exception e) {
            log("getScriptFile, exception at create FileInputStream: %s", e);
            is = null;
        }

        if(null != is) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(is);
                Element documentElement = document.getDocumentElement();
                NodeList list;
                Element elem;

                list = documentElement.getElementsByTagName("TEMPLATE_LIST");
                // Without a TEMPLATE_LIST or TEMPLATE, item(0) is null and the next call throws;
                // the catch below turns that into a null result.
                elem = (Element)list.item(0);

                list = elem.getElementsByTagName("TEMPLATE");
                elem = (Element)list.item(0);
                filename = elem.getAttribute("SCRIPTNAME");
                String parent = listFile.getParent();
                // For /data/fx/list.xml and SCRIPTNAME a.xml this gives /data/fx/a.xml; a bare
                // file name has no parent, so the script name is returned unchanged.
                filename = (null == parent) ? filename : parent + "/" + filename;
            } catch(Exception e) {
                    log("getScriptFile, Exception at parse script: %s", e);
                    filename = null;
            } finally {
                try {
                    is.close();
                } catch(Exception e) {
                    log("getScriptFile, exception at close FileInputStream: %s", e);
                }
            }
        }
        return filename;
    }

    public final void log(String format, Object... args) {
        String msg = String.format(format, args);
        // Logs at error level; the instance hash in the tag tells loaders apart.
        Log.e(TAG + "["+ hashCode() +"]", msg);
    }
}
