/*
 * Holds a point and a list of position keyframes, each with a time, an offset and in and out
 * handle coordinates. parsePositions builds such a list from LK-Position elements and sorts it by
 * time, ready to pass to the constructor.
 */
package com.torletro.cesar.particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PositionTrack {
    private static final String TAG = PositionTrack.class.getSimpleName();

    Vectors.Point3 owner;

    public static final class Position {
        public float time = 0;
        public float offsetX = 0;
        public float offsetY = 0;
        public float inX = 0;
        public float inY = 0;
        public float outX = 0;
        public float outY = 0;
    }

    ArrayList<Position> positions;

    /**
     * Stores host and the list without sorting either; parsePositions returns lists that are
     * already sorted by time.
     */
    public PositionTrack(Vectors.Point3 host, ArrayList<Position> track) {
        this.owner = host;
        this.positions = track;
    }

    public static ArrayList<Position> parsePositions(Element elem){
        ArrayList<Position> list = new ArrayList<Position>();

        NodeList pl = elem.getElementsByTagName("LK-Position");
        // Each LK-Position descendant becomes one Position, and a missing or empty attribute
        // leaves its field at 0: an element with only Pos="0.5" is a key at time 0.5 with zero
        // offset and zero handles.
        for(int i = 0; i < pl.getLength(); ++i){
            Element pos = (Element)pl.item(i);

            String str = null;
            PositionTrack.Position p = new PositionTrack.Position();

            str = pos.getAttribute("Pos");
            if(!TextUtils.isEmpty(str)){ p.time = Float.parseFloat(str); }

            str = pos.getAttribute("C1");
            if(!TextUtils.isEmpty(str)){ p.offsetX = Float.parseFloat(str); }

            str = pos.getAttribute("C2");
            if(!TextUtils.isEmpty(str)){ p.offsetY = Float.parseFloat(str); }

            str = pos.getAttribute("X");
            if(!TextUtils.isEmpty(str)){ p.inX = Float.parseFloat(str); }

            str = pos.getAttribute("Y");
            if(!TextUtils.isEmpty(str)){ p.inY = Float.parseFloat(str); }

            str = pos.getAttribute("X2");
            if(!TextUtils.isEmpty(str)){ p.outX = Float.parseFloat(str); }

            str = pos.getAttribute("Y2");
            if(!TextUtils.isEmpty(str)){ p.outY = Float.parseFloat(str); }

            list.add(p);
        }

        // Sorts by ascending time; Collections.sort is stable, so keys with equal times keep
        // document order.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                PositionTrack.Position l = (PositionTrack.Position)first;
                PositionTrack.Position r = (PositionTrack.Position)second;
                return (l.time < r.time) ? -1 : ((l.time > r.time) ? 1 : 0);
            }
        });

        return list;
    }
}
