package bellaro.fast.util;

import static org.junit.Assert.*;

import bellaro.fast.AppTest;
import bellaro.fast.data.impl.FastYuActionImpl;
import bellaro.fast.fastyu.R;
import bellaro.fast.model.Message;
import bellaro.fast.model.UserThing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the chat rests on: message markup both ways, file entries, file types, time marks. */
public class FastYuUtilTest extends AppTest {
	static final String FACE = "<IMG src=\"http://www.chatsite.example/chat/chatm/images/face/feiyu_01.gif\">";

	@Test
	public void sentTextGetsLinksFacesAndLineBreaksAndReadsBack() {
		String html = FastYuUtil.sendMsgFormater("看 www.example.com 好\n/微笑");
		assertEquals("看&nbsp;<a href='http://www.example.com' target='_blank'>www.example.com</a>&nbsp;好<BR>" + FACE, html);
		assertEquals("看&nbsp;<a href='http://www.example.com' target='_blank'>www.example.com</a>&nbsp;好<BR>/微笑", FastYuUtil.msgFilter(html));
		assertEquals("<a href='http://a.cn/x?q=1' target='_blank'>http://a.cn/x?q=1</a>", FastYuUtil.sendMsgFormater("http://a.cn/x?q=1"));
		assertEquals("<a href='https://a.cn' target='_blank'>https://a.cn</a>", FastYuUtil.sendMsgFormater("https://a.cn"));
		assertEquals("a b\nc", FastYuUtil.cleanAllHtmlNode("a&nbsp;<b>b</b><br/>c"));
	}

	@Test
	public void picturesInAReceivedMessageBecomeImageMessagesBeforeItsText() {
		Message m = new Message();
		m.setFromuid("20001");
		m.setReceivetime(5);
		m.setMsg("<div class=\"feiyu_box_img\"><a href=\"http://h/1.jpg\"><img src=\"http://h/1.jpg\"></a></div>看图");
		List<Message> images = FastYuUtil.showMsgFilter(m);
		assertEquals(1, images.size());
		assertEquals(1, images.get(0).getShowdiy());
		assertEquals("20001", images.get(0).getFromuid());
		assertEquals("http://h/1.jpg", FastYuUtil.getFileFromMsg(images.get(0).getMsg()).getUrl());
		assertEquals("看图", m.getMsg());
		assertTrue(FastYuUtil.isHasCutPic("<p><img src=\"x\"></p>"));
	}

	@Test
	public void fileAndImageEntriesReadBackAndAnythingElseIsNoEntry() {
		UserThing file = FastYuUtil.getFileFromMsg(FastYuUtil.setUserThing("file", "/sd/报价单.pdf", "1.20KB", "报价单"));
		assertEquals(1001, file.getType());
		assertEquals("/sd/报价单.pdf", file.getUrl());
		assertEquals("pdf", file.getIcotype());
		assertEquals("报价单", file.getName());
		assertEquals("1.20KB", file.getSizeShow());
		UserThing image = FastYuUtil.getFileFromMsg(FastYuUtil.setUserThing("image", "http://h/2.jpg", "", ""));
		assertEquals(1002, image.getType());
		assertEquals("http://h/2.jpg", image.getUrl());
		assertEquals(1003, FastYuUtil.getFileFromMsg("{\"msgtype\":\"emoticon\",\"emoticonid\":\"3\"}").getType());
		assertNull(FastYuUtil.getFileFromMsg("你好"));
		assertNull(FastYuUtil.setUserThing("video", "x", "", ""));
	}

	@Test
	public void fileTypesPickTheirIconsAndOnlyPicturesArePreviewed() {
		assertTrue(FastYuUtil.isImageFile("/sd/a.jpg"));
		assertTrue(FastYuUtil.isImageFile("/sd/a.png"));
		assertFalse(FastYuUtil.isImageFile("/sd/a.pdf"));
		assertEquals(R.drawable.ico_big_pdf, FastYuUtil.getIcon("pdf"));
		assertEquals(R.drawable.ico_big_doc, FastYuUtil.getIcon("docx"));
		assertEquals(R.drawable.ico_big_rar, FastYuUtil.getIcon("zip"));
		assertEquals(R.drawable.ico_big_img, FastYuUtil.getIcon("jpg"));
		assertEquals(R.drawable.ico_other, FastYuUtil.getIcon("exe"));
	}

	@Test
	public void timeMarksShowTheHourTodayAndTheDateBeforeAndSplitGapsOverThreeMinutes() {
		long now = FastYuUtil.getNowTime(), before = now - 3 * Config.day;
		assertEquals(new SimpleDateFormat("HH:mm").format(now), FastYuUtil.formatTime(now, "detailTime"));
		assertEquals(new SimpleDateFormat("y-M-d HH:mm").format(before), FastYuUtil.formatTime(before, "detailTime"));
		assertEquals(new SimpleDateFormat("M月d日").format(before), FastYuUtil.formatTime(before));
		assertEquals("", FastYuUtil.formatTime(null));

		List<Message> newestFirst = new ArrayList<Message>();
		for (long t : new long[] { now, now - Config.minute, now - 5 * Config.minute }) {
			Message m = new Message();
			m.setReceivetime(t);
			newestFirst.add(m);
		}
		FastYuActionImpl.getServiceAction().getMessageDao().setTimeShow(newestFirst);
		List<Boolean> shown = new ArrayList<Boolean>();
		for (Message m : newestFirst) {
			shown.add(m.getTimeshow());
		}
		assertEquals(Arrays.asList(false, true, true), shown);
	}
}
