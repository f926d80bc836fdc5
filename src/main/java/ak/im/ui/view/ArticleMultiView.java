/*
 * Renders a chat message that carries several articles as a vertical list. Child 0 is the
 * first-level item already in the layout, and each later child is a second-level item that is
 * reused or inflated on demand. inflateArticles removes surplus children, then binds the title,
 * image and tag for every article and attaches the two stored listeners. Those listeners are read
 * at bind time, so the setters must run before inflateArticles, or setListener must be called
 * afterwards.
 */
package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.ImageLoader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;


import java.util.List;
import ak.im.R;

public class ArticleMultiView extends LinearLayout {
    /**
     * Attached to every article child; stays null until setArticleClickListener is called.
     */
    private OnClickListener articleClickListener;
    private OnLongClickListener articleLongClickListener;
    public ArticleMultiView(Context context) {
        this(context,null);
    }
    public void clearListener(){
        int count = getChildCount();
        for(int i = 0;i<count;i++){
            View child = getChildAt(i);
            // Setting a listener marks a view clickable even when the listener is null, so
            // clickability is reset after each listener is removed.
            child.setOnLongClickListener(null);
            child.setLongClickable(false);
            child.setOnClickListener(null);
            child.setClickable(false);
        }
    }

    public void inflateArticles(ChatMessage chatMessage)
    {
        // The whole message becomes this view's tag, while each child gets its own article info as
        // its tag.
        setTag(chatMessage);
        List<IMMessage.ArticleMsgInfo> articlesInfo = chatMessage.getArticlesInfo();
        if (articlesInfo == null)
            return;
        int childViewCount = getChildCount();
        int articleSize = articlesInfo.size();
        // Extra children left from an earlier, longer message are removed from the end; for
        // example, 5 children and 3 articles removes indices 4 and then 3.
        if (childViewCount > articleSize)
        {
            for (int i = childViewCount - 1; i >= articleSize; i--) {
                removeViewAt(i);
            }
        }
        // Recounted after trimming so the loop knows which indices can be reused; with 2 children
        // and 4 articles, index 1 is reused and indices 2 and 3 are inflated.
        childViewCount = getChildCount();
        View firstLevelArticle = getChildAt(0);
        //如果是第一层的文章item，
        //那么需要设置文章item的点击监听器
        firstLevelArticle.setOnClickListener(articleClickListener);
        firstLevelArticle.setOnLongClickListener(articleLongClickListener);
        // Looked up from this view, so these calls return the first-level item's title and image.
        TextView textView= findViewById(R.id.tv_multi_title);
        ImageView articleImg = findViewById(R.id.iv_multi_article_img);
        IMMessage.ArticleMsgInfo articleMsgInfo= articlesInfo.get(0);
        textView.setText(articleMsgInfo.articleTitle);
        firstLevelArticle.setTag(articleMsgInfo);
        ImageLoader.getInstance().displayImage(articleMsgInfo.articleImgKey, R.color.image_loading,articleImg);
        Context context = getContext();
        LayoutInflater inflater = null;
        for(int i=1;i<articleSize;i++){
            articleMsgInfo = articlesInfo.get(i);
            View childView = null;
            if(i < childViewCount){
                childView = getChildAt(i);
            }else{
                // The inflater is fetched only once, and only when some child has to be inflated.
                if(inflater==null) {
                    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                // Inflated without a parent; addView then appends it after the existing children.
                childView = inflater.inflate(R.layout.second_level_article_item, null,false);
                addView(childView);
            }
            childView.setOnClickListener(articleClickListener);
            childView.setOnLongClickListener(articleLongClickListener);
            TextView title = childView.findViewById(R.id.tv_title);
            articleImg = childView.findViewById(R.id.iv_article_img);
            title.setText(articleMsgInfo.articleTitle);
            ImageLoader.getInstance().displayImage(articleMsgInfo.articleImgKey,R.color.image_loading,articleImg);
            childView.setTag(articleMsgInfo);
        }

    }

    public ArticleMultiView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public ArticleMultiView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setArticleClickListener(OnClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
    }

    public void setArticleLongClickListener(OnLongClickListener articleLongClickListener) {
        this.articleLongClickListener = articleLongClickListener;
    }
    /**
     * Reapplies the current listeners to every child, for example after clearListener; setting a
     * listener also makes the child clickable again.
     */
    public void setListener(){
        int count = getChildCount();
        for(int i = 0;i<count;i++){
            View child = getChildAt(i);
            child.setOnLongClickListener(articleLongClickListener);
            child.setOnClickListener(articleClickListener);
        }
    }
}
