package presenter;

import com.alibaba.fastjson.JSONArray;

/** Saves the user's labels. */
public interface LabelPresenter {
    void updateLabel(JSONArray labels);
}
