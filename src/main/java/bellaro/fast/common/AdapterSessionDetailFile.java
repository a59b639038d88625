/*
 * Lists files that can be sent from the SessionDetail screen and sends one as a chat message when
 * its row is tapped. getView binds the icon, title and url of each map and reuses rows through a
 * ViewHolder tag. When a row is released, its entry is packed with FastYuUtil.setUserThing into a
 * Message. That message is passed both to SessionMessage.sendMsg and to the action from
 * FastYuAndrdView. The SessionDetail panel is then collapsed and scrolled to its end.
 */
package bellaro.fast.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.R;
import bellaro.fast.fastyu.SessionDetail;
import bellaro.fast.model.Message;
import bellaro.fast.util.FastYuUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterSessionDetailFile extends BaseAdapter {

    private LayoutInflater mInflater;
    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public Context content = null;
    public int xml = R.layout.sessdetail_listview_file;
    public SessionDetail sessionDetail = null;
    /**
     * fastView and msgAction both receive every message sent from a row: msgAction with its send
     * id, and fastView through its action.
     */
    private FastYuAndrdView fastView = null;
    private SessionMessage msgAction = null;

    public AdapterSessionDetailFile(Context ctx, List<Map<String, Object>> list, SessionDetail sessionDetail, FastYuAndrdView fastView, SessionMessage msgAction) {
        this.mInflater = LayoutInflater.from(ctx);
        this.content = ctx;
        this.list = list;
        this.sessionDetail = sessionDetail;
        this.fastView = fastView;
        this.msgAction = msgAction;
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
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(xml, null);
            holder.image = (TextView) convertView.findViewById(R.id.sessdetail_file_image);
            holder.title = (TextView) convertView.findViewById(R.id.sessdetail_file_name);
            holder.url = (TextView) convertView.findViewById(R.id.sessdetail_file_url);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The "icon" value goes through FastYuUtil.getIcon, and the result is used as a drawable
        // resource id.
        holder.image.setBackgroundResource(FastYuUtil.getIcon(String.valueOf(list.get(position).get("icon"))));
        holder.title.setText(String.valueOf(list.get(position).get("title")));
        holder.url.setText(String.valueOf(list.get(position).get("url")));
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);//设置listview坐标的长宽
        convertView.setLayoutParams(lp);
        // The position is stored as the id on every bind, so a recycled row's listener reads the
        // entry the row shows now.
        convertView.setId(position);
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView title = (TextView) v.findViewById(R.id.sessdetail_file_name);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    title.setTextColor(content.getResources().getColor(R.color.gray));
                    v.setBackgroundColor(content.getResources().getColor(R.color.white));
                    // A new send id is made for each tap. The same string goes into the message
                    // and into the second argument of sendMsg.
                    String sendid = String.valueOf(FastYuUtil.produceSendMid());
                    String name = String.valueOf(list.get(v.getId()).get("title"));
                    String url = String.valueOf(list.get(v.getId()).get("url"));
                    String size = String.valueOf(list.get(v.getId()).get("size"));
                    // Strips only the last extension, so "report.v2.pdf" gives "report.v2".
                    String filename = name.substring(0, name.lastIndexOf("."));//去掉文件后缀
                    Message msg = new Message();
                    msg.setShowdiy(1);//用于控制显示
                    msg.setMsg(FastYuUtil.setUserThing("file", url, size, filename));
                    msg.setReceivetime(FastYuUtil.getNowTime());
                    msg.setSendid(sendid);
                    // Addressed to the uid that FastYuAndrdView reports as current.
                    msg.setTouid(FastYuAndrdView.getUidNow());
                    // Handed first to SessionMessage with false as the third argument, then to
                    // fastView's action.
                    msgAction.sendMsg(msg, sendid, false);
                    fastView.getAction().sendMsg(msg);
                    // After sending, LayoutShow(0) and the sessdetail_bottom6 icon on text1 reset
                    // the bottom panel, and the scroll view jumps to its end.
                    sessionDetail.LayoutShow(0);
                    sessionDetail.text1.setCompoundDrawablesWithIntrinsicBounds(null,
                            content.getResources().getDrawable(R.drawable.sessdetail_bottom6), null, null);
                    sessionDetail.sessiondetail_scrollid.fullScroll(ScrollView.FOCUS_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    title.setTextColor(content.getResources().getColor(R.color.white));
                    // Unlike the phrase adapter, this changes the whole row background, not just
                    // the title.
                    v.setBackgroundColor(content.getResources().getColor(R.color.detailbg));
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    title.setTextColor(content.getResources().getColor(R.color.gray));
                    v.setBackgroundColor(content.getResources().getColor(R.color.white));
                }
                // Returning true keeps the UP and CANCEL events coming after DOWN.
                return true;
            }
        });
        return convertView;
    }

    /**
     * listView
     */
    public class ViewHolder {
        private TextView url;
        private TextView title;
        private TextView image;
    }

    /**
     * Picks a file-type icon from the fourth dot-separated segment of url (index 3). "a.b.c.pdf"
     * splits into a, b, c, pdf and gives filetype3. An unlisted extension gives filetype6.
     */
    public int getImage(String url) {
        int iconRes;
        // The dot is escaped because split takes a regular expression, in which a bare "." matches
        // any character.
        String[] parts = url.split("\\.");
        if (parts[3].equals("txt")) {
            iconRes = R.drawable.filetype1;
        } else if (parts[3].equals("doc")) {
            iconRes = R.drawable.filetype2;
        } else if (parts[3].equals("ppt")) {
            iconRes = R.drawable.filetype4;
        } else if (parts[3].equals("pdf")) {
            iconRes = R.drawable.filetype3;
        } else if (parts[3].equals("xls")) {
            iconRes = R.drawable.filetype5;
        } else {
            iconRes = R.drawable.filetype6;
        }
        return iconRes;
    }
}
