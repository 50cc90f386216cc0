/*
 * A Gson holder for the index reply, listing the main screen's entries. Every field arrives as a
 * string, left as it is for callers to read.
 */
package com.belvivia.ar.main.entity;

import java.util.List;

/**
 * Answer of ac=index: the main screen's entries.
 */
public class MainEntity {
    /**
     * Null, not empty, when the reply has no result array.
     */
    private List<MainInfo> result;

    public List<MainInfo> getResult() {
        return result;
    }

    public static class MainInfo {
        private String title;
        private String pic;
        private String url;
        /**
         * Kept as the raw JSON string; nothing here turns it into a boolean.
         */
        private String isshow;
        private String prompt;

        public String getTitle() {
            return title;
        }

        public String getPic() {
            return pic;
        }

        public String getUrl() {
            return url;
        }

        public String getIsshow() {
            return isshow;
        }

        public String getPrompt() {
            return prompt;
        }
    }
}
