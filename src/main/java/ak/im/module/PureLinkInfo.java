/*
 * Gson target for the link-parse reply: return_code lands in a public field, and the article
 * object goes into the nested Article, which is read only through getters.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 链接解析接口（ParseUrlApi）的回复：{"return_code": int, "article": {...}}
 */
public class PureLinkInfo {
    public int return_code;
    /**
     * The annotation maps the JSON key article to this differently named field; when the reply has
     * no article, getArticleInfo returns null.
     */
    @SerializedName("article")
    private Article articleInfo;

    public Article getArticleInfo() {
        return articleInfo;
    }

    /**
     * Static nested, so it can be built without an enclosing PureLinkInfo; its snake_case field
     * names match the reply keys directly.
     */
    public static class Article {
        private String title;
        private String title_img_url;
        private String description;
        private String content_url;

        public String getTitle() {
            return title;
        }

        public String getTitle_img_url() {
            return title_img_url;
        }

        public String getDescription() {
            return description;
        }

        public String getContent_url() {
            return content_url;
        }

        @Override
        public String toString() {
            return "Article{title='" + title + "', title_img_url='" + title_img_url + "', description='" + description
                    + "', content_url='" + content_url + "'}";
        }
    }
}
