/*
 * Builds a hand-made dropdown of saved logins inside the Login screen's login_layout instead of
 * using a ListView adapter. show() creates one horizontal row for each map in list, with a logo,
 * the username and a delete control, and gives each row two listeners. Touching a row copies its
 * username and password into the Login fields. The delete control removes the account through
 * FastYuAction and drops the row. Rows and delete controls carry their list index as view id, and
 * both listeners use that id to find their map.
 */
package bellaro.fast.common;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bellaro.fast.data.FastYuAction;
import bellaro.fast.fastyu.Login;
import bellaro.fast.fastyu.R;
import bellaro.fast.img.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterLogin {
    /**
     * Saved accounts. show() calls toString() on "logo" and "username", and the touch listener
     * calls it on "username" and "password", so these values must not be null.
     */
    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public Login content = null;
    public View viewitem = null;
    protected EditText login_uid = null;
    protected EditText login_pawword = null;
    protected ListView login_listview = null;

    /**
     * Parallel arrays indexed like list, sized and filled by show(). The delete listener uses lys
     * to find the row it removes.
     */
    protected ImageView[] logos = null;
    protected TextView[] uids = null;
    protected TextView[] dels = null;
    protected TextView[] bgs = null;
    protected LinearLayout[] lys = null;
    protected FastYuAction action = null;

    public AdapterLogin(Login content, List<Map<String, Object>> list, FastYuAction action) {
        this.list = list;
        this.content = content;
        this.action = action;
    }

    @SuppressLint("NewApi")
    public void show() {
        // Each call allocates fresh arrays and appends new rows to login_layout without removing
        // the earlier ones, so a second call shows every account twice.
        logos = new ImageView[list.size()];
        uids = new TextView[list.size()];
        dels = new TextView[list.size()];
        lys = new LinearLayout[list.size()];
        bgs = new TextView[list.size()];
        for (int i = 0; i < list.size(); i++) {
            lys[i] = new LinearLayout(content);
            uids[i] = new TextView(content);
            dels[i] = new TextView(content);
            logos[i] = new ImageView(content);
            bgs[i] = new TextView(content);

            // Rows are a fixed 70 pixels high. LayoutParams sizes here are raw pixels, not dp.
            LinearLayout.LayoutParams lyParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 70);
            lys[i].setLayoutParams(lyParam);
            lys[i].setBackgroundResource(R.drawable.login_xlbg);
            lys[i].setOrientation(LinearLayout.HORIZONTAL);
            // The row id is its index in list, which the touch listener reads back as v.getId().
            lys[i].setId(i);

            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(50, 50);
            logoParams.gravity = Gravity.CENTER_VERTICAL;
            logoParams.setMargins(10, 0, 0, 0);
            logos[i].setLayoutParams(logoParams);
            // A new ImageLoader is made for each row, with morenbg as its default drawable.
            ImageLoader imageL = new ImageLoader(content, R.drawable.morenbg);
            imageL.DisplayImage(list.get(i).get("logo").toString(), logos[i]);
            lys[i].addView(logos[i]);

            // Zero width with weight 1 lets the username take all the space left between the
            // 50-pixel logo and the 50-pixel delete column.
            LinearLayout.LayoutParams uidParams = new LinearLayout.LayoutParams(0, 50, 1);
            uidParams.gravity = Gravity.CENTER_VERTICAL;
            uidParams.setMargins(10, 0, 0, 0);
            uids[i].setLayoutParams(uidParams);
            uids[i].setGravity(Gravity.CENTER_VERTICAL);
            uids[i].setText(list.get(i).get("username").toString());
            uids[i].setTextColor(content.getResources().getColor(R.color.gray));
            uids[i].setTextSize(18);
            lys[i].addView(uids[i]);

            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.MATCH_PARENT);
            deleteParams.gravity = Gravity.CENTER_VERTICAL;
            deleteParams.setMargins(0, 0, 10, 0);
            dels[i].setLayoutParams(deleteParams);
            dels[i].setFocusable(false);
            Drawable d = content.getResources().getDrawable(R.drawable.login_cc);
            dels[i].setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            // Uses the same index as the row, so the click listener can find both the map and the
            // lys entry.
            dels[i].setId(i);
            lys[i].addView(dels[i]);

            content.login_layout.addView(lys[i]);

            lys[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_UP fills both fields with the cursor at the end, hides the dropdown
                    // and its clear button, and restores the down-arrow icon.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String uid = list.get(v.getId()).get("username").toString();
                        String pwd = list.get(v.getId()).get("password").toString();
                        v.setBackgroundResource(R.drawable.login_xlbg);
                        content.login_uid.setText(uid);
                        content.login_password.setText(pwd);
                        content.login_uid.setSelection(uid.length());
                        content.login_password.setSelection(pwd.length());
                        content.login_layout.setVisibility(View.GONE);
                        content.login_uid_cc.setVisibility(View.GONE);
                        Drawable drawable = content.getResources().getDrawable(R.drawable.login_down);// 更换icon
                        content.login_uid_up.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Sets the pressed look, which ACTION_UP replaces with login_xlbg again.
                        v.setBackgroundResource(R.drawable.login_xlbga);
                    }
                    // Returning true for ACTION_DOWN makes Android deliver the later ACTION_UP to
                    // this listener. Any other action leaves the row as it is.
                    return true;
                }
            });

            dels[i].setOnClickListener(new View.OnClickListener() {//删除账号信息
                public void onClick(View v) {
                    // String.valueOf turns a missing username into the text "null" instead of
                    // throwing.
                    String userid = String.valueOf(list.get(v.getId()).get("username"));
                    action.deleLoginUser(userid);
                    // list and lys are never shrunk, so after a removal the ids of the remaining
                    // rows still match their indexes.
                    content.login_layout.removeView(lys[v.getId()]);
                    // Once the last row is gone, login_uid_up is hidden.
                    if (content.login_layout.getChildCount() < 1) {
                        content.login_uid_up.setVisibility(View.GONE);
                    }
                    // Clears both fields only when they show the account just deleted. Deleting
                    // "user1" while "user1" is typed empties them; a different typed name is kept.
                    if (userid.equals(content.login_uid.getText().toString())) {
                        content.login_uid.setText("");
                        content.login_password.setText("");
                    }
                }
            });
        }
    }
}
