/*
 * Copies text to the clipboard, forwards a message by reopening MainActivity, and runs a
 * phone-number sheet with dial, copy, add-card and cancel actions. Both popups start hidden and
 * are shown or hidden with 300 ms animations: the bubble fades and the sheet slides 380 pixels.
 * The copy bubble reads its text from the static SessionMessage.msgContent. Forwarding sets the
 * static tranSpondType to true, and nothing here resets it. setPosition and display use view, so
 * they need init() first. numAction and initNumber use the views found by the number constructor.
 */
package bellaro.fast.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bellaro.fast.data.FastYuAndrdView;
import bellaro.fast.fastyu.BusinessCardAdd;
import bellaro.fast.fastyu.MainActivity;
import bellaro.fast.fastyu.R;

/**
 * Serves two separate popups, chosen by constructor. The (activity, layout) form drives the
 * copy/forward bubble over a message after init(). The (activity, number) form drives the
 * phone-number action sheet after initNumber().
 */
public class CopyAndTranspond {//复制和转发

    /**
     * The inflated copy bubble, which stays null until init() runs.
     */
    public View view = null;
    private TextView copy = null;
    private TextView transpond = null;
    private Activity activity = null;
    private RelativeLayout layout = null;

    /**
     * Views of the number sheet, found in the activity's layout by the number constructor. With
     * the other constructor they stay null.
     */
    private LinearLayout numView = null;
    private TextView numPhone = null;
    private TextView numCopy = null;
    private TextView numCard = null;
    private TextView numNumber = null;
    private LinearLayout maskid = null;
    private TextView cancel = null;
    /**
     * The number that is shown, dialled, copied and passed to BusinessCardAdd.
     */
    private String number = "";

    /**
     * Static, so every instance shares it. Only the forward action sets it, and always to true.
     */
    public static boolean tranSpondType = false;

    public CopyAndTranspond(Activity activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public CopyAndTranspond(Activity activity, String number) {
        this.activity = activity;
        // The activity must already contain digContent and maskid, because both are looked up here
        // and used at once.
        numView = (LinearLayout) activity.findViewById(R.id.digContent);
        numPhone = (TextView) numView.findViewById(R.id.mphone);
        numCopy = (TextView) numView.findViewById(R.id.copy);
        numCard = (TextView) numView.findViewById(R.id.addbusiness);
        numNumber = (TextView) numView.findViewById(R.id.mphoneNumber);
        maskid = (LinearLayout) activity.findViewById(R.id.maskid);
        cancel = (TextView) numView.findViewById(R.id.cancel);
        this.number = number;
        // The sheet starts hidden, and numAction(true) shows it.
        numView.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numAction(false);
            }
        });
    }

    @SuppressLint("NewApi")
    public void setText(String msgContent) {
        // ClipboardManager in android.content exists from Honeycomb on. Older releases get the
        // deprecated android.text class from the same service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(msgContent);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(msgContent);
        }
    }

    public void initNumber() {
        numNumber.setText(number);
        // Each listener below acts on ACTION_UP only. Returning true for ACTION_DOWN makes Android
        // deliver that UP.
        numPhone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Builds a DialogView with a title and the number and calls telephone(). The
                    // sheet is left open.
                    DialogView dv = new DialogView(activity, "拨打号码", number);
                    dv.telephone();
                }
                return true;
            }
        });

        // The mask consumes every touch and does nothing with it, so taps on the mask neither
        // close the sheet nor reach the views below.
        maskid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                }
                return true;
            }
        });

        numCopy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Copies the number, then slides the sheet away.
                    setText(number);
                    numAction(false);
                }
                return true;
            }
        });

        numCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Opens BusinessCardAdd with the current uid as "referuid" and the number as
                    // "mphone". The sheet stays open behind it.
                    Intent intent = new Intent(activity, BusinessCardAdd.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("referuid", FastYuAndrdView.getUidNow());
                    bundle.putString("mphone", number);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                }
                return true;
            }
        });
    }

    public void numAction(boolean isShow) {
        if (isShow) {
            numView.setVisibility(View.VISIBLE);
            maskid.setVisibility(View.VISIBLE);
            // Slides the sheet up over 300 ms, from 380 pixels below its laid-out place into that
            // place.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 380, 0);
            anim.setDuration(300);
            numView.startAnimation(anim);
        } else {
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 380);
            anim.setDuration(300);
            numView.startAnimation(anim);
            // The delay equals the 300 ms slide-out, so the sheet and mask are hidden only after
            // the animation ends. The Handler binds to the calling thread's Looper, so numAction
            // must run on a thread that has one, as the listeners here do.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    numView.setVisibility(View.GONE);
                    maskid.setVisibility(View.GONE);
                }
            }, 300);
        }
    }

    public void init() {
        // Inflated with a null parent and then added to layout. It stays hidden until setPosition
        // or display(true).
        view = LayoutInflater.from(activity).inflate(R.layout.copy, null);
        layout.addView(view);
        copy = (TextView) view.findViewById(R.id.copy);
        transpond = (TextView) view.findViewById(R.id.transpond);
        copy.setOnTouchListener(new OnTouchImpl());
        transpond.setOnTouchListener(new OnTouchImpl());
        view.setVisibility(View.GONE);
    }

    public void setPosition(int x, int y) {
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Offsets the bubble up and to the left of the given point. For (300, 500), its top-left
        // margins land at (220, 380).
        lParams.setMargins(x - 80, y - 120, 0, 0);
        view.setLayoutParams(lParams);
        display(true);
    }

    public void display(boolean isShow) {
        if (isShow) {
            view.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            view.startAnimation(animation);
            animation.setDuration(300);
        } else {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            view.startAnimation(animation);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the copy and forward buttons, which it tells apart by view id. Each button swaps
     * to a pressed drawable on DOWN and back on UP or CANCEL, and CANCEL also closes the bubble
     * without acting.
     */
    private class OnTouchImpl implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.copy:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.talk_fzbga);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundResource(R.drawable.talk_fzbg);
                        CopyAndTranspond.this.display(false);
                        // Copies the static SessionMessage.msgContent, not text kept in this
                        // object.
                        setText(SessionMessage.msgContent);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundResource(R.drawable.talk_fzbg);
                        CopyAndTranspond.this.display(false);
                    }
                    break;
                case R.id.transpond:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundResource(R.drawable.talk_fzbg2a);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundResource(R.drawable.talk_fzbg2);
                        CopyAndTranspond.this.display(false);
                        tranSpondType = true;
                        // Posting to layout runs the restart after this touch event has been
                        // handled. MainActivity is then started and this activity finished.
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(activity, MainActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        });
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setBackgroundResource(R.drawable.talk_fzbg2);
                        CopyAndTranspond.this.display(false);
                    }
                    break;
            }
            return true;
        }

    }
}
