/*
 * Plain mutable holder for one custom sticker; toString prints the id, url and time for logging.
 */
package ak.im.module;

/**
 * 自定义表情（收藏的图片）。id 为服务器上的表情id，url 为文件key；
 * time 为添加时间（秒），“添加”占位项没有id，time 中放的是占位图的资源id
 */
public class Emoticon {
    public String id;
    public String url;
    public int time;

    @Override
    public String toString() {
        return "Emoticon{id='" + id + "', url='" + url + "', time=" + time + '}';
    }
}
