/*
 * Describes a named group of media with an item count and one representative item. Equality and
 * hashing use the name alone, so entries with the same name but different ids or counts are equal
 * in sets and maps.
 */
package com.valmedex.actionvideo.libraries;

public final class MediaEntry {
    public String id;
    public String name;
    public int count;
    public MediaItem item;

    MediaEntry(String id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    @Override
    public final String toString() {
        // Count first, so an entry named Camera with 12 items prints as "[12] Camera".
        return "[" + this.count + "] " + this.name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return this.name.equals(((MediaEntry) obj).name);
    }

    @Override
    public final int hashCode() {
        return this.name == null ? 0 : this.name.hashCode();
    }
}
