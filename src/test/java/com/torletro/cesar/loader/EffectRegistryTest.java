/*
 * Tests the catalogue EffectRegistry holds under Robolectric, looked up by category and name. The
 * first test checks renderer classes, parameter ranges and title presets. The second shows that
 * each getEffect call returns a deep copy, so changes to one copy never reach later calls. The
 * third shows that unknown or null keys give null. Each test asserts only on copies it fetched
 * itself, so their order does not matter.
 */
package com.torletro.cesar.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.effects.SelectionParameter;
import com.torletro.cesar.timeline.Transition;
import com.valmedex.actionvideo.timeline.TextOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The effect catalogue: App loads it from its assets at start; getEffect hands out copies. */
@RunWith(RobolectricTestRunner.class)
public class EffectRegistryTest {
    /**
     * Each listed name must resolve to the glfxwrapper class of the same name. The NoTransition
     * entry must also be the one Transition.isNoTransition recognises.
     */
    @Test
    public void theAppLoadsTheCatalogueTheCodeNamesAtStart() {
        // Each with the renderer its foreign_class names, which the engine instantiates.
        for (String name : new String[] {"Default", "Rotation", "KenBurns", "KenBurnsNew", "ColorMultiply", "ColorAdj", "PInPEffect", "NoTransition"})
            assertEquals("com.torletro.cesar.glfxwrapper." + name, EffectRegistry.getEffect("private_", name).rendererClass.getName());
        assertTrue(Transition.isNoTransition(EffectRegistry.getEffect("private_", "NoTransition")));

        // ColorAdjustPanel's sliders: adjustable, with the visual range of ParameterList.xml.
        Effect adj = EffectRegistry.getEffect("private_", "ColorAdj");
        // Brightness is an int parameter that is flagged, with a visual range of -100 to 100.
        IntParameter brightness = (IntParameter) adj.getParameter("IDS_Co_Param_Brightness_Name");
        assertTrue(brightness.isFlagged());
        assertEquals(-100, (int) brightness.minVisual);
        assertEquals(100, (int) brightness.maxVisual);
        assertEquals("contrast", adj.getParameter("IDS_Co_Param_Contrast_Name").getUniformName());
        assertEquals(1f, ((FloatParameter) adj.getParameter("IDS_Co_Param_Saturation_Name")).value[0], 0f);

        // The title presets are what TitlePanel makes a title clip from.
        TextOverlay intro = new TextOverlay(EffectRegistry.getEffect("Title", "Default_with_Fade"));
        // A title overlay built from a preset takes the preset's text, font colour and position;
        // the credits preset places its text at y 0.9.
        assertEquals("Title", intro.text);
        assertEquals(0xFFFFFFFF, intro.fontColor);
        TextOverlay credits = new TextOverlay(EffectRegistry.getEffect("Title", "Ending_Credits_001"));
        assertEquals("Credits", credits.text);
        assertEquals(0.9f, credits.coordinates.y, 0f);
    }

    @Test
    public void eachCallerGetsACopyThatSharesNothingWithTheCatalogue() {
        Effect mine = EffectRegistry.getEffect("private_", "ColorAdj");
        Effect other = EffectRegistry.getEffect("private_", "ColorAdj");
        // The two copies hold distinct parameter objects. The steps that follow then change one
        // copy's value array, scale, flag, parameter list and a title preset's selection values.
        assertNotSame(mine.getParameter("IDS_Co_Param_Brightness_Name"), other.getParameter("IDS_Co_Param_Brightness_Name"));
        ((IntParameter) mine.getParameter("IDS_Co_Param_Brightness_Name")).value[0] = 40;
        ((FloatParameter) mine.getParameter("IDS_Co_Param_Saturation_Name")).scale = 9f;
        mine.getParameter("IDS_Co_Param_Contrast_Name").setFlagged(false);
        mine.addParameter(new FloatParameter(1, 0, 0.5f));
        Effect title = EffectRegistry.getEffect("Title", "Default_with_Fade");
        ((SelectionParameter) title.getParameter("title")).values[0] = "Changed";

        // A fresh copy still shows the original values: brightness 0, saturation scale 2, contrast
        // flagged, 3 parameters and the title "Title". This proves that the arrays and lists were
        // copied, not shared.
        Effect fresh = EffectRegistry.getEffect("private_", "ColorAdj");
        assertEquals(0, ((IntParameter) fresh.getParameter("IDS_Co_Param_Brightness_Name")).value[0]);
        assertEquals(2f, ((FloatParameter) fresh.getParameter("IDS_Co_Param_Saturation_Name")).scale, 0f);
        assertTrue(fresh.getParameter("IDS_Co_Param_Contrast_Name").isFlagged());
        assertEquals(3, fresh.getParameterNames().size());
        assertEquals("Title", ((SelectionParameter) EffectRegistry.getEffect("Title", "Default_with_Fade").getParameter("title")).getSelected());
    }

    @Test
    public void anUnknownKeyGivesNull() {
        // An unknown name, an unknown category, or null in either position gives null rather than
        // an exception.
        assertNull(EffectRegistry.getEffect("private_", "NoSuchEffect"));
        assertNull(EffectRegistry.getEffect("NoSuchCategory", "Default"));
        assertNull(EffectRegistry.getEffect(null, "Default"));
        assertNull(EffectRegistry.getEffect("Title", null));
        // The Default effect must not be taken for the no-transition effect.
        assertFalse(Transition.isNoTransition(EffectRegistry.getEffect("private_", "Default")));
    }
}
