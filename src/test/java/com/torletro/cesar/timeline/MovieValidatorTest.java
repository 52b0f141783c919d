/*
 * Builds a one-layer stream whose transition spans the cut of each of its two tracks and checks
 * that MovieValidator accepts it, then refuses it once the transition names a clone of one cut
 * instead of the cut itself.
 */
package com.torletro.cesar.timeline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The check the player makes before it plays a movie. */
@RunWith(RobolectricTestRunner.class)
public class MovieValidatorTest {
    private static Track track(Cut cut) {
        Track track = new Track();
        track.cutList = Collections.singletonList(cut);
        return track;
    }

    @Test
    public void aTransitionOverACutOfNeitherTrackIsRefused() throws Exception {
        Cut a = new Cut();
        Cut b = new Cut();
        b.setMedia(new PlainTitle());
        Layer layer = new Layer();
        layer.track1 = track(a);
        layer.track2 = track(b);
        Transition transition = new Transition();
        transition.cuts = Arrays.asList(a, b);
        layer.transitions = Collections.singletonList(transition);
        Group group = new Group();
        group.layer = layer;
        // An empty group comes first, so the accepted case also shows that a group with no layer
        // does not make the stream fail.
        MediaStream stream = new MediaStream(Arrays.asList(new Group(), group));
        assertTrue(MovieValidator.validate(stream));

        // An equal copy of b is not the cut the track holds.
        transition.cuts = Arrays.asList(a, (Cut) b.clone());
        // The same stream is checked again with only the transition's cut list changed, so the
        // refusal comes from the clone alone.
        assertFalse(MovieValidator.validate(stream));
    }
}
