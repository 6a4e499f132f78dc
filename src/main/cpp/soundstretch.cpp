// 变声：读取 16 位 PCM 的 WAV，用 SoundTouch 改变音调，写出同格式的 WAV（MediaManager.changePitch）
#include <jni.h>
#include <SoundTouch.h>
#include <algorithm>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <vector>

using namespace soundtouch;

#ifdef SOUNDTOUCH_FLOAT_SAMPLES
static SAMPLETYPE fromPcm(int16_t s) { return s / 32768.0f; }
static int16_t toPcm(SAMPLETYPE s) { return (int16_t) std::max(-32768.0f, std::min(32767.0f, s * 32768.0f)); }
#else
static SAMPLETYPE fromPcm(int16_t s) { return s; }
static int16_t toPcm(SAMPLETYPE s) { return s; }
#endif

static int changePitch(const char *in, const char *out, float semitones) {
	FILE *f = fopen(in, "rb");
	if (!f) return -1;
	char id[4];
	uint32_t len, rate = 0;
	uint16_t format = 0, channels = 0, bits = 0;
	std::vector<int16_t> pcm;
	if (fread(id, 1, 4, f) != 4 || memcmp(id, "RIFF", 4) || fread(&len, 4, 1, f) != 1
			|| fread(id, 1, 4, f) != 4 || memcmp(id, "WAVE", 4)) {
		fclose(f);
		return -2;
	}
	while (fread(id, 1, 4, f) == 4 && fread(&len, 4, 1, f) == 1) {
		if (!memcmp(id, "fmt ", 4) && len >= 16) {
			unsigned char b[16];
			if (fread(b, 1, 16, f) != 16) break;
			memcpy(&format, b, 2);
			memcpy(&channels, b + 2, 2);
			memcpy(&rate, b + 4, 4);
			memcpy(&bits, b + 14, 2);
			fseek(f, len - 16 + (len & 1), SEEK_CUR);
		} else if (!memcmp(id, "data", 4)) {
			pcm.resize(len / 2);
			pcm.resize(fread(pcm.data(), 2, pcm.size(), f));
			break;
		} else {
			fseek(f, len + (len & 1), SEEK_CUR);
		}
	}
	fclose(f);
	if (format != 1 || bits != 16 || channels < 1 || channels > SOUNDTOUCH_MAX_CHANNELS || rate == 0) return -3;

	SoundTouch st;
	st.setSampleRate(rate);
	st.setChannels(channels);
	st.setPitchSemiTones(semitones);
	const size_t block = 4096, frames = pcm.size() / channels;
	std::vector<SAMPLETYPE> buf(block * channels);
	std::vector<int16_t> res;
	res.reserve(pcm.size());
	auto drain = [&]() {
		uint n;
		while ((n = st.receiveSamples(buf.data(), block)) > 0)
			for (size_t i = 0; i < n * channels; i++) res.push_back(toPcm(buf[i]));
	};
	for (size_t pos = 0; pos < frames; pos += block) {
		size_t n = std::min(block, frames - pos);
		for (size_t i = 0; i < n * channels; i++) buf[i] = fromPcm(pcm[pos * channels + i]);
		st.putSamples(buf.data(), n);
		drain();
	}
	st.flush();
	drain();
	res.resize(std::min(res.size(), frames * channels));// flush 补的静音不要，时长与原文件相同

	FILE *o = fopen(out, "wb");
	if (!o) return -4;
	uint32_t dataLen = res.size() * 2, riffLen = 36 + dataLen, fmtLen = 16, byteRate = rate * channels * 2;
	uint16_t align = channels * 2;
	fwrite("RIFF", 1, 4, o);
	fwrite(&riffLen, 4, 1, o);
	fwrite("WAVEfmt ", 1, 8, o);
	fwrite(&fmtLen, 4, 1, o);
	fwrite(&format, 2, 1, o);
	fwrite(&channels, 2, 1, o);
	fwrite(&rate, 4, 1, o);
	fwrite(&byteRate, 4, 1, o);
	fwrite(&align, 2, 1, o);
	fwrite(&bits, 2, 1, o);
	fwrite("data", 1, 4, o);
	fwrite(&dataLen, 4, 1, o);
	fwrite(res.data(), 2, res.size(), o);
	return fclose(o) ? -5 : 0;
}

extern "C" JNIEXPORT jint JNICALL Java_cn_welvivik_manager_MediaManager_changePitch(JNIEnv *env, jclass,
		jstring in, jstring out, jfloat semitones) {
	const char *i = env->GetStringUTFChars(in, 0), *o = env->GetStringUTFChars(out, 0);
	int r;
	try {
		r = changePitch(i, o, semitones);
	} catch (...) {
		r = -6;
	}
	env->ReleaseStringUTFChars(in, i);
	env->ReleaseStringUTFChars(out, o);
	return r;
}
