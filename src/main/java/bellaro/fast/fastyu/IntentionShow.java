/*
 * Shows or edits one contact's intention card in a single activity, and the "contentView" intent
 * extra picks which. onStart looks the card up by the "receiveUid" extra and then builds rows in
 * either a read-only helper (ViewIntentShow) or an editor (ViewIntentEdit). The "carditem" object
 * inside the stored "yxsetting" settings decides which optional rows appear. In the editor,
 * tapping a row opens a text field or an opinion picker, and confirming writes back only to that
 * on-screen row. Nothing is stored until the save button reads the rows into a new UserCard and
 * passes it to addCard. The outer fields card, foreverValue and yxrz are state shared by both
 * helpers and their listeners.
 */
package bellaro.fast.fastyu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bellaro.fast.common.DialogView;
import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.fastyu.parent.FastyuContext;
import bellaro.fast.model.UserCard;
import bellaro.fast.util.Config;
import bellaro.fast.util.FastYuUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片意向
 */
public class IntentionShow extends FastyuContext {
	/*
	 * 意向信息视图的管理
	 */
	ViewIntentShow intentShow = null;
	/*
	 * 意向信息编辑页面
	 */
	ViewIntentEdit intentEdit = null;
	/*
	 * 记录意向名片信息对象
	 */
	UserCard card = null;
	/*
	 * 是否 永久保存
	 */
	public int foreverValue = 0;
	/*
	 * 意向的认证，有意向1，一般意向0，没有意向-1
	 */
	public int yxrz = 1;
	/*
	 * 底部编辑按钮栏
	 */
	public LinearLayout bottomEdit = null;
	/*
	 * 定义一个Handler句柄
	 */
	private Handler handler = null;
	/*
	 * 延时执行的任务，和Handler搭配使用
	 */
	private Runnable runnable = null;

	/**
	 * The no-title feature is requested before super.onCreate because window features must be set
	 * before any content is added; the layout itself is chosen later in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		doinit(Config.Activity.Other, this);
	}

	/**
	 * 获得意向的文字描述
	 * 
	 * @param yixiang
	 * @return
	 */
	private String getOpinion(int yixiang) {
		// Maps an opinion code to its label: 1, 0 and -1 give the three labels, and any other code
		// keeps the empty string. Callers pass 4 when there is no card, which gives an empty row.
		String rz = "";
		if (yixiang == 1) {
			rz = "有意向";
		} else if (yixiang == -1) {
			rz = "没有意向";
		} else if (yixiang == 0) {
			rz = "意向一般";
		}

		return rz;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rows are rebuilt from the intent extras on each start. The card must be looked up before
		// either helper is built, because the ViewIntentEdit constructor reads card to decide
		// whether to show the delete button.
		String receiveUid = getIntent().getStringExtra("receiveUid");
		String cardid = getIntent().getStringExtra("cardid");
		// The lookup result may be null. A null card means edit mode
		// adds a new card, and every row falls back to an empty value.
		card = fastView.getAction().getUserCardDao()
				.getByReferUid(receiveUid);// 根据好友编号查找名片

		SharedPreferences preferences = getSharedPreferences(
				Config.localFile, Context.MODE_PRIVATE);

		// The "contentView" extra picks the mode; a value other than the two handled here sets no
		// layout at all.
		if (getIntent().getStringExtra("contentView").equals("intentionShow")) {// 查找名片并显示信息
			setContentView(R.layout.intention);
			intentShow = new ViewIntentShow(this);
			if (card != null) {
				// bottomEdit is assigned only here, so it stays null when no card was found or the
				// card belongs to someone else.
				if (fastView.getAction().getLoginUser().getGonghao()
						.equals(card.getBelongUid())) {
					// 名片属于当前登录用户时显示编辑按钮栏
					bottomEdit = (LinearLayout) super
							.findViewById(R.id.bottomEdit);
					bottomEdit.setVisibility(View.VISIBLE);
				}
			}
			// The user id row is added before the settings are parsed, so it appears even if
			// parsing fails; with no card it shows the receiveUid extra instead.
			intentShow
					.addRecord(
							R.string.useridText,
							card != null ? card.getReferuid()
									: receiveUid);
			// "carditem" is stored as a JSON string inside "yxsetting", so it is parsed a second
			// time. A key that is absent or JSON null hides its row, and rows appear in the order
			// of these checks, not the order in the settings. If either parse fails, the exception
			// is swallowed and only the rows already added remain.
			try {
				JSONObject yxsetting = new JSONObject(preferences.getString(
						"yxsetting", ""));
				JSONObject carditem = new JSONObject(yxsetting
						.getString("carditem"));
				if (!carditem.isNull("contacter")) {
					intentShow.addRecord(R.string.nameText,
							card == null ? "" : card.getName());
				}
				if (!carditem.isNull("phone")) {
					intentShow.addRecord(R.string.phoneText,
							card == null ? "" : card.getPhone());
				}
				// With no card, code 4 is passed, which getOpinion turns into an empty label.
				if (!carditem.isNull("yixiang")) {
					intentShow.addRecord(
							R.string.yixiangText,
							getOpinion(card != null ? card.getYixiang() : 4
							));
				}
				if (!carditem.isNull("company")) {
					intentShow.addRecord(R.string.companyText,
							card == null ? "" : card.getCompany());
				}
				if (!carditem.isNull("mphone")) {
					intentShow.addRecord(R.string.mphoneText,
							card == null ? "" : card.getMphone());
				}
				if (!carditem.isNull("fax")) {
					intentShow.addRecord(R.string.faxText,
							card == null ? "" : card.getFax());
				}
				if (!carditem.isNull("email")) {
					intentShow.addRecord(R.string.emailText,
							card == null ? "" : card.getEmail());
				}
				if (!carditem.isNull("qq")) {
					intentShow.addRecord(R.string.qqText,
							card == null ? "" : card.getQqmsn());
				}
				if (!carditem.isNull("area")) {
					intentShow.addRecord(R.string.areaText,
							card == null ? "" : card.getArea());
				}
				if (!carditem.isNull("zhiwei")) {
					intentShow.addRecord(R.string.zhiwuText,
							card == null ? "" : card.getZhiwei());
				}
				if (!carditem.isNull("beizhu")) {
					intentShow.addRecord(R.string.beizhuText,
							card == null ? "" : card.getBeizhu());
				}

			} catch (JSONException e) {
			}

		} else if (getIntent().getStringExtra("contentView").equals(
				"intentionEdit")) {
			// 编辑名片信息
			setContentView(R.layout.intention_edit);
			// Built after card is set, so the constructor can hide delete and retitle the page for
			// a new card.
			intentEdit = new ViewIntentEdit(this);
			// foreverValue and yxrz are seeded from the card so the forever switch and the opinion
			// picker start from the stored values; with no card they keep 0 and 1. Example: for a
			// new card with the opinion row shown, saving without opening that row stores yixiang
			// 1 even though the row shows an empty label.
			if (card != null) {
				foreverValue = card.getForever();
				yxrz = card.getYixiang();
			}
			// The user id and forever rows fill fixed views instead of inflating a row, so
			// their keys are never put into tvList. They are set whatever the settings hold.
			intentEdit.addRecord(
					R.string.useridText,
					card != null ? card.getReferuid()
							: receiveUid, "referuid");
			// The forever value is passed as text, "0" or the card's number, because addRecord
			// parses it back with Integer.valueOf.
			intentEdit.addRecord(R.string.foreverText,
					card == null ? "0" : String.valueOf(card.getForever()),
					"forever");
			// Same settings parsing as show mode; each key passed here is the one getUserCard
			// later reads back from tvList.
			try {
				JSONObject yxsetting = new JSONObject(preferences.getString(
						"yxsetting", ""));
				JSONObject carditem = new JSONObject(yxsetting
						.getString("carditem"));

				if (!carditem.isNull("contacter")) {
					intentEdit.addRecord(R.string.nameText,
							card == null ? "" : card.getName(), "contacter");
				}
				if (!carditem.isNull("phone")) {
					intentEdit.addRecord(R.string.phoneText,
							card == null ? "" : card.getPhone(), "phone");
				}
				// Only the label is set from the code here; the value saved for this row comes
				// from yxrz, not from this text.
				if (!carditem.isNull("yixiang")) {
					intentEdit.addRecord(
							R.string.yixiangText,
							getOpinion(card == null ? 4 : card.getYixiang()),
							"yixiang");
				}
				if (!carditem.isNull("company")) {
					intentEdit.addRecord(R.string.companyText,
							card == null ? "" : card.getCompany(), "company");
				}
				if (!carditem.isNull("mphone")) {
					intentEdit.addRecord(R.string.mphoneText,
							card == null ? "" : card.getMphone(), "mphone");
				}
				if (!carditem.isNull("fax")) {
					intentEdit.addRecord(R.string.faxText,
							card == null ? "" : card.getFax(), "fax");
				}
				if (!carditem.isNull("email")) {
					intentEdit.addRecord(R.string.emailText,
							card == null ? "" : card.getEmail(), "email");
				}
				if (!carditem.isNull("qq")) {
					intentEdit.addRecord(R.string.qqText,
							card == null ? "" : card.getQqmsn(), "qq");
				}
				if (!carditem.isNull("area")) {
					intentEdit.addRecord(R.string.areaText,
							card == null ? "" : card.getArea(), "area");
				}
				if (!carditem.isNull("zhiwei")) {
					intentEdit.addRecord(R.string.zhiwuText,
							card == null ? "" : card.getZhiwei(), "zhiwei");
				}
				if (!carditem.isNull("beizhu")) {
					intentEdit.addRecord(R.string.beizhuText,
							card == null ? "" : card.getBeizhu(), "beizhu");
				}
			} catch (JSONException e) {
			}

		}

	}

	/**
	 * Read-only helper: it wires the show layout's buttons and appends one label/value row to
	 * yxContent per addRecord call.
	 */
	public class ViewIntentShow {
		View commonView = null;
		public ViewList viewList = null;
		private LayoutInflater mInflater;
		private Activity activity = null;
		// 查看的控件
		public Button cardback;
		public TextView sendMsg;
		public Button edit;
		public TextView tv_edit;
		public LinearLayout yxContent;

		/**
		 * Must be created after setContentView(R.layout.intention), since every view is looked up
		 * in that layout.
		 */
		public ViewIntentShow(Activity c) {
			activity = c;
			yxContent = (LinearLayout) c.findViewById(R.id.yxContent);
			mInflater = LayoutInflater.from(getBaseContext());
			// viewList is one holder shared by all rows; each addRecord overwrites its two fields,
			// so it only refers to the latest row. The listeners capture the values they need
			// instead.
			if (viewList == null) {
				viewList = new ViewList();
			}

			cardback = (Button) c.findViewById(R.id.cardback);
			sendMsg = (TextView) c.findViewById(R.id.sendMsg);
			edit = (Button) c.findViewById(R.id.edit);
			tv_edit = (TextView) c.findViewById(R.id.tv_edit);

			bindEvent();
		}

		/**
		 * 添加一条新的名片记录
		 * 
		 * @param attrText
		 *            属性名称的字符串资源
		 * @param valueText
		 *            属性值
		 */
		public void addRecord(int attrText, final String valueText) {
			// Inflated without a parent and then appended, so rows stack in the order addRecord is
			// called.
			commonView = mInflater.inflate(R.layout.intention_record, null);
			viewList.attrName = (TextView) commonView.findViewById(R.id.attrId);
			viewList.attrValue = (TextView) commonView.findViewById(R.id.valueId);
			viewList.attrName
					.setText(getResources().getString(attrText));
			viewList.attrValue.setText(valueText);

			this.yxContent.addView(commonView);
			viewList.attrValue
					.setOnTouchListener(new android.view.View.OnTouchListener() {
						public boolean onTouch(View arg0, MotionEvent arg1) {
							// Only phone and mobile rows open the dial
							// dialog. Returning false leaves the touch unconsumed.
							if (arg1.getAction() == MotionEvent.ACTION_UP) {
								// The listener captures attrText and valueText, so the dialog gets
								// the value the row was built with, not any later text.
								switch (attrText) {
								case R.string.phoneText:
								case R.string.mphoneText:
									DialogView dialog = new DialogView(
											ViewIntentShow.this.activity, "拨打号码", valueText);
									dialog.telephone();
									break;
								}
							}
							return false;
						}
					});
		}

		/**
		 * 绑定点击事件
		 */
		private void bindEvent() {
			// Acts only on ACTION_UP and returns false, so the touch stays unconsumed.
			cardback.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						FastYuUtil.goBack();
					}
					return false;
				}
			});
			// 发送消息的动作
			sendMsg.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						Bundle data = new Bundle();
						// The chat partner is taken from card, not from the receiveUid extra.
						data.putString("receiveUid", card.getReferuid());
						intent.putExtras(data);
						intent.setClass(ViewIntentShow.this.activity,
								SessionDetail.class);
						startActivity(intent);
					}
					return false;
				}
			});
			// 编辑按钮，对名片信息进行修改的，点击修改并且调转到编辑页面
			edit.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						Bundle data = new Bundle();
						data.putString("receiveUid", card.getReferuid());
						data.putString("cardid",
								String.valueOf(card.getCardid()));
						data.putString("contentView", "intentionEdit");
						intent.putExtras(data);
						intent.setClass(ViewIntentShow.this.activity,
								IntentionShow.class);
						startActivity(intent);
					}
					return false;
				}
			});
			// tv_edit repeats the edit button's action, so either control opens the editor.
			tv_edit.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						Intent intent = new Intent();
						Bundle data = new Bundle();
						data.putString("receiveUid", card.getReferuid());
						data.putString("cardid",
								String.valueOf(card.getCardid()));
						data.putString("contentView", "intentionEdit");
						intent.putExtras(data);
						intent.setClass(ViewIntentShow.this.activity,
								IntentionShow.class);
						startActivity(intent);
					}
					return false;
				}
			});

		}

		/**
		 * Holder for the label and value views of the row built most recently.
		 */
		public class ViewList {
			public TextView attrName = null;
			public TextView attrValue = null;
		}

	}

	/**
	 * Editor helper: a list of rows (showViewId) and an edit panel (editViewId) that shows either
	 * the text field valueEdit or the opinion picker yxResult. actionView remembers which row the
	 * panel edits, and tvList keeps each row's value view for getUserCard.
	 */
	public class ViewIntentEdit {
		public ProgressDialog mpDialog;
		View commonView = null;
		private Activity activity = null;
		public ViewList viewList = null;
		private LayoutInflater mInflater;
		// 定义控件字段
		public Button cardback = null;
		public TextView userid = null;
		public TextView forever = null;
		public LinearLayout showViewId = null;// 显示页面
		public LinearLayout editViewId = null;// 编辑页面
		public TextView yxSave = null;
		public TextView yxCancel = null;// 取消按钮
		public View actionView = null;
		public EditText valueEdit = null;
		public LinearLayout editContent;
		public LinearLayout yxResult = null;
		public TextView yx1 = null;
		public TextView yx2 = null;
		public TextView yx3 = null;
		public TextView allSave = null;
		public Toast tiast = null;
		public Button del = null;
		public TextView topyxid = null;
		// The opinion when the last row was opened; cancel goes back to it.
		private int yxrzOpened = 1;

		/**
		 * Keyed by the settings key passed to addRecord; only rows given a non-empty key are
		 * stored, and adding a key twice keeps the later view.
		 */
		public HashMap<String, Object> tvList = new HashMap<String, Object>();

		/**
		 * Must be created after setContentView(R.layout.intention_edit) and after card has been
		 * looked up.
		 */
		public ViewIntentEdit(Activity c) {
			activity = c;
			editContent = (LinearLayout) activity
					.findViewById(R.id.editContent);
			mInflater = LayoutInflater.from(getBaseContext());
			if (viewList == null) {
				viewList = new ViewList();
			}
			cardback = (Button) activity.findViewById(R.id.cardback);
			showViewId = (LinearLayout) activity.findViewById(R.id.showViewId);
			editViewId = (LinearLayout) activity.findViewById(R.id.editViewId);
			yxSave = (TextView) activity.findViewById(R.id.yxSave);
			yxCancel = (TextView) activity.findViewById(R.id.yxCancel);
			valueEdit = (EditText) activity.findViewById(R.id.valueEditId);
			yxResult = (LinearLayout) activity.findViewById(R.id.yxResult);
			yx1 = (TextView) activity.findViewById(R.id.yx1);
			yx2 = (TextView) activity.findViewById(R.id.yx2);
			yx3 = (TextView) activity.findViewById(R.id.yx3);
			forever = (TextView) activity.findViewById(R.id.forever);
			allSave = (TextView) activity.findViewById(R.id.allSave);
			userid = (TextView) activity.findViewById(R.id.userid);

			del = (Button) activity.findViewById(R.id.del);
			topyxid = (TextView) activity.findViewById(R.id.topyxid);

			// With no card the page adds a new card, so delete is hidden and the title changed;
			// because of this, the del listener only runs when card exists.
			if (card == null) {
				del.setVisibility(View.GONE);
				topyxid.setText("添加意向");
			}

			bindEvent();
		}

		/**
		 * 点击修改意向的动作
		 */
		protected void setOpinion(int value) {
			// The choice goes into the shared yxrz at once, before any confirm, and cancel undoes
			// it through yxrzOpened. All three buttons are reset first, then only the one for 1, 0
			// or -1 is highlighted; any other value highlights none.
			yxrz = value;
			yx1.setBackgroundResource(0);
			yx2.setBackgroundResource(0);
			yx3.setBackgroundResource(0);
			yx1.setTextColor(getResources().getColor(R.color.gray));
			yx2.setTextColor(getResources().getColor(R.color.gray));
			yx3.setTextColor(getResources().getColor(R.color.gray));
			if (value == 1) {
				yx1.setBackgroundResource(R.drawable.mp_yibg2);
				yx1.setTextColor(getResources().getColor(R.color.white));
			} else if (value == 0) {
				yx2.setBackgroundResource(R.drawable.mp_yibg2);
				yx2.setTextColor(getResources().getColor(R.color.white));
			} else if (value == -1) {
				yx3.setBackgroundResource(R.drawable.mp_yibg2);
				yx3.setTextColor(getResources().getColor(R.color.white));
			}
		}

		/**
		 * 根据编辑内容填充名片信息
		 * 
		 * @param tmpCard
		 * @return
		 */
		public UserCard getUserCard(UserCard tmpCard) {
			// Copies each optional field only if its row was created, so fields hidden by the
			// settings stay as tmpCard had them. The opinion comes from yxrz rather than the row
			// text, forever comes from foreverValue, and the owner id is the logged-in user.
			// Returns the same object it was given.
			tmpCard.setReferuid(String.valueOf(this.userid.getText()));
			if (this.tvList.get("contacter") != null) {
				TextView tv_contacter = (TextView) this.tvList.get("contacter");
				tmpCard.setName(String.valueOf(tv_contacter.getText()));
			}
			if (this.tvList.get("phone") != null) {
				TextView tv_phone = (TextView) this.tvList.get("phone");
				tmpCard.setPhone(String.valueOf(tv_phone.getText()));
			}
			if (this.tvList.get("company") != null) {
				TextView tv_company = (TextView) this.tvList.get("company");
				tmpCard.setCompany(String.valueOf(tv_company.getText()));
			}
			if (this.tvList.get("mphone") != null) {
				TextView tv_mphone = (TextView) this.tvList.get("mphone");
				tmpCard.setMphone(String.valueOf(tv_mphone.getText()));
			}
			if (this.tvList.get("fax") != null) {
				TextView tv_fax = (TextView) this.tvList.get("fax");
				tmpCard.setFax(String.valueOf(tv_fax.getText()));
			}
			if (this.tvList.get("email") != null) {
				TextView tv_email = (TextView) this.tvList.get("email");
				tmpCard.setEmail(String.valueOf(tv_email.getText()));
			}
			if (this.tvList.get("qq") != null) {
				TextView tv_qq = (TextView) this.tvList.get("qq");
				tmpCard.setQqmsn(String.valueOf(tv_qq.getText()));
			}
			if (this.tvList.get("area") != null) {
				TextView tv_area = (TextView) this.tvList.get("area");
				tmpCard.setArea(String.valueOf(tv_area.getText()));
			}
			if (this.tvList.get("zhiwei") != null) {
				TextView tv_zhiwei = (TextView) this.tvList.get("zhiwei");
				tmpCard.setZhiwei(String.valueOf(tv_zhiwei.getText()));
			}
			if (this.tvList.get("beizhu") != null) {
				TextView tv_beizhu = (TextView) this.tvList.get("beizhu");
				tmpCard.setBeizhu(String.valueOf(tv_beizhu.getText()));
			}
			if (this.tvList.get("yixiang") != null) {
				tmpCard.setYixiang(yxrz);
			}
			tmpCard.setForever(foreverValue);
			tmpCard.setUserid(fastView.getAction().getLoginUser().getGonghao());
			return tmpCard;
		}

		/**
		 * 点击编辑之后，跳转到显示编辑的页面
		 * 
		 * @param type
		 */
		public void showEditView(int type) {
			// 1 opens the text editor, 2 the opinion picker, and 0 returns to the list; other
			// values change nothing. Type 0 leaves yxResult and valueEdit as they were, since the
			// whole panel is hidden.
			if (type == 1) {
				editViewId.setVisibility(View.VISIBLE);
				showViewId.setVisibility(View.GONE);
				yxResult.setVisibility(View.GONE);
				valueEdit.setVisibility(View.VISIBLE);
			} else if (type == 2) {
				editViewId.setVisibility(View.VISIBLE);
				showViewId.setVisibility(View.GONE);
				yxResult.setVisibility(View.VISIBLE);
				valueEdit.setVisibility(View.GONE);
			} else if (type == 0) {
				editViewId.setVisibility(View.GONE);
				showViewId.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 添加一条新的名片记录
		 * 
		 * @param attrText
		 *            属性名称的字符串资源
		 * @param valueText
		 *            属性值
		 * @param key
		 *            保存时读取该记录所用的键，为空则不记录
		 */
		public void addRecord(final int attrText, String valueText,
				final String key) {
			// The branch is chosen by the label resource, so key matters only for inflated rows.
			if (attrText == R.string.useridText) {
				userid.setText(valueText);
			} else if (attrText == R.string.foreverText) {
				// Example: "1" shows the open switch image, while "0" or any other number shows
				// the closed one; non-numeric text would make Integer.valueOf throw.
				int foreverBg = Integer.valueOf(valueText) == 1 ? R.drawable.setting_open
						: R.drawable.setting_close;
				forever = (TextView) activity.findViewById(R.id.forever);
				forever.setBackgroundResource(foreverBg);
				forever.setOnTouchListener(new android.view.View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent evt) {
						if (evt.getAction() == MotionEvent.ACTION_UP) {
							// A tap flips foreverValue only between 0 and 1; any other stored
							// value makes the tap change nothing.
							if (foreverValue == 0) {
								v.setBackgroundResource(R.drawable.setting_open);
								foreverValue = 1;
							} else if (foreverValue == 1) {
								v.setBackgroundResource(R.drawable.setting_close);
								foreverValue = 0;
							}
						}
						return false;
					}
				});
			} else {
				commonView = mInflater.inflate(R.layout.intentionedit_record,
						null);
				viewList.attrName = (TextView) commonView
						.findViewById(R.id.attrId);
				viewList.attrValue = (TextView) commonView
						.findViewById(R.id.valueId);

				viewList.attrName
						.setText(getResources().getString(attrText));
				viewList.attrValue.setText(valueText);

				editContent.addView(commonView);
				// An empty key keeps the row on screen but leaves it out of what getUserCard
				// saves.
				if (!key.equals("")) {
					this.tvList.put(key, viewList.attrValue);
				}
				/**
				 * 点击修改名片信息之后的动作设置
				 */
				commonView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// actionView tells yxSave which row to write back to.
						actionView = arg0;
						yxrzOpened = yxrz;
						TextView tv = (TextView) arg0
								.findViewById(R.id.attrId);
						TextView value = (TextView) arg0
								.findViewById(R.id.valueId);
						valueEdit.setText(value.getText());
						// The opinion row is recognised by its label text, not by its key, so any
						// row whose label equals yixiangText opens the picker.
						if (tv.getText().toString().equals(getResources().getString(
								R.string.yixiangText))) {
							setOpinion(yxrz);
							showEditView(2);
						} else {
							showEditView(1);
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							// Toggles the soft keyboard so the text field can be typed in right
							// away.
							imm.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
			}
		}

		/**
		 * 绑定点击事件
		 */
		private void bindEvent() {
			cardback.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_UP) {
						FastYuUtil.goBack();
					}
					return false;
				}
			});
			// 取消按钮
			yxCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Row text is untouched here, since only yxSave writes to rows; restoring yxrz
					// undoes any picker clicks made since the row was opened.
					yxrz = yxrzOpened;
					showEditView(0);
				}
			});
			// 确定按钮
			yxSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Writes the panel's result into the row being edited; this only changes what
					// is on screen, and allSave stores it later. For the opinion row the label is
					// rebuilt from yxrz, e.g. yxrz -1 writes "没有意向".
					TextView tv = (TextView) actionView
							.findViewById(R.id.valueId);
					TextView attr = (TextView) actionView
							.findViewById(R.id.attrId);
					if (attr.getText().equals(
							activity.getResources().getString(
									R.string.yixiangText))) {
						tv.setText(getOpinion(yxrz));
					} else {
						tv.setText(valueEdit.getText());
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Hides the keyboard opened for the text field, using yxSave's window token.
					imm.hideSoftInputFromWindow(
							yxSave.getWindowToken(), 0);
					showEditView(0);
				}
			});
			// 有意向
			yx1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpinion(1);
				}
			});
			// 意向一般
			yx2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpinion(0);
				}
			});
			// 没有意向
			yx3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpinion(-1);
				}
			});
			// 保存按钮，提交到后台保存数据
			allSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Builds a fresh card from the screen, keeping the looked-up card's belongUid
					// when an existing card is edited.
					UserCard rzCard = new UserCard();
					getUserCard(rzCard);
					if (card != null) {
						rzCard.setBelongUid(card.getBelongUid());
					}
					fastView.getAction().addCard(rzCard,
							new FastYuCallBack() {
								@Override
								public void callBack(final int state,
										final String msg, Object ret) {
									// The callback may run on any thread, so its result is posted
									// to run on the UI thread. The posted Runnable cannot run
									// until this onClick returns, so mpDialog, assigned below the
									// addCard call, is already set when dismiss runs. State 1
									// means success; any other value shows the failure message.
									allSave.post(new Runnable() {
										@Override
										public void run() {
											// 等待滚动圈圈消失
											mpDialog.dismiss();
											String tips="保存失败，请重试！";
											if(state==1){
												tips="保存成功！";
											}
											
											tiast = Toast.makeText(activity,tips, Toast.LENGTH_SHORT);
											tiast.setGravity(Gravity.CENTER, 0,
													0);
											tiast.show();
										}
									});
								}
							});

					// Not cancelable, so the user cannot act until the callback dismisses it.
					mpDialog = new ProgressDialog(activity);
					mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mpDialog.setMessage("正在保存....");
					mpDialog.setCancelable(false);
					mpDialog.show(); // 打开圈圈
				}
			});

			// 删除按钮
			this.del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Only a card with a positive id is sent for deletion; otherwise the click
					// does nothing and no dialog is shown.
					if (card.getCardid() > 0) {
						fastView.getAction().delCard(card, new FastYuCallBack(){
							@Override
							public void callBack(final int state,final String msg, Object ret) {
								// Uses the same posting pattern as save, so mpDialog is set before
								// it is dismissed.
								allSave.post(new Runnable() {
									@Override
									public void run() {
										// 等待滚动圈圈消失
										mpDialog.dismiss();
										String tips="删除失败，请重试！";
										if(state==1){
											tips="删除成功！";
										}
										tiast = Toast.makeText(activity,tips, Toast.LENGTH_SHORT);
										tiast.setGravity(Gravity.CENTER, 0,0);
										tiast.show();
										// This Handler is created on the UI thread, so the delayed
										// runnable also runs there; both are kept in the outer
										// handler and runnable fields.
										handler = new Handler();
										runnable = new Runnable() {
											public void run() {
												Intent intent = new Intent();
												intent.setClass(activity,MainActivity.class);
												startActivity(intent);
												activity.finish();
											}
										};
										// The 200 ms delay lets the Toast appear before this
										// activity is finished and MainActivity is started. A
										// failed delete stays on this page to be tried again.
										if(state==1){
											handler.postDelayed(runnable, 200);
										}
									}
								});
							}
						});
						
						mpDialog = new ProgressDialog(activity);
						mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mpDialog.setMessage("正在删除....");
						mpDialog.setCancelable(false);
						mpDialog.show(); // 打开圈圈
					}
				}
			});
		}

		/**
		 * Holder for the label and value views of the row built most recently; tvList, not this,
		 * keeps the views that are saved.
		 */
		public class ViewList {
			public TextView attrName = null;
			public TextView attrValue = null;
		}
	}
}
