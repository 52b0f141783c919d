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

        context = new com.torletro.cesar.particle.ParticleSystem2();
        engine = new com.torletro.cesar.particle.ParticleFx();
        engine.group = context;
    }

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
        super.setPath(path);

        com.torletro.cesar.particle.ParticleSystem2 system = context;

        int i = system.emitters.size();
        for(int j = 0; j < i; j++)
            system.emitters.get(j).release();

        system.emitters.clear();

        try
        {
            com.torletro.cesar.particle.ScriptLoader scriptloader = system.updateHandler;
            String s1 = scriptloader.getScriptFile(path);
            if(s1 != null)
            {
                File file = new File(s1);

                FileInputStream fileinputstream;
                try
                {
                    fileinputstream = new FileInputStream(file);
                }
                catch(Exception exception)
                {
                    scriptloader.log("parseTemplate, Exception at create FileInputStream: %s", exception);
                    fileinputstream = null;
                }
                if(fileinputstream != null)
                    try
                    {
                        scriptloader.directory = file.getParent();
                        org.w3c.dom.Element element = (org.w3c.dom.Element)((org.w3c.dom.Element)DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fileinputstream).getDocumentElement().getElementsByTagName("LayerList").item(0)).getElementsByTagName("MetaLayer").item(0);
                        org.w3c.dom.Element element1 = (org.w3c.dom.Element)element.getElementsByTagName("EngineAttrib").item(0);
                        long l = 100L;
                        float f = 1.0F;
                        float f1 = 30F;
                        boolean flag = true;
                        String s2 = element1.getAttribute("CacheInterval");
                        if(!TextUtils.isEmpty(s2))
                            l = Long.parseLong(s2);
                        String s3 = element1.getAttribute("PlaybackSpeed");
                        if(!TextUtils.isEmpty(s3))
                            f = Float.parseFloat(s3);
                        String s4 = element1.getAttribute("UpdateFPS");
                        if(!TextUtils.isEmpty(s4))
                            f1 = Float.parseFloat(s4);
                        String s5 = element1.getAttribute("RandomAccess");
                        if(!TextUtils.isEmpty(s5))
                        {
                            if(Integer.parseInt(s5) != 0)
                                flag = true;
                            else
                                flag = false;
                        } else
                        {
                            flag = true;
                        }
                        scriptloader.logger.frameRate = f1;
                        com.torletro.cesar.particle.Emitter.parseEmitters(element, scriptloader.logger);
                    }
                    catch(Exception exception2)
                    {
                        scriptloader.log("parseTemplate, Exception at parse script: %s", exception2);
                    }
                    finally
                    {
                        try
                        {
                            fileinputstream.close();
                        }
                        catch(Exception exception3)
                        {
                        }
                    }
            }
            Collections.sort(system.particleGroups, new com.torletro.cesar.particle.ParticleSystem2.ZOrderComparator(system));
        }
        catch(Exception exception1)
        {
            system.logError("loadTemplate, exception %s", exception1);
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
