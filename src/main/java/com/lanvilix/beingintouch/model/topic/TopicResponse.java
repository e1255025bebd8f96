/*
 * Gson turns the rights topics reply into a TopicBody holding a list of Topic, each with its name
 * and a list of SubTopic. Callers go getResponse(), getTopics(), then getSubTopics(). Lists and
 * strings are null when the JSON leaves their keys out. getSubTopicDescText is the one method that
 * computes anything: it turns the HTML description into plain text through Android's Html parser,
 * so it needs the Android framework classes.
 */
package com.lanvilix.beingintouch.model.topic;

import android.text.Html;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the rights topics reply: {"response":{"status","message","data":[Topic]}}, each
 * topic holding its sub-topics. A sub-topic's description is HTML.
 */
public class TopicResponse {

    @SerializedName("response")
    @Expose
    public TopicBody response;

    public TopicBody getResponse() {
        return response;
    }

    public static class TopicBody {

        /**
         * Primitive int, so a missing status reads as 0.
         */
        @SerializedName("status")
        @Expose
        public int status;
        @SerializedName("message")
        @Expose
        public String message;
        /**
         * The JSON key is data; the Java name topics is only what callers see.
         */
        @SerializedName("data")
        @Expose
        private List<Topic> topics;

        public List<Topic> getTopics() {
            return topics;
        }
    }

    public static class Topic {

        @SerializedName("topic_name")
        @Expose
        private String topicName;
        @SerializedName("sub_topics")
        @Expose
        private List<SubTopic> subTopics;

        public String getTopicName() {
            return topicName;
        }

        public List<SubTopic> getSubTopics() {
            return subTopics;
        }
    }

    public static class SubTopic {

        @SerializedName("sub_topic_name")
        @Expose
        private String subTopicName;
        @SerializedName("sub_topic_desc")
        @Expose
        private String subTopicDesc;

        public String getSubTopicName() {
            return subTopicName;
        }

        public String getSubTopicDesc() {
            return subTopicDesc;
        }

        /**
         * The description as the detail screen shows it, without its HTML tags, for searching.
         */
        public String getSubTopicDescText() {
            // A null description gives the empty string, so a search can call contains on the
            // result without a check. Entities are decoded as well: "Fish &amp; chips" becomes
            // "Fish & chips", and "<b>Vote</b> freely" becomes "Vote freely".
            return subTopicDesc == null ? "" : Html.fromHtml(subTopicDesc).toString();
        }
    }
}
