/*
 * A Gson holder for the update check. Every field, including version and force, arrives as a
 * string left for callers to parse.
 */
package com.belvivia.ar.main.entity;

/**
 * Answer of ac=softupdate: the newest version.
 */
public class VersionEntity {
    /**
     * A single object, not a list; null when the reply has no result.
     */
    private VersionInfo result;

    public VersionInfo getResult() {
        return result;
    }

    public static class VersionInfo {
        private String version;
        private String force;
        private String intro;
        private String url;

        public String getVersion() {
            return version;
        }

        public String getForce() {
            return force;
        }

        public String getIntro() {
            return intro;
        }

        public String getUrl() {
            return url;
        }
    }
}
