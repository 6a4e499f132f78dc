/*
 * Tests the articles page of the main screen and the screens reached from it against the test
 * backend. It covers loading pages of posts, pulling down and up, praising, playing, deleting and
 * expiring posts, publishing pictures with text or voice, comments and replies, the new-comments
 * badge and list, and push messages. Test data is put on the server directly with Servers.post
 * calls to the backend endpoints. The app's screens are then driven and checked against both the
 * rows shown and what the server returns afterwards. The helpers open the main screen on the
 * articles page, build started screens from their intents, scroll lists into view and fake finger
 * drags.
 */
package cn.welvivik.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.adapter.ArticleAdapter;
import cn.welvivik.db.DaoArticle;
import cn.welvivik.db.DaoComment;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Article;
import cn.welvivik.entity.User;
import cn.welvivik.manager.ConstantManager;
import cn.welvivik.manager.MediaManager;
import cn.welvivik.manager.SecurityManager;
import cn.welvivik.manager.SoundManager;
import cn.welvivik.receiver.PushReceiver;
import cn.welvivik.ui.activity.ArticleDetailedActivity;
import cn.welvivik.ui.activity.HandleImgActivity;
import cn.welvivik.ui.activity.MainActivity;
import cn.welvivik.ui.activity.NewCommentsActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The articles page, publishing, detail and comments, new comments, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	@Before
	public void setUp() {
		Servers.fresh();
	}

	@After
	public void tearDown() {
		Servers.signOut();
	}

	@Test
	public void articlesPageLoadsPagesPraisesPlaysDeletesAndExpires() throws Exception {
		User a = Servers.signedIn();
		User b = friendOf(a);
		// Twelve friend posts plus the user's own make 13; the first page shows 10, so the pull up
		// must bring the remaining 3.
		for (int i = 1; i <= 12; i++) {
			post(b, "b" + i, "");
		}
		String voice = voiceFile(a);
		// Posted last, the user's post is the newest and heads the list.
		int mine = post(a, "mine", voice);

		ActivityController<MainActivity> c = open();
		View ptr = c.get().findViewById(R.id.article_lv);
		ListView lv = list(c.get());
		// count returns -1 while the list has no adapter, so waiting for 10 also waits for the
		// adapter.
		Servers.await("first page", 10000, () -> count(lv) == 10);
		assertEquals("mine", text(row(lv, 0), R.id.item_article_content_tv));
		// A post made moments ago has just under 24 hours left, which the time label shows as 23
		// hours.
		assertEquals("23小时后销毁", text(row(lv, 0), R.id.item_article_time_tv));

		// pull up: the three older posts, then nothing more and pulling up stops
		toEnd(lv);
		// A negative dy drags upward, which pulls from the end once the list has been scrolled
		// there.
		drag(ptr, -300);
		Servers.await("older page", 10000, () -> count(lv) == 13);
		assertEquals("b1", text(row(lv, 12), R.id.item_article_content_tv));
		toEnd(lv);
		drag(ptr, -300);
		// When a pull up brings nothing, the mode narrows to PULL_FROM_START, which turns pulling
		// up off.
		Servers.await("no more", 10000,
				() -> ReflectionHelpers.getField(ptr, "mMode") == PullToRefreshBase.Mode.PULL_FROM_START);
		assertEquals(13, count(lv));

		// praise and take it back: the server holds it, the count follows
		((CheckBox) row(lv, 0).findViewById(R.id.item_article_good_cb)).performClick();
		// The praise box's text is the count, empty for zero.
		Servers.await("praise", 10000, () -> "1".equals(text(row(lv, 0), R.id.item_article_good_cb)));
		JSONObject m = detail(a, mine);
		assertEquals(1, m.getInt("countPraise"));
		// The detail is read as user a, who gave the praise, so isPraise is 1.
		assertEquals(1, m.getInt("isPraise"));
		((CheckBox) row(lv, 0).findViewById(R.id.item_article_good_cb)).performClick();
		Servers.await("withdraw", 10000, () -> "".equals(text(row(lv, 0), R.id.item_article_good_cb)));
		assertEquals(0, detail(a, mine).getInt("countPraise"));

		// the voice plays; it is downloaded once into the audio cache and then played from there
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.item_article_sound_cb).getVisibility());
		CheckBox sound = (CheckBox) row(lv, 0).findViewById(R.id.item_article_sound_cb);
		sound.performClick();
		ArticleAdapter adapter = (ArticleAdapter) lv.getAdapter();
		MediaPlayer streamed = ReflectionHelpers.getField(adapter, "mediaPlayer");
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(streamed).getState()); // buffers off the main thread
		// Idling the main looper completes the prepare, and the player starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(streamed.isPlaying());
		File cached = new File(MediaManager.getAudioCachePath(),
				SecurityManager.md5Pwd(DataService.handleSortUrl(voice)));
		// The 4 bytes that voiceFile wrote arrive in the cache file named by
		// SecurityManager.md5Pwd of the full address.
		Servers.await("download", 10000, () -> cached.length() == 4);
		// Two seconds of clock end the short clip, and the box unchecks itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(sound.isChecked());
		sound.performClick();
		MediaPlayer mp = ReflectionHelpers.getField(adapter, "mediaPlayer");
		assertTrue(mp.isPlaying());
		// The second play uses the cached file's URI, not the network address.
		assertEquals(DataSource.toDataSource(Uri.fromFile(cached).toString()), shadowOf(mp).getDataSource());
		// stopped; a cached copy that cannot be read plays nothing and leaves the box unchecked
		sound.performClick();
		// addException makes setDataSource throw for this data source, so the cached copy cannot
		// be read.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.fromFile(cached).toString()), new IOException("broken"));
		sound.performClick();
		assertFalse(sound.isChecked());
		// After the failure the adapter holds no player.
		assertNull(ReflectionHelpers.getField(adapter, "mediaPlayer"));

		// the author's own post is deleted on the server and leaves the list
		TextView delete = (TextView) row(lv, 0).findViewById(R.id.item_article_delete_tv);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		Servers.await("deleted", 10000, () -> count(lv) == 12);
		// Asking the server for the deleted post now answers code 1002.
		assertEquals(1002, Servers.post("user/moment_detail.do", "userId", a.userId, "momentId", mine).getInt("code"));

		// next start: the saved posts show (one is gone from the server since), then the server's newer one
		c.pause().stop().destroy();
		// Once the screen is torn down, its shown posts are awaited in the local store; 10 are
		// expected.
		Servers.await("saved", 5000, () -> DaoArticle.query(a).size() == 10);
		Article top = adapter.getList().get(0);
		// The top saved post is deleted on the server by its author b, and b then adds a new post
		// b13.
		Servers.post("user/del_moment.do", "userId", b.userId, "momentId", top.getArticleId());
		post(b, "b13", "");
		c = open();
		ListView lv2 = list(c.get());
		// 11 rows: the 10 saved posts, still including the one deleted on the server (at row 1),
		// plus b13 from the server on top.
		Servers.await("cache and server", 10000, () -> count(lv2) == 11);
		assertEquals("b13", text(row(lv2, 0), R.id.item_article_content_tv));
		assertEquals(top.getContent(), text(row(lv2, 1), R.id.item_article_content_tv));

		// 24 hours after it was made a shown post leaves the list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(23));
		assertEquals("b13", text(row(lv2, 0), R.id.item_article_content_tv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertFalse(text(row(lv2, 0), R.id.item_article_content_tv).equals("b13"));
	}

	@Test
	public void emptyPageFillsOnPullDownAndOthersPostsCannotBeDeleted() throws Exception {
		User a = Servers.signedIn();
		User b = friendOf(a);
		ActivityController<MainActivity> c = open();
		View ptr = c.get().findViewById(R.id.article_lv);
		ListView lv = list(c.get());
		Servers.await("empty page", 10000, () -> count(lv) == 0);
		// With nothing to show, pulling up is off from the start.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ReflectionHelpers.getField(ptr, "mMode"));
		int mine = post(a, "mine", "");
		// A positive dy pulls down from the top, which fetches newer posts.
		drag(ptr, 300);
		Servers.await("pulled down", 10000, () -> count(lv) == 1);
		int other = post(b, "b1", "");
		drag(ptr, 300);
		Servers.await("pulled down again", 10000, () -> count(lv) == 2);
		// the friend's post is drawn in the row that showed my own
		TextView delete = (TextView) row(lv, 0).findViewById(R.id.item_article_delete_tv);
		assertEquals("b1", text(row(lv, 0), R.id.item_article_content_tv));
		assertEquals("", delete.getText().toString());
		// performClick returns false when no click listener is set, so the friend's row offers no
		// delete.
		assertFalse(delete.performClick());
		assertEquals("mine", detail(a, mine).getString("content"));
		// The server refuses as well: deleting someone else's post answers code 1002 with a
		// message, and the post stays.
		JSONObject r = Servers.post("user/del_moment.do", "userId", a.userId, "momentId", other);
		assertEquals(1002, r.getInt("code"));
		assertEquals("只能删除自己的动态", r.getString("msg"));
		assertEquals("b1", detail(b, other).getString("content"));
	}

	@Test
	public void voiceDownloadCutOffMidwayIsNotKept() throws Exception {
		// A one-connection server on a free loopback port answers the download.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// The response announces a chunk of 8 bytes but sends only 4, then the socket
					// closes, so the body ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n8\r\n1234".getBytes());
				} catch (IOException e) {
				}
			}).start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/upload/v.wav";
			// downLoadSound returns null for the cut-off download and leaves no file at the cache
			// place for that address.
			assertNull(SoundManager.downLoadSound(url));
			assertFalse(SoundManager.getFileByLoc(url).exists());
		}
	}

	@Test
	public void publishedPictureWithTextOrVoiceIsUploadedAndListed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Servers.toneMicrophone();
		User a = Servers.signedIn();
		MainActivity main = open().get();
		ListView lv = list(main);
		Servers.await("empty list", 10000, () -> count(lv) == 0);

		HandleImgActivity h = pickPicture(main);
		((EditText) h.findViewById(R.id.handle_img_et)).setText("sunny day");
		h.findViewById(R.id.handle_img_sure_iv).performClick();
		// Up to 15 s is allowed for the upload and the publish request before the image screen
		// finishes.
		Servers.await("released", 15000, h::isFinishing);
		Servers.await("listed", 10000, () -> count(lv) == 1);
		assertEquals("sunny day", text(row(lv, 0), R.id.item_article_content_tv));
		JSONObject m = latest(a);
		assertEquals("sunny day", m.getString("content"));
		// The server keeps the uploaded picture under upload/, and no voice for a text-only post.
		assertTrue(m.getString("img").startsWith("upload/"));
		assertEquals("", m.getString("voice"));

		h = pickPicture(main);
		Servers.holdMike(h, 1600, false);
		h.findViewById(R.id.record_success_gentleman_iv).performClick();
		// A second of clock lets the screen go on after the send button before the wait for it to
		// close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Servers.await("released with voice", 15000, h::isFinishing);
		Servers.await("listed with voice", 10000, () -> count(lv) == 2);
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.item_article_sound_cb).getVisibility());
		assertTrue(latest(a).getString("voice").endsWith(".wav"));

		// the picture is gone before the upload: the upload fails and says so
		h = pickPicture(main);
		// Deleting the picked file before the sure button makes the upload fail, and the screen
		// stays open.
		h.currImgFile.delete();
		h.findViewById(R.id.handle_img_sure_iv).performClick();
		String fail = h.getString(R.string.toast_upload_file_fail);
		Servers.await("failure toast", 15000, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(h.isFinishing());
	}

	@Test
	public void detailShowsCommentsTakesACommentWithFacesAndAReply() throws Exception {
		User a = Servers.signedIn();
		User b = friendOf(a);
		// A third user, not a friend, comments through the backend directly.
		User c = Servers.register(Servers.newPhone(), "secret3");
		String voice = voiceFile(b);
		int id = post(b, "hello", voice);
		Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", "nice");
		MainActivity main = open().get();
		ListView articles = list(main);
		Servers.await("list", 10000, () -> count(articles) == 1);
		// The comment box shows how many comments the post has, here 1.
		assertEquals("1", text(row(articles, 0), R.id.item_article_comment_cb));

		row(articles, 0).findViewById(R.id.item_article_comment_cb).performClick();
		ArticleDetailedActivity d = start(main, ArticleDetailedActivity.class);
		ListView lv = (ListView) d.findViewById(R.id.article_detailed_lv);
		// 2 rows: the header with the post plus the one comment, so comments start at row 1.
		Servers.await("comments", 10000, () -> count(lv) == 2);
		assertEquals("hello", ((TextView) d.findViewById(R.id.header_article_detailed_tv)).getText().toString());
		// None of the users set a name, so each shows as the fixed prefix plus the user id.
		assertEquals("心田" + c.userId + "：nice", text(row(lv, 1), R.id.item_comment_tv));
		CheckBox play = (CheckBox) d.findViewById(R.id.article_detailed_play_cb);
		play.performClick();
		MediaPlayer streamed = ReflectionHelpers.getField(d, "mp");
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(streamed).getState()); // buffers off the main thread
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(streamed.isPlaying());
		// stopped; neither a cached copy that cannot be read nor an address that fails leaves the box checked
		play.performClick();
		File cached = new File(MediaManager.getAudioCachePath(), SecurityManager.md5Pwd(DataService.handleSortUrl(voice)));
		// Stopping leaves the download running, and the cache file with the 4 bytes is awaited.
		Servers.await("download", 10000, () -> cached.length() == 4);
		ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.fromFile(cached).toString()), new IOException("broken"));
		play.performClick();
		assertFalse(play.isChecked());
		// With the cache deleted, the next play falls back to the network address, which is made
		// to fail as well.
		assertTrue(cached.delete());
		ShadowMediaPlayer.addException(DataSource.toDataSource(DataService.handleSortUrl(voice)), new IOException("failed"));
		play.performClick();
		assertFalse(play.isChecked());

		// a comment on the post with a face
		EditText input = (EditText) d.findViewById(R.id.article_detailed_input_et);
		input.setText("好");
		d.findViewById(R.id.article_detailed_face_iv).performClick();
		// 200 ms of clock let the face panel open and its pager lay out the first grid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		GridView faces = (GridView) ((ViewPager) d.findViewById(R.id.face_vp)).getChildAt(0);
		// Clicking the first face adds its bracketed code to the input; the posted comment shows
		// that code drawn by one ImageSpan.
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		d.findViewById(R.id.article_detailed_send_bt).performClick();
		Servers.await("comment", 10000, () -> count(lv) == 3);
		TextView shown = (TextView) row(lv, 2).findViewById(R.id.item_comment_tv);
		assertEquals("我：好[微笑]", shown.getText().toString());
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);
		// Read back from the server, the new comment sits at index 1, after c's comment.
		JSONObject mine = detail(a, id).getJSONArray("commentList").getJSONObject(1);
		assertEquals("好[微笑]", mine.getString("content"));
		assertEquals(a.userId, mine.getInt("commenterId"));
		// The articles list counts it too, now 2.
		Servers.await("count", 5000, () -> "2".equals(text(row(articles, 0), R.id.item_article_comment_cb)));

		// a reply to the other user's comment goes under it
		lv.performItemClick(row(lv, 1), 1, 1);
		assertEquals("回复心田" + c.userId + "：", input.getHint().toString());
		input.setText("谢谢");
		d.findViewById(R.id.article_detailed_send_bt).performClick();
		Servers.await("reply", 10000, () -> count(lv) == 4);
		// The reply is listed right under the comment it answers, at row 2, and the server keeps
		// it in that comment's replyList with c as the accepter.
		assertEquals("心田" + a.userId + " 回复 心田" + c.userId + "：谢谢", text(row(lv, 2), R.id.item_comment_tv));
		JSONObject reply = detail(a, id).getJSONArray("commentList").getJSONObject(0).getJSONArray("replyList")
				.getJSONObject(0);
		assertEquals("谢谢", reply.getString("content"));
		assertEquals(c.userId, reply.getInt("accepterId"));
		Servers.await("count", 5000, () -> "3".equals(text(row(articles, 0), R.id.item_article_comment_cb)));
	}

	@Test
	public void newCommentsShowAsBadgeListOpenThePostAndAreCleared() throws Exception {
		User a = Servers.signedIn();
		User c = Servers.register(Servers.newPhone(), "secret3");
		int id = post(a, "mine", "");
		Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", "nice");
		Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", "great");
		open().get();
		// Opening the main screen fetches the new comments on the user's post into DaoComment; two
		// are awaited.
		Servers.await("stored", 10000, () -> DaoComment.query(a).size() == 2);
		// the main screen created again, also after the app's process was restarted: nothing doubles
		ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "newComments", null);
		open().get();
		// After three creations the badge must still count 2 and the store must still hold 2.
		MainActivity main = open().get();
		TextView badge = (TextView) main.findViewById(R.id.article_new_reply_tv);
		Servers.await("badge", 10000, () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2条新消息", badge.getText().toString());
		assertEquals(2, DaoComment.query(a).size());

		badge.performClick();
		NewCommentsActivity n = start(main, NewCommentsActivity.class);
		ListView lv = (ListView) n.findViewById(R.id.new_comments_lv);
		assertEquals(2, count(lv));
		assertEquals("心田" + c.userId + "：great", text(row(lv, 0), R.id.item_comment_tv)); // newest first
		// Opening the list clears the badge.
		assertEquals(View.GONE, badge.getVisibility());
		// The second row, the older comment, opens its post; the 3 rows there are the header and
		// both comments.
		lv.performItemClick(row(lv, 1), 1, 1);
		ArticleDetailedActivity d = start(n, ArticleDetailedActivity.class);
		ListView comments = (ListView) d.findViewById(R.id.article_detailed_lv);
		Servers.await("the post", 10000, () -> count(comments) == 3);
		assertEquals("mine", ((TextView) d.findViewById(R.id.header_article_detailed_tv)).getText().toString());

		// Opened again, the list is empty: the comments are cleared once they have been viewed.
		n = Robolectric.buildActivity(NewCommentsActivity.class).setup().get();
		assertEquals(0, count((ListView) n.findViewById(R.id.new_comments_lv)));
	}

	@Test
	public void pushesFetchNewCommentsAndRefreshArticlesOffTheirPage() throws Exception {
		User a = Servers.signedIn();
		User b = friendOf(a);
		int id = post(a, "mine", "");
		User c = Servers.register(Servers.newPhone(), "secret3");
		Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", "first");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Servers.front(MainActivity.class);
		TextView badge = (TextView) main.findViewById(R.id.article_new_reply_tv);
		// The one comment made at the start gives a badge of 1; each reply pushed later adds one.
		Servers.await("badge", 10000, () -> "1条新消息".equals(badge.getText().toString()));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

		// 203: someone replied while the chats page shows
		Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", "second");
		// The push makes the app fetch the new comment: the badge rises to 2, a new-comment
		// notification is posted and the title red point shows.
		Servers.push(PushReceiver.TYPE_NEW_REPLY, null, "");
		Servers.await("badge after push", 10000, () -> "2条新消息".equals(badge.getText().toString()));
		assertNotNull(shadowOf(nm).getNotification(ConstantManager.NOTIFICATION_ID_NEW_COMMENT));
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_article_red_point).getVisibility());

		// 202 off the articles page: the list refreshes and a notification tells of it
		ListView lv = list(main);
		// The list is awaited first so that the refresh is measured from 1 post.
		Servers.await("list", 10000, () -> count(lv) == 1);
		post(b, "news", "");
		Servers.push(PushReceiver.TYPE_NEW_ARTICLE, null, "");
		Servers.await("refreshed", 10000, () -> count(lv) == 2);
		assertNotNull(shadowOf(nm).getNotification(ConstantManager.NOTIFICATION_ID_NEW_ARTICLE));

		// 202 on the articles page: nothing
		MainActivity.mViewPager.setCurrentItem(0);
		// Cancelling removes the earlier notification, so the null check below sees only new ones.
		nm.cancelAll();
		post(b, "more", "");
		Servers.push(PushReceiver.TYPE_NEW_ARTICLE, null, "");
		// Servers.run gives the push a second to act before the checks that nothing changed.
		Servers.run(1000);
		assertEquals(2, count(lv));
		assertNull(shadowOf(nm).getNotification(ConstantManager.NOTIFICATION_ID_NEW_ARTICLE));

		// 203 twice with the new comments open: each reply shows there once, with no notification
		badge.performClick();
		ListView replies = (ListView) start(main, NewCommentsActivity.class).findViewById(R.id.new_comments_lv);
		assertEquals(2, count(replies));
		Servers.front(NewCommentsActivity.class);
		for (String reply : new String[] { "third", "fourth" }) {
			Servers.post("user/comment_moment.do", "userId", c.userId, "momentId", id, "content", reply);
			Servers.push(PushReceiver.TYPE_NEW_REPLY, null, "");
			// Each reply is awaited at the top of the list before the next is posted, so the two
			// arrive one after the other.
			Servers.await(reply + " shown", 10000, () -> text(row(replies, 0), R.id.item_comment_tv).endsWith(reply));
		}
		Servers.run(500);
		// The 2 listed before plus third and fourth make 4, with none shown twice.
		assertEquals(4, count(replies));
		assertNull(shadowOf(nm).getNotification(ConstantManager.NOTIFICATION_ID_NEW_COMMENT));
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** The main screen showing the articles page. */
	private static ActivityController<MainActivity> open() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// mViewPager is static, so it is the pager of the screen just built; index 0 is the
		// articles page.
		MainActivity.mViewPager.setCurrentItem(0);
		return c;
	}

	private static ListView list(MainActivity main) {
		// article_lv is the pull-to-refresh view; the ListView inside it has the id
		// android.R.id.list.
		return (ListView) main.findViewById(R.id.article_lv).findViewById(android.R.id.list);
	}

	/** The screen that the given one started, built from its intent. */
	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// Servers.started yields the intent that the given screen started, and the new screen is
		// built and set up from it.
		return Robolectric.buildActivity(type, Servers.started(from, type)).setup().get();
	}

	/** The camera icon, the album in its dialog, a PNG picked there, then the image screen. */
	private static HandleImgActivity pickPicture(MainActivity main) throws Exception {
		main.findViewById(R.id.article_title_camera).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_lv);
		// The dialog offers two items; position 1 is the album, which answers with ACTION_PICK.
		assertEquals(2, items.getCount());
		items.performItemClick(null, 1, 1);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A 64x48 PNG in a temp file is picked; nothing here checks its size.
		File png = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		return start(main, HandleImgActivity.class);
	}

	private static User friendOf(User a) throws Exception {
		User b = Servers.register(Servers.newPhone(), "secret2");
		// b befriends a by a's phone number, so a's page shows b's posts.
		Servers.befriend(b, "A", a.userPhone);
		return b;
	}

	/** A voice file on the backend, as an upload leaves it; returns its address there. */
	private static String voiceFile(User u) throws Exception {
		// Written straight into the backend's file folder, where upload/ addresses are read from.
		Path voice = Paths.get("target/stubs/files/upload/v" + u.userId + ".wav");
		Files.createDirectories(voice.getParent());
		// Four bytes, the length the download checks wait for.
		Files.write(voice, new byte[] { 1, 2, 3, 4 });
		return "upload/" + voice.getFileName();
	}

	private static int post(User u, String content, String voice) throws Exception {
		// Publishes with no image and returns the new momentId from the response data.
		return Servers.post("user/release_moment.do", "userId", u.userId, "content", content, "img", "", "voice", voice)
				.getJSONObject("data").getInt("momentId");
	}

	private static JSONObject detail(User u, int momentId) throws Exception {
		return Servers.post("user/moment_detail.do", "userId", u.userId, "momentId", momentId).getJSONObject("data");
	}

	private static JSONObject latest(User u) throws Exception {
		// The first entry of data is taken as the user's latest post.
		return Servers.post("user/moment_zone.do", "userId", u.userId, "createTime", 0, "updateTime", 0, "cacheType", 1)
				.getJSONArray("data").getJSONObject(0);
	}

	private static int count(ListView lv) {
		// -1 marks a list with no adapter yet, as distinct from an empty one.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	/** The row the user sees at this position, scrolled into view. */
	private static View row(ListView lv, int position) {
		// Only visible positions have child views, so setSelection and an idle bring the row on
		// screen first.
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** Scrolls the list to its very end, as a fling would. */
	private static void toEnd(ListView lv) {
		// canScrollList(1) turns false once the last row is fully shown.
		while (lv.canScrollList(1)) {
			lv.scrollListBy(300);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger drag over the view by dy pixels (positive pulls down). */
	private static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves 10 ms apart each add a fifth of dy; for a dy of -300 the finger goes to
			// y-60, y-120 and so on up to y-300.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		}
		// The finger is released at the full distance, 60 ms after the press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
