package com.belvivia.ar.xinBoBao.entity;

import java.util.List;

/**
 * Answer of ac=news: the ad, the recent and hot entries and one page of articles.
 */
public class BoBaoEntity {
    private BoBaoResult result;

    public BoBaoResult getResult() {
        return result;
    }

    public static class BoBaoResult {
        private BoBaoInfo ad;
        private List<BoBaoInfo> recent;
        private List<BoBaoInfo> hot;
        private List<BoBaoInfo> list;

        public BoBaoInfo getAd() {
            return ad;
        }

        public List<BoBaoInfo> getRecent() {
            return recent;
        }

        public List<BoBaoInfo> getHot() {
            return hot;
        }

        public List<BoBaoInfo> getList() {
            return list;
        }
    }

    /**
     * The server sends no type: a row is an article (3) until the activity marks it as the ad (1)
     * or the hot block (2).
     */
    public static class BoBaoInfo {
        private String id;
        private String title;
        private String url;
        private String pic;
        private String desp;
        private String click;
        private String stat;
        private String is_show;
        private int type = 3;

        public String getId() {
            return id;
        }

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

        public String getClick() {
            return click;
        }

        public String getStat() {
            return stat;
        }

        public String getIs_show() {
            return is_show;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
