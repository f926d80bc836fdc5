package ak.im.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.module.AKTopic;

/** Topics matching what is typed after "#"; each row is tagged with its AKTopic. */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.Holder> {
    private final Context context;
    private final ArrayList<AKTopic> topics = new ArrayList<>();
    private View.OnClickListener clickListener;

    public TopicAdapter(Context context, ArrayList<AKTopic> topics) {
        this.context = context;
        this.topics.addAll(topics);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void refreshTopics(ArrayList<AKTopic> list) {
        topics.clear();
        topics.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad * 2, pad, pad, pad);
        row.setTextSize(15);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AKTopic topic = topics.get(position);
        TextView row = (TextView) holder.itemView;
        row.setText("#" + topic.topic);
        row.setTag(topic);
        row.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
