/*
 * Renders a chat string into the TextView given to the constructor, using one SpannableString over
 * the unchanged text. Each Config.face token (column 1) is drawn as the drawable whose resource id
 * is in column 0. Runs of more than three digits, and substrings that look like web addresses,
 * become clickable MySpanClick spans. clientToServer swaps column-1 tokens for column-2 codes.
 * serverToClient maps face image URLs back to column-1 tokens and then calls getImage. Clicking a
 * number span passes it to CopyAndTranspond; clicking a URL span opens it with an ACTION_VIEW
 * intent.
 */
package bellaro.fast.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import bellaro.fast.fastyu.R;
import bellaro.fast.util.Config;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串转表情
 */
public class TextToImage
{
    protected Activity context;

    protected TextView textview;

    public TextToImage(Activity c, TextView tv)
    {
        context = c;
        textview = tv;
    }

    /**
     * 将符串转表情
     * 
     * @param text
     */
	public void getImage(String text)
    {
        // Spans are set over the original text, so the indexOf positions found below match the
        // spannable's character positions.
        SpannableString spannable = new SpannableString(text);
        for (int i = 0; i < Config.face.length; i++)
        {
            String searchtext = Config.face[i][1].toString();
            // stringFind counts overlapping hits, and the inner loop advances by start + 1, so
            // each overlapping hit also gets a span; for token "aa" in "aaa" that is 2 spans, at 0
            // and 1.
            int findNum = stringFind(text, Config.face[i][1].toString());
            if (findNum > 0)
            {
                int startindex = 0;
                for (int num = 0; num < findNum; num++)
                {
                    int start = text.indexOf(searchtext, startindex) ;
                    startindex = start + 1;
                    if (start >= 0)
                    {
                        // Column 0 holds the drawable resource id as a string; Integer.valueOf
                        // throws NumberFormatException if it is not numeric.
                        Drawable drawable = context.getResources().getDrawable(Integer.valueOf(Config.face[i][0].toString()));
                        // The drawable needs bounds for the ImageSpan to draw it at its natural
                        // size.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        ImageSpan span = new ImageSpan(drawable,ImageSpan.ALIGN_BOTTOM);
                        spannable.setSpan(span, start, start+searchtext.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }    
                }
            }
        }
        // getNumbers returns digit runs in text order, and the search restarts after the previous
        // run's end. In "a12345b67", "12345" is found at 1 and "67" at 7.
        ArrayList<String> numbers = getNumbers(text);
        if (numbers.size() > 0)
        {
        	int nextStart = 0;
            for (int i = 0; i < numbers.size(); i++)
            {
                int start = text.indexOf(numbers.get(i), nextStart);
                nextStart = start + numbers.get(i).length();
                MySpanClick numberSpan = new MySpanClick(context, numbers.get(i), "number");
				// Only runs of four or more digits become clickable; "67" in the example above
				// stays plain.
				if(numbers.get(i).length()>3){
					spannable.setSpan(numberSpan, start, start+numbers.get(i).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
            }
            // LinkMovementMethod is what routes taps to the ClickableSpans; it is set even when no
            // run passed the length check.
            textview.setMovementMethod(LinkMovementMethod.getInstance());

        }
        ArrayList<String> urls = getUrls(text);
        if (urls.size() > 0)
        {
        	int nextStart = 0;
            for (int i = 0; i < urls.size(); i++)
            {
                // The same forward search is used as for the numbers, so a URL repeated in the
                // text maps each match to its own position.
                int start = text.indexOf(urls.get(i), nextStart);
                nextStart = start + urls.get(i).length();
                MySpanClick myURLSpan = new MySpanClick(context, urls.get(i), "url");
                spannable.setSpan(myURLSpan, start, start+urls.get(i).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            textview.setMovementMethod(LinkMovementMethod.getInstance());
        }

        textview.setText(spannable);
    }

    /**
     * 获取电话号码数组
     * 
     * @param text
     * @return
     */
    public ArrayList<String> getNumbers(String text)
    {
        // "[0-9]*" also matches the empty string at every non-digit position, which is why empty
        // groups are skipped below.
        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(text);
        ArrayList<String> strs = new ArrayList<String>();
        while (m.find())
        {
            if (!m.group(0).equals(""))
            {
                strs.add(m.group(0));
            }
        }

        return strs;
    }

    /**
     * 获取网址链接数组
     * 
     * @param text
     * @return
     */
    public ArrayList<String> getUrls(String text)
    {
        String regex;
        // The scheme is optional, so any word, a dot and a word counts. For "see abc.com/x", "abc"
        // matches the name part, "com" the word after the dot, and "/x" the tail. The tail stops
        // at whitespace, angle brackets or CJK characters.
        regex = "((https|http|ftp|mms)://)?(www|[A-Za-z0-9])+\\.[A-Za-z0-9]+[\\/=\\?%\\-&_~`@':+!]*([^<>\\u4e00-\\u9fa5\\s])*";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        ArrayList<String> strs = new ArrayList<String>();
        while (m.find())
        {
            if (!m.group(0).equals(""))
            {
                strs.add(m.group(0));
            }
        }

        return strs;
    }

    /**
     * 转换原始符串
     * 
     * @param message
     * @return
     */
    public String clientToServer(String message)
    {
        for (int i = 0; i < Config.face.length; i++)
        {
            // Both columns go through replaceAll, so column 1 is read as a regex and column 2 as a
            // replacement string where '$' and '\' are special.
            message = message.replaceAll(Config.face[i][1].toString(), Config.face[i][2].toString());
        }
        return message;
    }

    /**
     * 转换原始符串
     * 
     * @param msg
     */
    public void serverToClient(String msg)
    {
        for (int i = 0; i < Config.face.length; i++)
        {
            // Each face's column-2 code, appended to the image path, is turned back into its
            // column-1 token before getImage renders the faces.
            msg = msg.replaceAll("http://www.chathost.example/chat/chatm\\/images\\/face\\/" + Config.face[i][2], Config.face[i][1].toString());
        }

        getImage(msg);
    }

    /**
     * 查找字符串个数
     * 
     * @param source
     * @param target
     * @return
     */
    public static int stringFind(String source, String target)
    {
        // Because the search moves on by one character rather than by the target's length,
        // overlapping hits count: "aaa" with "aa" gives 2.
        int number = 0;

        int i = 0;

        while ((i = source.indexOf(target, i)) != -1)
        {
            number++;
            i++;
        }

        return number;
    }

    /**
     * 监听链接
     */
    public class MySpanClick extends ClickableSpan
    {
        public String mUrl;

        public Activity context;
        /**
         * onClick acts only on "number" or "url"; any other type makes a click do nothing.
         */
        private String type = "number";

        public MySpanClick(Activity context, String url, String type)
        {
            mUrl = url;
            this.context = context;
            this.type = type;
        }

        @SuppressLint("DefaultLocale")
		@Override
        public void onClick(View widget)
        {
            if (type.equals("number"))
            {
                CopyAndTranspond numActive = new CopyAndTranspond(context, mUrl);
                numActive.initNumber();
                numActive.numAction(true);
            }
            else if (type.equals("url"))
            {
                if (!mUrl.toLowerCase().matches("(https|http|ftp|mms)://.*"))
                {
                    mUrl = "http://" + mUrl;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Only the scheme is lowercased, as a browser matches it; path and query keep their case.
                intent.setData(Uri.parse(mUrl.substring(0, mUrl.indexOf(":")).toLowerCase() + mUrl.substring(mUrl.indexOf(":"))));
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URI.
                context.startActivity(intent);
            }

        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // Both span types get the same colour from R.color.ditcolor and an underline.
            ds.setColor(context.getResources().getColor(R.color.ditcolor));
            ds.setUnderlineText(true);
        }
    }
}
