/*
 * Loads a particle template whenever a path is set. It releases and clears the previous emitters,
 * asks the script loader for that path's script file, and parses the file's XML for engine
 * settings. It then lets Emitter build emitters from the meta layer and sorts the particle groups
 * by z-order. The constructor links one ParticleFx to one ParticleSystem2, which setPath refills
 * and describe reports on. Orientation is fixed at zero, and failures during loading are logged
 * rather than thrown.
 */
package com.torletro.cesar.timeline;

import android.text.TextUtils;


import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

public final class TemplateLoader extends MetaData
{
    public com.torletro.cesar.particle.ParticleSystem2 context;
    public com.torletro.cesar.particle.ParticleFx engine;

    public TemplateLoader()
    {
        super();

        // The engine gets the same system instance that setPath later fills.
        context = new com.torletro.cesar.particle.ParticleSystem2();
        engine = new com.torletro.cesar.particle.ParticleFx();
        engine.system = context;
    }

    /**
     * The argument is ignored, so getOrientation keeps returning ORIENTATION_0.
     */
    @Override
    public final void setOrientation(com.torletro.cesar.timeline.MetaData.Orientation orientation)
    {
    }

    @Override
    public final com.torletro.cesar.timeline.MetaData.Orientation getOrientation()
    {
        return com.torletro.cesar.timeline.MetaData.Orientation.ORIENTATION_0;
    }

    @Override
    public final void setPath(String path)
    {
        // The path is stored before loading, so getPath reports it even when the load fails.
        super.setPath(path);

        com.torletro.cesar.particle.ParticleSystem2 system = context;

        // Each old emitter is released before the list is cleared, so a reload starts from an
        // empty system.
        int i = system.emitters.size();
        for(int j = 0; j < i; j++)
            system.emitters.get(j).release();

        system.emitters.clear();

        try
        {
            com.torletro.cesar.particle.ScriptLoader scriptloader = system.scriptLoader;
            String scriptPath = scriptloader.getScriptFile(path);
            // With no script file, parsing is skipped but the existing groups are still sorted.
            if(scriptPath != null)
            {
                File file = new File(scriptPath);

                FileInputStream input;
                try
                {
                    input = new FileInputStream(file);
                }
                catch(Exception e)
                {
                    // An open failure leaves input null, which skips the parse and the close.
                    scriptloader.log("parseTemplate, Exception at create FileInputStream: %s", e);
                    input = null;
                }
                if(input != null)
                    try
                    {
                        scriptloader.directory = file.getParent();
                        // Takes the first LayerList under the root and the first MetaLayer in it;
                        // if either is missing, a null element throws, and the throw is logged
                        // below.
                        org.w3c.dom.Element metaLayer = (org.w3c.dom.Element)((org.w3c.dom.Element)DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement().getElementsByTagName("LayerList").item(0)).getElementsByTagName("MetaLayer").item(0);
                        org.w3c.dom.Element engineAttrib = (org.w3c.dom.Element)metaLayer.getElementsByTagName("EngineAttrib").item(0);
                        // These defaults stay when an attribute is absent, since DOM getAttribute
                        // then returns an empty string.
                        long cacheInterval = 100L;
                        float playbackSpeed = 1.0F;
                        float updateFps = 30F;
                        boolean randomAccess = true;
                        String cacheIntervalAttr = engineAttrib.getAttribute("CacheInterval");
                        if(!TextUtils.isEmpty(cacheIntervalAttr))
                            cacheInterval = Long.parseLong(cacheIntervalAttr);
                        String playbackSpeedAttr = engineAttrib.getAttribute("PlaybackSpeed");
                        if(!TextUtils.isEmpty(playbackSpeedAttr))
                            playbackSpeed = Float.parseFloat(playbackSpeedAttr);
                        String updateFpsAttr = engineAttrib.getAttribute("UpdateFPS");
                        if(!TextUtils.isEmpty(updateFpsAttr))
                            updateFps = Float.parseFloat(updateFpsAttr);
                        String randomAccessAttr = engineAttrib.getAttribute("RandomAccess");
                        if(!TextUtils.isEmpty(randomAccessAttr))
                        {
                            // Any nonzero integer means true: "2" gives true and "0" gives false.
                            // A non-integer such as "yes" throws, which skips the frame rate and
                            // the emitters.
                            if(Integer.parseInt(randomAccessAttr) != 0)
                                randomAccess = true;
                            else
                                randomAccess = false;
                        } else
                        {
                            randomAccess = true;
                        }
                        // With no UpdateFPS attribute, the frame rate is set to 30.
                        scriptloader.system.frameRate = updateFps;
                        com.torletro.cesar.particle.Emitter.parseEmitters(metaLayer, scriptloader.system);
                    }
                    catch(Exception e)
                    {
                        scriptloader.log("parseTemplate, Exception at parse script: %s", e);
                    }
                    finally
                    {
                        try
                        {
                            // The stream is closed whether or not parsing succeeded, and close
                            // errors are ignored.
                            input.close();
                        }
                        catch(Exception e)
                        {
                        }
                    }
            }
            // Groups are sorted by z-order even after a failed or skipped parse.
            Collections.sort(system.particleGroups, new com.torletro.cesar.particle.ParticleSystem2.ZOrderComparator(system));
        }
        catch(Exception e)
        {
            system.logError("loadTemplate, exception %s", e);
        }
    }

    /**
     * A short text for logs: the template path and its emitter and particle group counts.
     */
    public final String describe()
    {
        return "[TemplateLoader " + getPath() + ", emitters " + context.emitters.size() + ", groups " + context.particleGroups.size() + "]";
    }

}
