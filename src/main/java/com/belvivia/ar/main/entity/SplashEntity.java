/*
 * A Gson holder for the start-ad reply: one object with a title, a link and a large picture.
 */
package com.belvivia.ar.main.entity;

/**
 * Answer of ac=start_ad: the start ad.
 */
public class SplashEntity {
    /**
     * A single object, not a list; null when the reply has no result.
     */
    private SplashInfo result;

    public SplashInfo getResult() {
        return result;
    }

    public static class SplashInfo {
        private String title;
        private String url;
        private String big_pic;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getBig_pic() {
            return big_pic;
        }
    }
}
