/*
 * Gson model for one film: text fields under keys such as film_name and film_director, plus a
 * nested poster object with two image URLs. Values stay as the strings they arrive as, including
 * release_date and created_on, so any date handling is up to callers. imdbUrl is the only field
 * with a setter, so it is the only one a caller can change after parsing.
 */
package com.lanvilix.beingintouch.film;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Film {

    @SerializedName("film_name")
    @Expose
    private String name;
    @SerializedName("film_director")
    @Expose
    private String director;
    @SerializedName("film_writer")
    @Expose
    private String writer;
    @SerializedName("release_date")
    @Expose
    private String releaseDate;
    @SerializedName("imdb_url")
    @Expose
    private String imdbUrl;
    @SerializedName("film_desc")
    @Expose
    private String description;
    @SerializedName("created_on")
    @Expose
    private String createdOn;
    /**
     * Null when poster_image is absent from the JSON, so callers check it before reaching the
     * URLs.
     */
    @SerializedName("poster_image")
    @Expose
    private PosterImage posterImage;

    /**
     * Poster URLs: url for the background pager, largeUrl for the carousel.
     */
    public static class PosterImage {
        /**
         * PosterImage is a static nested class, so Gson can create it without an enclosing Film
         * instance. Either URL is null when its key is missing.
         */
        @SerializedName("url")
        @Expose
        private String url;
        @SerializedName("large_url")
        @Expose
        private String largeUrl;

        public String getUrl() {
            return url;
        }

        public String getLargeUrl() {
            return largeUrl;
        }
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }


    /**
     * @param imdbUrl The imdbUrl
     */
    public void setImdbUrl(String imdbUrl) {
        this.imdbUrl = imdbUrl;
    }


    /**
     * @return The director
     */
    public String getDirector() {
        return director;
    }

    /**
     * @return The writer
     */
    public String getWriter() {
        return writer;
    }

    /**
     * @return The releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * @return The imdbUrl
     */
    public String getImdbUrl() {
        return imdbUrl;
    }

    /**
     * @return The description
     */
    public String getDescription() {
        return description;
    }


    /**
     * @return The createdOn
     */
    public String getCreatedOn() {
        return createdOn;
    }

    /**
     * @return The posterImage
     */
    public PosterImage getPosterImage() {
        return posterImage;
    }
}
