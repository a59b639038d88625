/*
 * Adapts a list of phrase maps to rows on the SessionDetail screen, each row showing its "title".
 * Rows are inflated from sessdetaillist_view and reused through a ViewHolder stored as the view
 * tag. Tapping a row appends the phrase, without its numbering, to SessionDetail's editText and
 * then calls LayoutShow(100).
 */
package bellaro.fast.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterSessionDetail extends BaseAdapter {
    private LayoutInflater mInflater;
    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public Context content = null;
    public int xml = R.layout.sessdetaillist_view;
    public SessionDetail sessionDetail = null;

    public AdapterSessionDetail(Context ctext, List<Map<String, Object>> list, SessionDetail sessionDetail) {
        this.mInflater = LayoutInflater.from(ctext);
        this.content = ctext;
        this.list = list;
        this.sessionDetail = sessionDetail;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates the row and looks up its two TextViews only for a new row. A recycled
        // convertView brings its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(xml, null);

            holder.title = (TextView) convertView.findViewById(R.id.duanyuTitle);
            holder.bottom = (TextView) convertView.findViewById(R.id.duanyuBottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(String.valueOf(list.get(position).get("title")));
        // bottom is painted black on every bind, whether the row is new or recycled.
        holder.bottom.setBackgroundColor(content.getResources().getColor(R.color.black));

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);//设置listview坐标的长宽
        convertView.setLayoutParams(lp);
        // The id is reset on each bind, so after recycling it holds the position now shown. The
        // listener uses that id to look up the title.
        convertView.setId(position);
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView title = (TextView) v.findViewById(R.id.duanyuTitle);
                // DOWN shows the pressed colours, and UP and CANCEL restore gray on white. Only UP
                // inserts text.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    title.setTextColor(content.getResources().getColor(R.color.gray));
                    title.setBackgroundColor(content.getResources().getColor(R.color.white));
                    // The title is "<n>. <phrase>": "1. Hello" and "10. Hello" both append "Hello".
                    sessionDetail.editText.setText(sessionDetail.editText.getText() + String.valueOf(list.get(v.getId()).get("title")).substring(String.valueOf(list.get(v.getId()).get("title")).indexOf(". ") + 2));//去掉前面的序列号
                    // Puts the caret after the appended phrase.
                    sessionDetail.editText.setSelection(sessionDetail.editText.getText().length());
                    sessionDetail.LayoutShow(100);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    title.setTextColor(content.getResources().getColor(R.color.white));
                    title.setBackgroundColor(content.getResources().getColor(R.color.detailbg));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    title.setTextColor(content.getResources().getColor(R.color.gray));
                    title.setBackgroundColor(content.getResources().getColor(R.color.white));
                }
                // Consuming every event keeps ACTION_UP and ACTION_CANCEL coming to this listener
                // after ACTION_DOWN.
                return true;
            }
        });
        return convertView;
    }

    public class ViewHolder {
        public TextView title;
        public TextView bottom;
    }
}
