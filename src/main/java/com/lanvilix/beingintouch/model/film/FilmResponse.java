/*
 * Gson walks the reply from response to FilmBody to films, and only getters are offered, so the
 * values come only from the reply. Each getter returns null when its key is missing; getStatus
 * gives a boxed Integer that needs a null check before comparing with an int.
 */
package com.lanvilix.beingintouch.model.film;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvilix.beingintouch.film.Film;

import java.util.List;

/**
 * Gson model of the filmography reply: {"response":{"status","message","data":[Film]}}.
 */
public class FilmResponse {

    @SerializedName("response")
    @Expose
    private FilmBody response;

    public FilmBody getResponse() {
        return response;
    }

    public static class FilmBody {

        @SerializedName("status")
        @Expose
        private Integer status;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("data")
        @Expose
        private List<Film> films;

        public Integer getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public List<Film> getFilms() {
            return films;
        }
    }
}
