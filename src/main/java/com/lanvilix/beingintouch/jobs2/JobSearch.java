/*
 * Gson model for a job search reply, nested four levels deep. The response holds status, message
 * and a data list, and each item pairs job_data with company_data. All fields are public with no
 * getters, so callers read them directly. Every Job field is a String, including experience and
 * the salary bounds, so any numeric handling is left to callers.
 */
package com.lanvilix.beingintouch.jobs2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class JobSearch {

    @SerializedName("response")
    @Expose
    public JobSearchResponse response;

    public class JobSearchResponse {

        @SerializedName("status")
        @Expose
        public Integer status;
        @SerializedName("message")
        @Expose
        public String message;
        @SerializedName("data")
        @Expose
        public ArrayList<JobSearchItem> data;

        /**
         * Each item keeps job and company details in separate objects, and either one is null when
         * its key is missing.
         */
        public class JobSearchItem {

            @SerializedName("job_data")
            @Expose
            public Job jobData;
            @SerializedName("company_data")
            @Expose
            public Company companyData;

            public class Job {

                @SerializedName("job_id")
                @Expose
                public String jobId;
                @SerializedName("job_title")
                @Expose
                public String jobTitle;
                @SerializedName("job_desc")
                @Expose
                public String jobDesc;
                @SerializedName("keyword")
                @Expose
                public String keyword;
                @SerializedName("experience")
                @Expose
                public String experience;
                @SerializedName("location")
                @Expose
                public String location;
                @SerializedName("industry")
                @Expose
                public String industry;
                @SerializedName("functional_area")
                @Expose
                public String functionalArea;
                @SerializedName("key_skills")
                @Expose
                public String keySkills;
                @SerializedName("modified_on")
                @Expose
                public String modifiedOn;
                /**
                 * salaryFrom and salaryTo use camelCase keys, unlike the snake_case keys around
                 * them. Each SerializedName value must match the JSON exactly, or the field stays
                 * null.
                 */
                @SerializedName("salaryFrom")
                @Expose
                public String salaryFrom;
                @SerializedName("salaryTo")
                @Expose
                public String salaryTo;
                @SerializedName("specialization")
                @Expose
                public String specialization;
                @SerializedName("qualification")
                @Expose
                public String qualification;

            }

            /**
             * Only company_name is mapped. Gson skips any other keys inside company_data.
             */
            public class Company {

                @SerializedName("company_name")
                @Expose
                public String companyName;

            }
        }
    }
}
