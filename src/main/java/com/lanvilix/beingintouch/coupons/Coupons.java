/*
 * Gson model for a coupon list reply. The top-level "response" key maps to CouponResponse, whose
 * data list holds Coupon entries, and each Coupon carries a list of CouponImage thumbnails. Gson
 * fills the fields from the SerializedName keys. Nothing here sets them, so a getter returns null
 * for any key missing from the JSON.
 */
package com.lanvilix.beingintouch.coupons;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Coupons {

    @SerializedName("response")
    @Expose
    public CouponResponse response;

    public class Coupon {

        @SerializedName("couponTypeId")
        @Expose
        private String couponTypeId;
        @SerializedName("couponCode")
        @Expose
        private String couponCode;
        @SerializedName("couponUrl")
        @Expose
        private String couponUrl;
        /**
         * This is a JSON array. An absent key leaves the list null rather than empty, so callers
         * check it before iterating.
         */
        @SerializedName("couponImage")
        @Expose
        private List<CouponImage> couponImage;
        @SerializedName("topDesc")
        @Expose
        private String topDesc;
        /**
         * The JSON key is spelled "bottonDesc" while the field is bottomDesc. The annotation value
         * must match the JSON exactly, or the value is no longer read.
         */
        @SerializedName("bottonDesc")
        @Expose
        private String bottomDesc;
        @SerializedName("endDate")
        @Expose
        private String endDate;

        /**
         * @return The couponTypeId
         */
        public String getCouponTypeId() {
            return couponTypeId;
        }

        /**
         * @return The couponCode
         */
        public String getCouponCode() {
            return couponCode;
        }

        /**
         * @return The couponUrl
         */
        public String getCouponUrl() {
            return couponUrl;
        }

        /**
         * @return The couponImage
         */
        public List<CouponImage> getCouponImage() {
            return couponImage;
        }

        /**
         * @return The topDesc
         */
        public String getTopDesc() {
            return topDesc;
        }

        /**
         * @return The bottomDesc
         */
        public String getBottomDesc() {
            return bottomDesc;
        }

        /**
         * @return The endDate
         */
        public String getEndDate() {
            return endDate;
        }
    }

    public class CouponImage {

        @SerializedName("image_thumb_url")
        @Expose
        private String imageThumbUrl;

        /**
         * @return The imageThumbUrl
         */
        public String getImageThumbUrl() {
            return imageThumbUrl;
        }
    }

    /**
     * Unlike Coupon, its fields are public with no getters, so callers read status, data and
     * message directly.
     */
    public class CouponResponse {

        @SerializedName("status")
        @Expose
        public Integer status;
        @SerializedName("data")
        @Expose
        public List<Coupon> data;
        @SerializedName("message")
        @Expose
        public String message;

    }

}
