/*
 * Immutable tag record made through its nested builder: each builder setter stores one tag and
 * returns the builder so calls chain, and build copies the builder's current fields into a new
 * Metadata. A single shared instance with every tag unset stands for unreadable files.
 */
package com.mivorio.dev137436.app280497;

/**
 * An audio file's tags; a tag the file lacks is null.
 */
public final class Metadata {
    /**
     * Built once with no setter called, so every tag is null; empty() hands out this same instance
     * on every call.
     */
    private static final Metadata EMPTY = new MetadataBuilder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Fields are copied, so later calls on the builder do not change a Metadata already built.
     */
    private Metadata(MetadataBuilder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The shared result for a file whose tags could not be read. */
    public static Metadata empty() {
        return EMPTY;
    }

    public static final class MetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public MetadataBuilder title(String title) {
            this.title = title;
            return this;
        }

        public MetadataBuilder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public MetadataBuilder album(String album) {
            this.album = album;
            return this;
        }

        public MetadataBuilder year(String year) {
            this.year = year;
            return this;
        }

        public MetadataBuilder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public MetadataBuilder genre(String genre) {
            this.genre = genre;
            return this;
        }

        /**
         * Each call yields a new Metadata; the builder keeps its values and can be reused for
         * another one.
         */
        public Metadata build() {
            return new Metadata(this);
        }
    }
}
