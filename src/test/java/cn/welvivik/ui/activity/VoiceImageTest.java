/*
 * Exercises voice and picture messages in the chat screen from end to end. setUp registers a
 * second user and befriends them, connects that user as a Servers.Phone, and opens
 * ChattingActivity from the intent that Contact.skipChatting started. Each test drives the
 * microphone, the album or the camera. It then reads what the peer received over XMPP and
 * downloads the uploaded files to check their pitch or size. In the voice and album tests the peer
 * echoes the message back, so that playback, read receipts and burning can be checked. imageScreen
 * keeps the request the chat made for HandleImgActivity, so that the result of that screen can be
 * fed back to the chat.
 */
package cn.welvivik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvivik.App;
import cn.welvivik.R;
import cn.welvivik.Servers;
import cn.welvivik.db.DaoChat;
import cn.welvivik.engine.DataService;
import cn.welvivik.entity.Chat;
import cn.welvivik.entity.Contact;
import cn.welvivik.entity.User;
import cn.welvivik.view.CustomProgressBar;
import cn.welvivik.view.SoundProgressArc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice and image messages between the app's user and a friend whose phone is
 * driven here through Smack. The microphone hears a 440 Hz tone.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceImageTest {
	private User me, other;
	private Servers.Phone peer;
	private ChattingActivity chat;
	/**
	 * Set by imageScreen() or directly by a test, and read by sent(), which must run after it to
	 * return the image screen's result to the chat.
	 */
	private ShadowActivity.IntentForResult imageScreen;

	@Before
	public void setUp() throws Exception {
		Servers.fresh();
		// External storage reports mounted because the tests write picture files under the
		// external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// From here on the microphone hears the 440 Hz tone that the frequency checks compare
		// against.
		Servers.toneMicrophone();
		me = Servers.signedIn();
		other = Servers.register(Servers.newPhone(), "secret2");
		Contact bob = new Contact();
		bob.contactName = "Bob";
		bob.contactPhone = other.userPhone;
		bob.contactId = other.userId;
		bob.friendRelationId = Servers.befriend(me, "Bob", other.userPhone);
		peer = new Servers.Phone(other);
		App app = (App) RuntimeEnvironment.getApplication();
		// skipChatting starts the chat through the application; that started intent is then taken
		// off the app's shadow to build the real ChattingActivity.
		Contact.skipChatting(bob, app);
		chat = Robolectric.buildActivity(ChattingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// chatAdapter stays null until the history has loaded, and every test touches it, so setUp
		// waits for it.
		Servers.await("the chat's history", 5000, () -> chat.chatAdapter != null);
	}

	@After
	public void tearDown() {
		peer.disconnect();
		Servers.signOut();
	}

	@Test
	public void voiceIsRecordedChangedSentAndAnswerPlayedThenBurnt() throws Exception {
		// A 1600 ms hold without sliding up is long enough to be kept, unlike the 500 ms hold in
		// the short-recording test.
		Servers.holdMike(chat, 1600, false);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.record_success_root).getVisibility());
		String shown = ((TextView) chat.findViewById(R.id.chatting_recording_sound_time_tv)).getText().toString();
		// This button sends the recording with a changed voice; the pitch check below expects the
		// tone raised 8 semitones, 440 × 2^(8/12) ≈ 698.5 Hz, within 8 Hz.
		chat.findViewById(R.id.record_success_baby_iv).performClick();
		DefaultPacketExtension x = peer.received();
		assertEquals("2", x.getValue("msgType"));
		// The screen shows whole seconds while the message carries milliseconds, so a shown "2"
		// must arrive as "2000".
		assertEquals(shown + "000", x.getValue("soundDuration"));
		assertEquals(440 * Math.pow(2, 8 / 12.0), Servers.frequency(download(x, "msgContentSoundUrl")), 8);
		Servers.await("sent", 5000, () -> chat.chatAdapter.getList().get(0).getMsgStatus() == Chat.STATUS_SEND_SUCCESS);

		// The chat screen is put in front before the answer arrives, and the rest of the test
		// relies on the answer landing in this screen's list.
		Servers.front(ChattingActivity.class);
		Message answer = answer(x);
		Servers.await("the answer", 15000, () -> chat.chatAdapter.getCount() == 2);
		// A short idle lets the list lay out the new row before getChildAt(1) reads it.
		idle(100);
		View row = chat.chatListView.getChildAt(1);
		// The label is built from the same milliseconds through DataService.handleDuration, so the
		// received row must show what the sender's screen showed.
		assertEquals(DataService.handleDuration(Long.parseLong(shown) * 1000),
				((TextView) row.findViewById(R.id.item_chatting_left_content_sound_time_tv)).getText().toString());
		row.findViewById(R.id.item_chatting_left_content_sound_play_and_stop_iv).performClick();
		idle(100);
		assertTrue(chat.chatAdapter.getMediaplayer().isPlaying());
		// Playing a received voice sends a receipt back to the friend: receiveListerType 2 with
		// the id of the answered packet.
		DefaultPacketExtension read = peer.received();
		assertEquals("2", read.getValue("receiveListerType"));
		assertEquals(answer.getPacketID(), read.getValue("msgId"));
		// A further 1.1 s of clock lets the player finish the clip.
		idle(1100);
		assertFalse(chat.chatAdapter.getMediaplayer().isPlaying());
		// Runs the list view's pending work, so the removal that follows playback is done before
		// the count.
		Servers.later(chat.chatListView, Duration.ZERO);
		assertEquals(1, chat.chatAdapter.getCount());// played: gone from the screen and the phone's store
		assertEquals(1, DaoChat.queryAll(chat.fromChat).size());
	}

	@Test
	public void tooShortOrSlidUpRecordingIsNotSent() throws Exception {
		// A 500 ms hold is too short: a toast says so and the recorded file is deleted.
		Servers.holdMike(chat, 500, false);
		assertEquals(chat.getString(R.string.toast_record_more_short), ShadowToast.getTextOfLatestToast());
		assertFalse(((File) ReflectionHelpers.getField(chat, "recorderAudioFileComm")).exists());
		ShadowToast.reset();
		// Passing true slides the finger up before release, which cancels: there is no toast, and
		// neither the sent panel nor the arc stays shown.
		Servers.holdMike(chat, 1600, true);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, chat.findViewById(R.id.record_success_root).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chatting_recording_arc_root).getVisibility());
		// After 2 s of clock the trash icon has made way for the mike icon again, and nothing was
		// added to the chat.
		idle(2000);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_bottom_mike_out_iv).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chatting_bottom_mike_trash_iv).getVisibility());
		assertEquals(0, chat.chatAdapter.getCount());
	}

	@Test
	public void albumPictureWithVoiceIsSentAndTheAnswerOpensInTheBigImageScreen() throws Exception {
		File png = picture(new File(Environment.getExternalStorageDirectory(), "pic.png"), "png");
		chat.chatLeftCamera.performClick();
		chat.findViewById(R.id.img_by_gallery).performClick();
		ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		// The album result carries the file URI as its data, as a picker would return it.
		shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		HandleImgActivity handle = imageScreen();
		Servers.holdMike(handle, 1600, false);
		String shown = ((TextView) handle.findViewById(R.id.chatting_recording_sound_time_tv)).getText().toString();
		// This button sends the voice changed downward; the expected pitch is 440 × 2^(-4/12) ≈
		// 349.2 Hz.
		handle.findViewById(R.id.record_success_gentleman_iv).performClick();
		// A second of clock lets the image screen go on before sent() checks that it is finishing.
		idle(1000);
		// msgType 3 is a picture with a voice; the camera test expects 4 for a picture alone.
		DefaultPacketExtension x = sent(handle, "3");
		assertEquals(shown + "000", x.getValue("soundDuration"));
		assertEquals(440 * Math.pow(2, -4 / 12.0), Servers.frequency(download(x, "msgContentSoundUrl")), 8);

		Servers.front(ChattingActivity.class);
		answer(x);
		Servers.await("the answer", 15000, () -> chat.chatAdapter.getCount() == 2);
		idle(100);
		ImageView small = (ImageView) chat.chatListView.getChildAt(1)
				.findViewById(R.id.itme_chatting_left_content_horizontal_img_iv);
		// The reduced image loads off the main thread; its 240 px width matches the cut-down
		// upload checked in sent().
		Servers.await("the reduced image", 10000, () -> width(small) > 0);
		assertEquals(240, width(small));
		small.performClick();
		// ShowImgActivity is built from the intent the click started, so it opens on the answered
		// message.
		ShowImgActivity show = Robolectric.buildActivity(ShowImgActivity.class, shadowOf(chat).getNextStartedActivity())
				.setup().get();
		ImageView big = (ImageView) show.findViewById(R.id.show_img_time_image_gesture);
		Servers.await("the original image", 10000, () -> width(big) > 0);
		// A width above 240 means the big screen loaded the original rather than the reduced copy;
		// it also plays the voice at once and sends the read receipt.
		assertTrue(width(big) > 240);
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(show, "mp")).isPlaying());
		assertEquals("2", peer.received().getValue("receiveListerType"));
	}

	@Test
	public void cameraPictureWithoutVoiceIsSentAsAnImage() throws Exception {
		chat.chatLeftCamera.performClick();
		chat.findViewById(R.id.img_by_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is told where to write through EXTRA_OUTPUT; the test writes a JPEG at that
		// path itself and returns RESULT_OK with no data, as a camera does when it is given an
		// output file.
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()), "jpg");
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		HandleImgActivity handle = imageScreen();
		handle.findViewById(R.id.handle_img_sure_iv).performClick();
		// Only the sure button was pressed and no voice was attached, so the message has no
		// msgContentSoundUrl.
		assertNull(sent(handle, "4").getValue("msgContentSoundUrl"));
	}

	@Test
	public void undecodablePictureIsReportedAndItsScreenClosesWithoutSending() throws Exception {
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.png");
		// The file has a picture name but only text inside.
		Files.write(bad.toPath(), "no picture".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false);// a phone finds no picture in it
		chat.chatLeftCamera.performClick();
		chat.findViewById(R.id.img_by_gallery).performClick();
		ShadowActivity.IntentForResult album = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
		// imageScreen() is not used here because it asserts an 800-pixel image, which this file
		// cannot give.
		imageScreen = shadowOf(chat).getNextStartedActivityForResult();
		HandleImgActivity handle = Robolectric.buildActivity(HandleImgActivity.class, imageScreen.intent).setup().get();
		assertEquals("图片解析失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(handle.isFinishing());
		// Whatever result the closing screen set is handed back, and the chat must still add
		// nothing.
		shadowOf(chat).receiveResult(imageScreen.intent, shadowOf(handle).getResultCode(), shadowOf(handle).getResultIntent());
		assertEquals(0, chat.chatAdapter.getCount());
	}

	@Test
	public void bigImageScreenWithoutAChatClosesAndStopsItsBarAndArc() throws Exception {
		// Built without an intent, the screen has no chat to show and only hosts the bar and the
		// arc.
		ActivityController<ShowImgActivity> controller = Robolectric.buildActivity(ShowImgActivity.class).setup();
		ShowImgActivity show = controller.get();
		show.findViewById(R.id.show_img_root).performClick();
		show.findViewById(R.id.show_img_root).performClick();// hides the controls, then shows them again
		CustomProgressBar bar = (CustomProgressBar) show.findViewById(R.id.show_img_progress);
		// With the first setFreshSpace values the bar is started twice and stopped once; currW
		// must then stay still.
		bar.setFreshSpace(1000, 1000);
		bar.start();
		bar.start();
		bar.stop();
		assertEquals(0, growth(() -> ReflectionHelpers.getField(bar, "currW")), 0);// a second start leaves no task behind
		// With 10 and 10 the bar reaches its end during the 30 ms sleep; onDraw is then called by
		// hand before the check that currW no longer moves.
		bar.setFreshSpace(10, 10);
		bar.start();
		Thread.sleep(30);
		bar.onDraw(new Canvas());
		assertEquals(0, growth(() -> ReflectionHelpers.getField(bar, "currW")), 0);// the end of the bar ends its task
		// An arc added to the screen's root turns by itself, and its sweep angle must keep growing
		// until the screen is destroyed.
		SoundProgressArc arc = new SoundProgressArc(show);
		((ViewGroup) show.findViewById(R.id.show_img_root)).addView(arc);
		assertTrue(growth(arc::getSweepAngle) > 0);
		// The bar's Timer is kept so it can be checked after destroy: scheduling on a cancelled
		// Timer throws IllegalStateException.
		Timer timer = ReflectionHelpers.getField(bar, "timer");

		show.findViewById(R.id.show_img_cancle_iv).performClick();
		assertTrue(show.isFinishing());
		controller.destroy();
		assertEquals(0, growth(arc::getSweepAngle), 0);
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));// the bar's timer thread has ended
	}

	/** How much a value that a view's own thread moves grows in 50 ms. */
	private static float growth(Supplier<Float> value) throws InterruptedException {
		// The first 10 ms let a thread that was just started take its first step before the
		// starting value is read.
		Thread.sleep(10);
		float before = value.get();
		Thread.sleep(50);
		// A result of 0 means no thread moves the value any more.
		return value.get() - before;
	}

	/** An 800x600 picture as the album or the camera leaves it. */
	private static File picture(File f, String format) throws Exception {
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		// The 800x600 size is what imageScreen() and sent() assert; the filled rectangle gives the
		// picture some content.
		img.createGraphics().fillRect(100, 100, 300, 200);
		ImageIO.write(img, format, f);
		return f;
	}

	/** The image screen that the chat opened for the picture. */
	private HandleImgActivity imageScreen() {
		imageScreen = shadowOf(chat).getNextStartedActivityForResult();
		HandleImgActivity handle = Robolectric.buildActivity(HandleImgActivity.class, imageScreen.intent).setup().get();
		// The screen's title names the contact the picture goes to.
		assertEquals("发送到Bob", ((TextView) handle.findViewById(R.id.handle_img_title_tv)).getText().toString());
		// A width of 800 shows the screen decoded the picture at full size.
		assertEquals(800, width((ImageView) handle.findViewById(R.id.handle_img_iv)));
		return handle;
	}

	/** The image screen hands its chat back; the friend receives it with the picture uploaded in two sizes. */
	private DefaultPacketExtension sent(HandleImgActivity handle, String msgType) throws Exception {
		assertTrue(handle.isFinishing());
		// The chat only sends once it gets the image screen's result, so this hand-back must come
		// before peer.received().
		shadowOf(chat).receiveResult(imageScreen.intent, shadowOf(handle).getResultCode(), shadowOf(handle).getResultIntent());
		DefaultPacketExtension x = peer.received();
		assertEquals(msgType, x.getValue("msgType"));
		assertEquals("800", x.getValue("imageWidth"));
		assertEquals("600", x.getValue("imageHeight"));
		// Both uploads are downloaded and decoded: the original keeps 800 px and the reduced copy
		// is 240 px wide.
		assertEquals(800, ImageIO.read(new ByteArrayInputStream(download(x, "msgContentImgOriginalUrl"))).getWidth());
		assertEquals(240, ImageIO.read(new ByteArrayInputStream(download(x, "msgContentImgCutdownUrl"))).getWidth());
		return x;
	}

	/** The width of the picture an image view shows, 0 for none. */
	private static int width(ImageView iv) {
		// getIntrinsicWidth returns -1 for a drawable with no size of its own, so the result is
		// clamped to 0.
		return iv.getDrawable() == null ? 0 : Math.max(0, iv.getDrawable().getIntrinsicWidth());
	}

	/** The friend sends back what it received, as its own message. */
	private Message answer(DefaultPacketExtension got) {
		// Addressed to the app's user at the XMPP host, so the peer's connection delivers it to
		// the chat under test.
		Message m = new Message(me.userId + "@" + Servers.XMPP_HOST, Message.Type.chat);
		DefaultPacketExtension x = new DefaultPacketExtension("x", "jabber:x:event");
		// Every received value is copied, so the answer points to the same uploaded files and
		// carries the same voice settings.
		for (String name : got.getNames()) {
			x.setValue(name, got.getValue(name));
		}
		x.setValue("senderName", "Bob");
		x.setValue("senderPhone", other.userPhone);
		x.setValue("receiverPhone", me.userPhone);
		x.setValue("senderId", String.valueOf(other.userId));
		// New sender fields and a current timestamp make it read as a new message from the friend.
		x.setValue("timestamp", String.valueOf(System.currentTimeMillis()));
		m.addExtension(x);
		peer.sendPacket(m);
		return m;
	}

	private static byte[] download(DefaultPacketExtension x, String name) throws Exception {
		// Values such as upload/... are turned by DataService.handleSortUrl into a full address
		// before the download.
		try (InputStream in = new URL(DataService.handleSortUrl(x.getValue(name))).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Lets the clock run: players, animations and delayed messages. */
	private static void idle(long millis) {
		// Advances the main looper's clock by the given time and runs everything that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
