/*
 * Gathers UI helpers shared across screens: navigation with typed extras, fixed dialogs, share and
 * invite intents, emoji lookup and rendering, notifications, and screen and keyboard utilities.
 * The static block builds the emoji tables once from two parallel arrays; the adapters, text
 * rendering and deletion then read them. Dialog helpers close themselves before calling the
 * listener they were given. Share failures go back to the caller's Handler, and picker choices go
 * to MediaManager.
 */
package cn.welvivik.manager;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Comment;
import cn.welvivik.entity.MHandler;
import cn.welvivik.entity.ThirdParty;
import cn.welvivik.ui.activity.ChattingActivity;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.activity.NewCommentsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIManager {

	/**
	 * 表情名(加上[]后符合ConstantManager.FACE)，第i个对应FACE_IDS[i]
	 */
	private static final String[] FACES = ("微笑,大笑,偷笑,憨笑,坏笑,害羞,调皮,眨眼,得意,可爱,亲亲,飞吻,色,酷,发呆,无聊,尴尬,委屈,难过,流泪,大哭,"
			+ "生气,发怒,抓狂,惊讶,惊恐,疑问,思考,晕,流汗,擦汗,困,睡觉,哈欠,饿,馋,吐,闭嘴,嘘,鄙视,白眼,傲慢,衰,骷髅,猪头,抠鼻,"
			+ "鼓掌,点赞,差劲,胜利,OK,拳头,抱拳,握手,加油,拥抱,挥手,再见,晚安,早安,爱心,心碎,玫瑰,凋谢,礼物,蛋糕,咖啡,啤酒,西瓜,"
			+ "米饭,太阳,月亮,星星,下雨,闪电,雪花,彩虹,足球,篮球,音乐,电话,红包,炸弹,菜刀,便便,幽灵,恶魔,天使,跳舞,转圈,害怕,"
			+ "偷看,奋斗,发财,磕头,谢谢,对不起,好的,不要,无语,呵呵,哼,冷,热,NO").split(",");
	/**
	 * Must match FACES in length and order, because the static block indexes both by i. A shorter
	 * array throws while the class loads, and a shifted one pairs names with the wrong images.
	 */
	private static final int[] FACE_IDS = {
			R.drawable.a1, R.drawable.a2, R.drawable.a3, R.drawable.a4, R.drawable.a5, R.drawable.a6,
			R.drawable.a7, R.drawable.a8, R.drawable.a9, R.drawable.a10, R.drawable.a11, R.drawable.a12,
			R.drawable.a13, R.drawable.a14, R.drawable.a15, R.drawable.a16, R.drawable.a17, R.drawable.a18,
			R.drawable.a19, R.drawable.a20, R.drawable.a21, R.drawable.a22, R.drawable.a23, R.drawable.a24,
			R.drawable.a25, R.drawable.a26, R.drawable.a27, R.drawable.a28, R.drawable.a29, R.drawable.a30,
			R.drawable.a31, R.drawable.a32, R.drawable.a33, R.drawable.a34, R.drawable.a35, R.drawable.a36,
			R.drawable.a37, R.drawable.a38, R.drawable.a39, R.drawable.a40, R.drawable.a41, R.drawable.a42,
			R.drawable.a43, R.drawable.a44, R.drawable.a45, R.drawable.a46, R.drawable.a47, R.drawable.a48,
			R.drawable.a49, R.drawable.a50, R.drawable.a51, R.drawable.a52, R.drawable.a53, R.drawable.a54,
			R.drawable.a55, R.drawable.a56, R.drawable.a57, R.drawable.a58, R.drawable.a59, R.drawable.a60,
			R.drawable.a61, R.drawable.a62, R.drawable.a63, R.drawable.a64, R.drawable.a65, R.drawable.a66,
			R.drawable.a67, R.drawable.a68, R.drawable.a69, R.drawable.a70, R.drawable.a71, R.drawable.a72,
			R.drawable.a73, R.drawable.a74, R.drawable.a75, R.drawable.a76, R.drawable.a77, R.drawable.a78,
			R.drawable.a79, R.drawable.a80, R.drawable.a81, R.drawable.a82, R.drawable.a83, R.drawable.a84,
			R.drawable.a85, R.drawable.a86, R.drawable.a87, R.drawable.a88, R.drawable.a89, R.drawable.a90,
			R.drawable.a91, R.drawable.a92, R.drawable.a93, R.drawable.a94, R.drawable.a95, R.drawable.a96,
			R.drawable.a97, R.drawable.a98, R.drawable.a99, R.drawable.a100, R.drawable.a101, R.drawable.a102,
			R.drawable.a103, R.drawable.a104, R.drawable.a105 };
	/**
	 * 每页表情数，六页放下全部表情
	 */
	private static final int FACE_PAGE_SIZE = 18;
	/**
	 * Finds emoji names anywhere in a text.
	 */
	private static final Pattern FACE_PATTERN = Pattern.compile(ConstantManager.FACE);
	/**
	 * Anchored with $, so it matches only a name that ends exactly at the end of the text being
	 * checked.
	 */
	private static final Pattern FACE_END_PATTERN = Pattern.compile(ConstantManager.FACE + "$");
	/**
	 * Both maps are filled once and returned directly by the getters, so every caller shares the
	 * same mutable instances.
	 */
	private static final Map<Integer, String> FACE_NAME_BY_ID = new HashMap<Integer, String>();
	private static final Map<String, Integer> FACE_ID_BY_NAME = new HashMap<String, Integer>();
	/**
	 * This channel id is used on Android 8 and later, and the app name is shown as the channel's
	 * name.
	 */
	private static final String NOTIFICATION_CHANNEL = "welvivik";

	static {
		// Rewrites FACES in place with brackets, so getFaces and both maps use bracketed names
		// such as [OK].
		for (int i = 0; i < FACES.length; i++) {
			FACES[i] = "[" + FACES[i] + "]";
			FACE_NAME_BY_ID.put(FACE_IDS[i], FACES[i]);
			FACE_ID_BY_NAME.put(FACES[i], FACE_IDS[i]);
		}
	}

	/**
	 * 跳转界面
	 */
	public static void switcher(Context context, Class<?> clazz) {
		switcher(context, clazz, null);
	}

	/**
	 * 跳转界面，extras的值按类型放入intent
	 */
	public static void switcher(Context context, Class<?> clazz, HashMap<String, Object> extras) {
		context.startActivity(getIntent(context, clazz, extras));
	}

	/**
	 * 跳转界面并等待返回结果
	 */
	public static void switcherFor(Context context, Class<?> clazz, int requestCode, HashMap<String, Object> extras) {
		((Activity) context).startActivityForResult(getIntent(context, clazz, extras), requestCode);
	}

	private static Intent getIntent(Context context, Class<?> clazz, HashMap<String, Object> extras) {
		Intent intent = new Intent(context, clazz);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (extras != null) {
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				Object value = e.getValue();
				// Any value that is not an Integer or a String is cast to Serializable, so a
				// non-serializable value throws ClassCastException. A null value passes the cast
				// and is stored as a null Serializable.
				if (value instanceof Integer) {
					intent.putExtra(e.getKey(), ((Integer) value).intValue());
				} else if (value instanceof String) {
					intent.putExtra(e.getKey(), (String) value);
				} else {
					intent.putExtra(e.getKey(), (Serializable) value);
				}
			}
		}
		return intent;
	}

	/**
	 * 加载中对话框
	 */
	public static Dialog getLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.netLoadingDialog);
		dialog.setContentView(R.layout.dialog_loading);
		// Outside touches do not close it, but the back key still does.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 关闭正在显示的对话框
	 */
	public static void dismissDialog(Dialog dialog) {
		// Accepts null and dialogs already hidden, so calling it more than once does nothing
		// extra.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 读取通讯录失败：去设置或取消，必须选一个
	 */
	public static Dialog getContactFailDialog(Handler handler, Context context, View.OnClickListener listener) {
		// The listener receives clicks from both buttons, alert_dialog_cancle and
		// alert_dialog_sure, and must tell them apart by view id.
		return getAlertDialog(context, R.string.set_contacts_pre, R.string.dialog_warn_set_contacts, R.string.dialog_cancle,
				R.string.dialog_setup, listener);
	}

	/**
	 * 账号在别处登录：退出或重新登录，必须选一个
	 */
	public static Dialog getWarnLeaveDialog(Context context, View.OnClickListener listener) {
		return getAlertDialog(context, R.string.dialog_leave, R.string.dialog_leave_content, R.string.exit,
				R.string.dialog_agin_login, listener);
	}

	/**
	 * 标题、内容和两个按钮(alert_dialog_cancle、alert_dialog_sure)，点按钮先关闭再交给listener
	 */
	private static Dialog getAlertDialog(Context context, int title, int text, int cancle, int sure,
			final View.OnClickListener listener) {
		final Dialog dialog = new Dialog(context, R.style.warn);
		dialog.setContentView(R.layout.dialog_alert);
		// Neither the back key nor an outside touch closes it, so the user must press one of the
		// two buttons.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.alert_dialog_title)).setText(title);
		((TextView) dialog.findViewById(R.id.alert_dialog_text)).setText(text);
		TextView cancleTv = (TextView) dialog.findViewById(R.id.alert_dialog_cancle);
		TextView sureTv = (TextView) dialog.findViewById(R.id.alert_dialog_sure);
		cancleTv.setText(cancle);
		sureTv.setText(sure);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is already gone by the time the listener runs.
				dialog.dismiss();
				listener.onClick(v);
			}
		};
		cancleTv.setOnClickListener(l);
		sureTv.setOnClickListener(l);
		return dialog;
	}

	/**
	 * 删除对话：点删除时关闭并交给listener
	 */
	public static Dialog getDeleteChatDialog(Context context, final View.OnClickListener listener) {
		final Dialog dialog = new Dialog(context, R.style.warn);
		dialog.setContentView(R.layout.dialog_delete);
		// Only the sure button is wired; an outside touch or the back key closes the dialog
		// without calling listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.findViewById(R.id.alert_dialog_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.onClick(v);
			}
		});
		return dialog;
	}

	/**
	 * 列出list供选择：type 1分享，2邀请(微信、QQ、短信)，3发悦文(照相、相册)。
	 * 分享/邀请失败的短提示以1010发给handler
	 */
	public static Dialog getShareOrInviteOrArticleDialog(final Handler handler, final Activity activity, int title,
			final ArrayList<ThirdParty> list, final int type) {
		final Dialog dialog = new Dialog(activity, R.style.warn);
		dialog.setContentView(R.layout.dialog_alert);
		dialog.setCanceledOnTouchOutside(true);
		((TextView) dialog.findViewById(R.id.alert_dialog_title)).setText(title);
		// Reuses the alert layout: the body text and the button row are hidden, and the list is
		// shown instead.
		dialog.findViewById(R.id.alert_dialog_text).setVisibility(View.GONE);
		dialog.findViewById(R.id.alert_dialog_ll).setVisibility(View.GONE);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (ThirdParty tp : list) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", tp.itemIcon);
			// itemName must hold a string resource id, or the Integer cast fails.
			item.put("name", activity.getString((Integer) tp.itemName));
			data.add(item);
		}
		ListView lv = (ListView) dialog.findViewById(R.id.alert_dialog_lv);
		lv.setVisibility(View.VISIBLE);
		lv.setAdapter(new SimpleAdapter(activity, data, R.layout.item_share, new String[] { "icon", "name" },
				new int[] { R.id.item_share_iv, R.id.item_share_tv }));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// For type 3 the list order is fixed: position 0 opens the camera and any other
				// position opens the album. The picture comes back through the activity's
				// onActivityResult.
				if (type == 3) {
					if (position == 0) {
						MediaManager.getPhotoFromCamera(activity);
					} else {
						MediaManager.getPhotoFromAlbum(activity);
					}
				} else {
					// Types 1 and 2 pass the clicked entry and its position, which share uses to
					// look up server text.
					share(handler, activity, list.get(position), type, position);
				}
			}
		});
		return dialog;
	}

	/**
	 * 分享或邀请。邀请文案来自服务器(App中的"invite"，按列表顺序401起)；未安装微信、QQ时提示；短信发给tp.phone
	 */
	@SuppressWarnings("unchecked")
	private static void share(Handler handler, Activity activity, ThirdParty tp, int type, int position) {
		ThirdParty copy = tp;
		if (type == 2) {
			// Server invite texts are kept in App under the invite key, keyed by
			// INVITE__WECHAT_FRIENDS plus the list position; if none is found, tp's own text is
			// used. Only the title, text and URL come from copy, while the target app and the SMS
			// check still use tp.
			HashMap<Integer, ThirdParty> invite = (HashMap<Integer, ThirdParty>) ((App) activity.getApplication()).readObject(ThirdParty.PARTY_TYPE_INVITE);
			if (invite != null && invite.get(ThirdParty.INVITE__WECHAT_FRIENDS + position) != null) {
				copy = invite.get(ThirdParty.INVITE__WECHAT_FRIENDS + position);
			}
		}
		// Example: text hello with titleUrl u gives the body hello u; a null field appears as the
		// word null.
		String text = copy.text + " " + copy.titleUrl;
		Intent intent;
		// The SMS entry is picked by its label resource, not by type. It goes through smsto with
		// the body in sms_body, and a null phone leaves the recipient empty.
		if (Integer.valueOf(R.string.invite_friend_sms).equals(tp.itemName)) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (tp.phone == null ? "" : tp.phone)));
			intent.putExtra("sms_body", text);
		} else if (type == 2 && tp.packName == null) {
			// An invite entry with no package means the client is not installed, so code 1010
			// carries the QQ message for the QQ entry and the WeChat message otherwise, and
			// nothing is started.
			MHandler.sendSuccessMsg(1010, Integer.valueOf(R.string.invite_friend_qq).equals(tp.itemName)
					? R.string.qq_client_inavailable : R.string.wechat_client_inavailable, handler);
			return;
		} else {
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(tp.packName)
					.putExtra(Intent.EXTRA_SUBJECT, copy.title).putExtra(Intent.EXTRA_TEXT, text);
			// A share (type 1) is wrapped in a chooser titled with the item name, while invites go
			// straight to the package.
			if (type == 1) {
				intent = Intent.createChooser(intent, activity.getString((Integer) tp.itemName));
			}
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, handler is told through the same code 1010.
			MHandler.sendSuccessMsg(1010, R.string.toast_share_fail, handler);
		}
	}

	/**
	 * 第page页(1到6)的表情名
	 */
	public static ArrayList<String> getFaces(int page) {
		// Example: page 1 covers indices 0 to 17, and page 6 covers 90 to 104, only 15 names
		// because end is capped at 105. Page 0 throws IndexOutOfBoundsException and a page past 6
		// throws IllegalArgumentException. The copy lets callers change the list without touching
		// FACES.
		int end = Math.min(page * FACE_PAGE_SIZE, FACES.length);
		return new ArrayList<String>(Arrays.asList(FACES).subList((page - 1) * FACE_PAGE_SIZE, end));
	}

	/**
	 * 表情图片id -> 表情名
	 */
	public static Map<Integer, String> getFacesNameById() {
		return FACE_NAME_BY_ID;
	}

	/**
	 * 表情名 -> 表情图片id
	 */
	public static Map<String, Integer> getFacesIdByName() {
		return FACE_ID_BY_NAME;
	}

	/**
	 * 把文字中的表情名显示成表情图片
	 */
	public static SpannableString handleTextInImg(Map<String, Integer> faceMap, Context context, String text) {
		SpannableString ss = new SpannableString(text);
		Matcher m = FACE_PATTERN.matcher(text);
		while (m.find()) {
			Integer id = faceMap.get(m.group());
			// Each occurrence decodes the resource again; names not in faceMap are skipped and
			// stay as text.
			Bitmap bitmap = id == null ? null : BitmapFactory.decodeResource(context.getResources(), id);
			if (bitmap != null) {
				// The span gets a scaled copy at 20 sp, so the full-size decode is recycled right
				// after.
				ss.setSpan(new ImageSpan(context, MediaManager.handleFace(bitmap)), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				bitmap.recycle();
			}
		}
		return ss;
	}

	/**
	 * 删除光标前的一个表情或一个字
	 */
	public static void deleteFaceOnEt(EditText et) {
		// Only the selection start is used, so with a range selected it deletes before the range,
		// not the range itself; at position 0 nothing happens.
		int end = et.getSelectionStart();
		if (end <= 0) {
			return;
		}
		Editable text = et.getText();
		Matcher m = FACE_END_PATTERN.matcher(text.subSequence(0, end));
		// A known face name just before the cursor is removed whole; otherwise only one char goes.
		// Example: if the text before the cursor is hi[OK] and the match is the known name [OK],
		// all of [OK] is removed; for hi[xy] only the ] goes, since [xy] is not a key.
		text.delete(m.find() && FACE_ID_BY_NAME.containsKey(m.group()) ? m.start() : end - 1, end);
	}

	/**
	 * 新聊天的通知，点开进入该聊天
	 */
	public static void notification(Context context, Chat chat) {
		Intent intent = new Intent(context, ChattingActivity.class);
		intent.putExtra("chat", chat);
		// Always uses id 0 and request code 0, so a new chat notification replaces the last one,
		// and FLAG_UPDATE_CURRENT swaps in the newest chat extra.
		notify(context, 0, intent, chat.getReceiverName(), context.getString(R.string.title_msg));
	}

	/**
	 * Comment：新评论，进入新评论列表；Article：新悦文，进入主页面悦文页；null：新好友，进入主页面联系人页
	 */
	public static void notification(Context context, Object o, String title, String content) {
		Intent intent;
		int id;
		if (o instanceof Comment) {
			intent = new Intent(context, NewCommentsActivity.class);
			id = ConstantManager.NOTIFICATION_ID_NEW_COMMENT;
		} else if (o instanceof Article) {
			intent = new Intent(context, MainActivity.class);
			intent.putExtra(ConstantManager.TO_MAIN_FROM, ConstantManager.MAIN_ARTICLE);
			id = ConstantManager.NOTIFICATION_ID_NEW_ARTICLE;
		} else {
			intent = new Intent(context, MainActivity.class);
			intent.putExtra(ConstantManager.NOTIFICATION_TO_MAIN, true);
			intent.putExtra(ConstantManager.TO_MAIN_FROM, ConstantManager.MAIN_CONTACTS);
			// New-friend notifications use id 3, while comments and articles use their
			// ConstantManager ids. Each id is also the PendingIntent request code, so the kinds
			// replace one another only if these ids coincide.
			id = 3;
		}
		notify(context, id, intent, title, content);
	}

	private static void notify(Context context, int id, Intent intent, String title, String content) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists has no effect, so this can run on every call.
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(NOTIFICATION_CHANNEL);
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, and FLAG_IMMUTABLE stops the sender from changing the intent.
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(content).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Reusing an id replaces the visible notification that has that id.
		nm.notify(id, builder.build());
	}

	/**
	 * 震动提示
	 */
	public static void vibrator(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}

	/**
	 * 前台是否本应用
	 */
	public static boolean isMyApp(Context context) {
		// The application context must be an App, or the cast throws.
		return ((App) context.getApplicationContext()).isMyApp();
	}

	/**
	 * 前台界面是否clazz
	 */
	public static boolean isRemainCurrClass(Class<?> clazz, Context context) {
		return ((App) context.getApplicationContext()).clazzEquals(clazz);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 软键盘显示时隐藏
	 */
	public static void hideSoftInputIsShow(InputMethodManager imm, EditText et) {
		// The keyboard is hidden only when et is the view the input method is currently serving.
		if (imm.isActive(et)) {
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	public static void hideSoftInputIsShow(Context context, EditText et) {
		hideSoftInputIsShow((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE), et);
	}
}
