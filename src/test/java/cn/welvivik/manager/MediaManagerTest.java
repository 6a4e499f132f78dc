/*
 * Checks MediaManager's voice changer and recorder on generated WAV data. A 16 kHz mono 16-bit
 * tone is written to the audio cache, and the pitch of each voice's output is measured with
 * Servers.frequency. The recorder is run on Robolectric's silent microphone until it reaches its
 * sixty-second limit.
 */
package cn.welvivik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.welvivik.R;
import cn.welvivik.Servers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The voice changer: each voice moves a tone's pitch by its own amount. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

	@Test
	public void eachVoiceShiftsTheTonesPitchByItsOwnAmount() throws Exception {
		File in = new File(MediaManager.getAudioCachePath(), "tone.wav");
		Files.write(in.toPath(), tone(440, 16000));

		int[] types = { R.id.record_success_lady_iv, R.id.record_success_gentleman_iv, R.id.record_success_baby_iv };
		// The expected semitone shifts, in the same order as types.
		double[] semitones = { 4, -4, 8 };
		for (int i = 0; i < types.length; i++) {
			File out = MediaManager.magicSound(in, RuntimeEnvironment.getApplication(), types[i]);
			// The output is named after the input plus the voice's id.
			assertEquals("tone_" + types[i] + ".wav", out.getName());
			byte[] wav = Files.readAllBytes(out.toPath());
			// The output length stays within 64 bytes of the input's.
			assertEquals(in.length(), wav.length, 64);
			// +4 semitones gives 440 × 2^(4/12) ≈ 554.4 Hz, -4 gives ≈ 349.2 and +8 gives ≈ 698.5,
			// each within 8 Hz.
			assertEquals(440 * Math.pow(2, semitones[i] / 12), Servers.frequency(wav), 8);
			// a resend hands over the changed file again: it is not changed twice
			assertSame(out, MediaManager.magicSound(out, RuntimeEnvironment.getApplication(), types[i]));
		}
		// A file that does not exist gives null.
		assertNull(MediaManager.magicSound(new File(in.getParent(), "gone.wav"), RuntimeEnvironment.getApplication(),
				types[0]));
	}

	@Test
	public void recordingEndsAtSixtySeconds() throws Exception {
		ShadowAudioRecord.clearSource();// Robolectric's microphone: silence, as much as is asked for at once
		File f = MediaManager.startRecorder();
		// A 44-byte header plus 60 s × 16000 samples × 2 bytes gives 1,920,044 bytes.
		int full = 44 + 16000 * 2 * 60;
		// Waits up to 10 s for the file to reach that size.
		for (long end = System.currentTimeMillis() + 10000; f.length() < full && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Thread.sleep(200);// a recorder past its limit would grow on
		MediaManager.stopRecorder();
		byte[] wav = Files.readAllBytes(f.toPath());
		assertEquals(full, wav.length);
		// The header's data size, at byte 40, must equal the sample bytes written.
		assertEquals(full - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	private static byte[] tone(double hz, int samples) {
		// 1 s at 16 kHz is 16000 samples; the header holds RIFF size 36 + data, PCM format 1, one
		// channel, 32000 bytes a second, 2-byte blocks and 16 bits.
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000)));
		}
		return b.array();
	}
}
