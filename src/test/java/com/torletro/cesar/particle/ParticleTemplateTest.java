/*
 * Loads a particle script through TemplateLoader and steps the resulting system in 100 ms
 * increments, checking how its Point, Line and Circle emitters place, move and retire particles.
 * Two edge cases follow: a Star group without ParticleAttribExt still lists its image, and a
 * ParticleImage that was never decoded returns no bitmap within the timeout. writeTemplate lays
 * out the files the loader reads, a list file naming script.xml plus the script and an 8x8 PNG,
 * and ParticleCutTest reuses it.
 */
package com.torletro.cesar.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.timeline.TemplateLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** A particle template builds its emitters and groups, whose particles are born, move and die. */
@RunWith(RobolectricTestRunner.class)
public class ParticleTemplateTest {

    /** One emitter of each kind, each with a group emitting one 500 ms particle every 100 ms. */
    static final String SCRIPT = "<Script><LayerList><MetaLayer><EngineAttrib UpdateFPS=\"25\"/>"
            + "<Emitter ID=\"p\" Type=\"Point\"><EmitterAttrib Duration=\"2000\"/>"
            + "<Particle ID=\"b\" Type=\"Bubble\"><ParticleAttrib EmitInterval=\"100\" Life=\"500\" LifeVariation=\"0\"/>"
            + "<ParticleAttribExt Speed=\"50\" SpeedVariation=\"0\" WavePeriod=\"0\"/><Image RGBFile=\"dot.png\"/>"
            + "<LK-SizeScale Pos=\"0\" C1=\"1\"/><LK-SizeScale Pos=\"1\" C1=\"3\"/></Particle></Emitter>"
            + "<Emitter ID=\"l\" Type=\"Line\"><EmitterAttrib Duration=\"2000\"/><EmitterAttribExt Segment=\"2\" IsSequential=\"1\"/>"
            + "<Point X=\"-0.4\"/><Point X=\"0.2\"/>"
            + "<Particle ID=\"s\" Type=\"Star\"><ParticleAttrib EmitInterval=\"100\" Life=\"500\" LifeVariation=\"0\"/>"
            + "<ParticleAttribExt/><Image RGBFile=\"dot.png\"/></Particle></Emitter>"
            + "<Emitter ID=\"c\" Type=\"Circle\"><EmitterAttrib Duration=\"2000\"/><EmitterAttribExt IsEdgeOnly=\"0\" Radius=\"0.1\"/>"
            + "<Particle ID=\"r\" Type=\"Rectangle\"><ParticleAttrib EmitInterval=\"100\" Life=\"500\" LifeVariation=\"0\"/>"
            + "<ParticleAttribExt ColorImage=\"dot.png\"/></Particle></Emitter>"
            + "</MetaLayer></LayerList></Script>";

    /** Writes the template's list, script and image into a new directory; returns the list. */
    static String writeTemplate() throws Exception {
        return writeTemplate(SCRIPT);
    }

    /**
     * Each call makes its own temporary directory, so no two calls share files. The loader is
     * pointed at list.xml, which names script.xml in the same directory.
     */
    private static String writeTemplate(String script) throws Exception {
        File dir = Files.createTempDirectory("template").toFile();
        write(new File(dir, "list.xml"), "<List><TEMPLATE_LIST><TEMPLATE SCRIPTNAME=\"script.xml\"/></TEMPLATE_LIST></List>");
        write(new File(dir, "script.xml"), script);
        // dot.png is the image named by every group in SCRIPT; its pixel content is never checked.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "dot.png"));
        for (File file : dir.listFiles()) file.deleteOnExit();
        dir.deleteOnExit();
        return new File(dir, "list.xml").getPath();
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * X position of the group's i-th live particle, in liveParticles order.
     */
    private static float x(ParticleSystem group, int i) {
        return group.liveParticles.get(i).position.x;
    }

    @Test
    public void templateBuildsGroupsWhoseParticlesAreBornMoveAndDie() throws Exception {
        TemplateLoader template = new TemplateLoader();
        template.setPath(writeTemplate());
        // The loaded system is read from the loader's context after setPath returns.
        ParticleSystem2 system = template.context;
        assertEquals(3, system.emitters.size());
        // Groups come in script order, Bubble, Star, then Rectangle, under the Point, Line and
        // Circle emitters.
        ParticleSystem bubbles = system.particleGroups.get(0), stars = system.particleGroups.get(1), sprites = system.particleGroups.get(2);
        assertTrue(bubbles instanceof ParticleEmitter && stars instanceof Emitter2 && sprites instanceof SpriteEmitter);
        // Every emitter is sized to 640x360 and the duration set to 2000 ms before start.
        for (Emitter emitter : system.emitters) emitter.setSize(640, 360);
        system.durationMs = 2000;
        system.start();

        // update takes microseconds, hence ms * 1000 in the loops below. After the 0 and 100 ms
        // steps, one bubble is alive.
        system.update(0);
        system.update(100000);
        assertEquals(1, bubbles.liveParticles.size());
        Particle bubble = bubbles.liveParticles.get(0);
        float y = bubble.position.y, size = bubble.size;
        // Steps to 200, 300 and 400 ms. The bubble captured at 100 ms has then aged 300 ms while
        // more particles were born.
        for (long ms = 200; ms <= 400; ms += 100) system.update(ms * 1000);
        // The bubble rises (its emit direction is up) and grows by its LK-SizeScale curve.
        assertTrue(bubble.position.y < y - 0.1F);
        assertTrue(bubble.size > size * 1.5F);
        // Sequential line slots (thirds of the line) wrap after the third particle.
        assertEquals(4, stars.liveParticles.size());
        assertEquals(0.1F, x(stars, 0), 1e-5);
        assertEquals(0.3F, x(stars, 1), 1e-5);
        assertEquals(0.1F, x(stars, 3), 1e-5);
        // Every sprite starts at the same offset from the circle's centre.
        assertEquals(0.6F, x(sprites, 0), 1e-5);
        assertEquals(0.6F, x(sprites, 3), 1e-5);

        // Steps to 500, 600 and 700 ms. With one birth per 100 ms step, more than five particles
        // have been born by now, so a count of five shows the oldest were removed.
        for (long ms = 500; ms <= 700; ms += 100) system.update(ms * 1000);
        // Past its 500 ms life the first bubble is gone; five stay alive at once.
        assertEquals(5, bubbles.liveParticles.size());
        // The removed particle object itself is flagged finished and is no longer held in
        // liveParticles.
        assertTrue(bubble.finished);
        assertTrue(!bubbles.liveParticles.contains(bubble));
    }

    @Test
    public void aStarWithoutExtensionAttributesStillListsItsImage() throws Exception {
        TemplateLoader template = new TemplateLoader();
        // Drops the star group's empty ParticleAttribExt element, leaving Image directly after
        // ParticleAttrib.
        template.setPath(writeTemplate(SCRIPT.replace("<ParticleAttribExt/>", "")));
        // Index 1 is the star group; its config must still list exactly the one image.
        assertEquals(Arrays.asList("dot.png"), template.context.particleGroups.get(1).getConfig().resourceNames);
    }

    /**
     * The 10 s timeout turns a getBitmap that blocks into a failure rather than a hung run.
     */
    @Test(timeout = 10000)
    public void anImageNeverDecodedDoesNotHoldTheGlThread() {
        // An image for dot.png that was never decoded returns null instead of waiting for a
        // decode.
        assertNull(new ParticleImage("dot.png", 64, 0, 1).getBitmap());
    }
}
