/*
 * Static helpers shared across the app for string preferences, a device identifier, short beeps
 * and vibrations, prerecorded voice prompts, and timestamps. The preferences and the SoundPool are
 * created lazily on first use and then cached in static fields. Voice prompts depend on call
 * order: preloadVoices must run before speak, or every key falls back to a beep. Each timestamp
 * formats the current time on its own call.
 */
package com.talnerix.pro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.talnerix.pro.R;

import java.util.HashMap;

/** 工具：SharedPreferences、设备ID、提示音/震动、时间。 */
public class U {

    private static SharedPreferences sp;

    public static SharedPreferences sp(Context c) {
        // The application context is used, so the cached static holds that rather than whatever
        // context the first caller passed.
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences("pro", Context.MODE_PRIVATE);
        return sp;
    }

    public static String get(Context c, String k, String def) { return sp(c).getString(k, def); }
    public static void put(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }

    // -------- 设备唯一ID（序列号） --------

    public static String deviceSn() {
        // Reads the ro.serialno system property through reflection, because SystemProperties is
        // not public API.
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String v = (String) cls.getMethod("get", String.class).invoke(null, "ro.serialno");
            if (v != null && !v.trim().isEmpty() && !"unknown".equalsIgnoreCase(v.trim()))
                return v.trim();
        } catch (Exception ignored) {}
        // Second source, tried only when the property is missing, blank or "unknown".
        try {
            String s = Build.SERIAL;
            if (s != null && !s.isEmpty() && !"unknown".equalsIgnoreCase(s)) return s;
        } catch (Exception ignored) {}
        // An empty result tells deviceId to fall back to ANDROID_ID.
        return "";
    }

    public static String deviceId(Context c) {
        String sn = deviceSn();
        if (!sn.isEmpty()) return sn;
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // -------- 提示音 / 震动 --------

    public static void beepOk(Context c) { tone(c, ToneGenerator.TONE_PROP_BEEP, 60); vibrate(c, 40); }
    public static void beepDup(Context c) { tone(c, ToneGenerator.TONE_PROP_NACK, 200); vibrate(c, 200); }
    /**
     * The pattern {0, 120, 80, 120} starts at once, buzzes 120 ms, pauses 80 ms and buzzes 120 ms
     * again.
     */
    public static void beepAlarm(Context c) { tone(c, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 400);
        vibrate(c, new long[]{0, 120, 80, 120}); }

    private static void tone(Context c, int t, int ms) {
        // 80 is the volume on ToneGenerator's 0–100 scale. Each generator is released once its
        // tone has played. Errors are swallowed so audio problems never reach the caller.
        try { ToneGenerator g = new ToneGenerator(AudioManager.STREAM_MUSIC, 80); g.startTone(t, ms);
            // Release runs 50 ms after the tone ends, for example at 110 ms for beepOk's 60 ms
            // tone.
            new Handler(Looper.getMainLooper()).postDelayed(g::release, ms + 50); }
        catch (Exception ignored) {}
    }

    private static void vibrate(Context c, long ms) {
        try { Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(ms); } catch (Exception ignored) {}
    }

    private static void vibrate(Context c, long[] pattern) {
        try { Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once.
            if (v != null) v.vibrate(pattern, -1); } catch (Exception ignored) {}
    }

    // -------- 语音播报（SoundPool 键值） --------

    private static SoundPool soundPool;
    /**
     * Maps a spoken-text key to the sound ID that SoundPool.load returned for it.
     */
    private static final HashMap<String,Integer> voiceIds = new HashMap<>();

    private static SoundPool pool() {
        if (soundPool == null) {
            AudioAttributes a = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // A limit of two streams lets at most two prompts overlap.
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(a).build();
        }
        return soundPool;
    }

    public static void preloadVoices(Context c) {
        SoundPool p = pool();
        // The map being empty marks the first call, so later calls do not load the clips again.
        if (voiceIds.isEmpty()) {
            voiceIds.put("扫码重复", p.load(c, R.raw.voice_dup, 1));
            voiceIds.put("已允许重复扫码", p.load(c, R.raw.voice_allow, 1));
            voiceIds.put("已禁止重复扫码", p.load(c, R.raw.voice_deny, 1));
            voiceIds.put("上传成功", p.load(c, R.raw.voice_upload, 1));
        }
    }

    public static void speak(Context c, String key) {
        SoundPool p = pool(); Integer id = voiceIds.get(key);
        // SoundPool loads clips asynchronously, so a prompt played right after preloading may stay
        // silent.
        if (id != null && p != null) { p.play(id, 1, 1, 1, 0, 1); return; }
        // Reached for any key that was not preloaded.
        fallbackBeep(c);
    }

    /** 没有对应语音时的本地哔声兜底。 */
    private static void fallbackBeep(Context c) {
        tone(c, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
    }

    // -------- 时间 --------

    public static String now() { return DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString(); }
    /**
     * Compact forms: day gives eight digits, and stamp adds an underscore and six time digits,
     * which suits file names.
     */
    public static String day()  { return DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString(); }
    public static String stamp(){ return DateFormat.format("yyyyMMdd_HHmmss", System.currentTimeMillis()).toString(); }
}
