/*
 * A plain holder that Gson fills from the discovery reply. There are only getters, so fields are
 * set by reflection and stay null when the JSON lacks them.
 */
package com.belvivia.ar.faXian.entity;

import java.util.List;

/**
 * Answer of ac=discovery: one page of items.
 */
public class FaXianEntity {
    /**
     * Null, not empty, when the reply has no result array.
     */
    private List<FaXianInfo> result;

    public List<FaXianInfo> getResult() {
        return result;
    }

    public static class FaXianInfo {
        private String title;
        private String url;
        private String pic;
        private String desp;
        /**
         * Snake-case names match the JSON keys directly, since no naming policy or annotations are
         * set.
         */
        private String share_pic;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getPic() {
            return pic;
        }

        public String getDesp() {
            return desp;
        }

        public String getShare_pic() {
            return share_pic;
        }
    }
}
