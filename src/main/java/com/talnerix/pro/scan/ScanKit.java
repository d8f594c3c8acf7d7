/*
 * Turns scanner input into Listener.onScan calls by three routes: keystrokes typed into an
 * attached EditText, result broadcasts received while registered, and a trigger broadcast that
 * starts the device scanner. Every route ends in dispatch. dispatch trims the code, drops a repeat
 * of the same code within 800 ms and ignores codes shorter than 4 characters. The brand is read
 * from and saved under "scan_brand" through U, and it decides which broadcast extras are tried
 * first and whether triggerScan sends anything.
 */
package com.talnerix.pro.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnerix.pro.util.U;

/**
 * Multi-brand scanner kit.
 * 1) Scan-gun wedge mode: EditText TextWatcher + timing heuristics auto-commit.
 * 2) Software trigger: drive the SDK broadcast to start per brand.
 * 3) Broadcast mode: register result receiver for SDKs that deliver data via broadcast.
 */
public class ScanKit {
    public static final String BRAND_SUNMI = "SUNMI";
    public static final String BRAND_NEWLAND = "NEWLAND";
    public static final String BRAND_UROVO = "UROVO";
    public static final String BRAND_HONEYWELL = "HONEYWELL";
    public static final String BRAND_GENERIC = "GENERIC";

    /**
     * Labels and values are parallel arrays matched by index. labelOf depends on this, and the
     * last entry serves as its fallback.
     */
    public static final String[] BRAND_LABELS = {"商米", "新大陆", "优博讯", "霍尼韦尔", "通用"};
    public static final String[] BRAND_VALUES = {BRAND_SUNMI, BRAND_NEWLAND, BRAND_UROVO, BRAND_HONEYWELL, BRAND_GENERIC};

    public interface Listener { void onScan(String code); }

    private final Activity activity;
    private final Listener listener;
    /**
     * A no-argument Handler binds to the creating thread's Looper, so ScanKit must be built on a
     * thread with one, and delayed commits run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * lastChar and scanning let afterTextChanged tell a fast scanner burst from human typing.
     */
    private long lastChar = 0;
    private boolean scanning = false;
    private String brand;
    /**
     * lastCode and lastCodeAt are the duplicate filter used by dispatch.
     */
    private String lastCode = null;
    private long lastCodeAt = 0;
    /**
     * Set by dispatch for each code that passes the duplicate check. It is true when that code
     * came from a broadcast, and it is set even when the code is too short to reach the listener.
     */
    public volatile boolean lastFromBroadcast = false;

    public ScanKit(Activity activity, Listener l) {
        this.activity = activity; this.listener = l;
        // Falls back to BRAND_SUNMI when nothing has been saved yet.
        brand = U.get(activity, "scan_brand", BRAND_SUNMI);
    }

    public String getBrand() { return brand; }
    /**
     * An unknown or null brand matches no value and gets the last label.
     */
    public static String labelOf(String brand) {
        for (int i = 0; i < BRAND_VALUES.length; i++) {
            if (BRAND_VALUES[i].equals(brand)) return BRAND_LABELS[i];
        }
        return BRAND_LABELS[BRAND_LABELS.length - 1];
    }
    public void setBrand(String b) { brand = b; U.put(activity, "scan_brand", b); }
    /**
     * True only for the two brands that triggerScan sends an intent for.
     */
    public boolean canTrigger() {
        return BRAND_SUNMI.equals(brand) || BRAND_NEWLAND.equals(brand);
    }

    // ---------- Wedge mode ----------
    private EditText wedge;
    /**
     * Installs three commit routes on the field: timing and newline detection in the text watcher,
     * the IME action, and the Enter key. All of them commit through finish or dispatch.
     */
    public void attach(final EditText et) {
        this.wedge = et;
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(final Editable s) {
                long now = System.currentTimeMillis();
                // A gap under 60 ms between changes marks a scanner burst. With characters at 0,
                // 20 and 40 ms, scanning turns true at the second one.
                if (now - lastChar < 60) scanning = true;
                lastChar = now;
                String txt = s.toString();
                // A CR or LF means the scanner added a terminator. The field is cleared and each
                // line is dispatched on its own. The setText("") call re-enters this watcher with
                // empty text, which then does nothing.
                if (txt.contains("\n") || txt.contains("\r")) {
                    if (wedge != null) wedge.setText(""); scanning = false;
                    for (String one : txt.split("[\\r\\n]+")) {
                        String t = one.trim();
                        if (t.length() >= 4) dispatch(t, false);
                    }
                    return;
                }
                // Without a terminator, a burst of 6 or more characters is committed 150 ms after
                // the last change. Each new character cancels the pending commit, so twelve
                // characters at 20 ms intervals commit once, about 150 ms after the twelfth.
                if (scanning && txt.length() >= 6) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() { public void run() {
                        if (wedge != null) finish(wedge.getText().toString().trim());
                    }}, 150);
                }
            }
        });
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // Returning true consumes the editor action even when the field is empty.
                if (wedge != null && wedge.getText().length() > 0) finish(wedge.getText().toString().trim());
                return true;
            }
        });
        et.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int code, KeyEvent e) {
                // Only the key-down event commits, so one Enter press gives one commit, and
                // consuming it keeps the key from reaching the field.
                if (e.getAction() == KeyEvent.ACTION_DOWN &&
                    (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    if (wedge != null && wedge.getText().length() > 0) finish(wedge.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        et.requestFocus();
    }

    private void dispatch(String code, boolean fromBroadcast) {
        if (code == null) return;
        String t = code.trim();
        long now = System.currentTimeMillis();
        // This suppresses the same code arriving twice within 800 ms, for example once through the
        // field and once by broadcast. The code is remembered before the length check, so even
        // short codes reset the window.
        if (t.equals(lastCode) && now - lastCodeAt < 800) return;
        lastCode = t; lastCodeAt = now;
        lastFromBroadcast = fromBroadcast;
        if (listener != null && t.length() >= 4) listener.onScan(t);
    }
    /**
     * Resets the burst flag and clears the field before dispatching, so the next scan starts from
     * empty text.
     */
    private void finish(String code) { scanning = false; if (wedge != null) wedge.setText(""); dispatch(code, false); }

    // ---------- Broadcast ----------
    public static final String SUNMI_DATA = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    public static final String SUNMI_TRIGGER = "com.sunmi.scanner.action.CONTROL_SCAN_START";
    public static final String SUNMI_TRIGGER_STOP = "com.sunmi.scanner.action.CONTROL_SCAN_STOP";
    public static final String NEWLAND_TRIGGER = "nlscan.action.SCANNER_TRIGGER";

    private BroadcastReceiver receiver;
    /**
     * The filter covers every action in the list whatever the selected brand is; the brand only
     * changes which extras extract reads. From API 33 an export flag is required, and
     * RECEIVER_EXPORTED lets broadcasts from other apps' scanner services arrive.
     */
    public void registerBroadcast() {
        IntentFilter f = new IntentFilter();
        String[] actions = {
            SUNMI_DATA, "com.sunmi.scanner.SERVICE",
            "nlscan.action.SCANNER_RESULT", "nlscan.action.SCANNER_RESULT_DATA",
            "android.intent.ACTION_DECODE_DATA", "com.honeywell.decode.intent.action.EDITOR_DATA",
            "com.honeywell.scan_result", "com.scanner.broadcast",
            "com.urovo.scan.result", "com.barcode.sendBroadcast", "com.barcode.sendBroadcastActionCode",
            "android.intent.ACTION_DECODE", "DATA_SCAN", "com.scanner.action.BARCODE", "com.talnerix.pro.SCAN"
        };
        for (String a : actions) f.addAction(a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String code = extract(intent);
                // extract returns null when no extra looks like a code, and such broadcasts are
                // ignored.
                if (code != null) dispatch(code, true);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, f);
        }
    }
    /**
     * Clearing the field makes a second call do nothing.
     */
    public void unregisterBroadcast() { if (receiver != null) { activity.unregisterReceiver(receiver); receiver = null; } }

    // ---------- Trigger ----------
    public void triggerScan() {
        // Sends nothing for brands other than the two handled here, and exceptions from sending
        // are swallowed. Any result comes back only through the registered receiver.
        try {
            if (BRAND_SUNMI.equals(brand)) {
                activity.sendBroadcast(new Intent(SUNMI_TRIGGER));
            } else if (BRAND_NEWLAND.equals(brand)) {
                Intent i = new Intent(NEWLAND_TRIGGER);
                i.putExtra("scan_flag", true);
                activity.sendBroadcast(i);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The brand-specific keys are tried first, in order, and the first value whose trimmed length
     * is at least 4 is returned trimmed. getStringExtra gives null for non-String values, so those
     * keys fall through to the scan of all extras.
     */
    private String extract(Intent i) {
        if (i.getExtras() == null) return null;
        String[] keys;
        switch (brand) {
            case BRAND_SUNMI:    keys = new String[]{"data"}; break;
            case BRAND_NEWLAND:  keys = new String[]{"SCAN_RESULT"}; break;
            case BRAND_UROVO:    keys = new String[]{"barcode_string"}; break;
            case BRAND_HONEYWELL:keys = new String[]{"decode_data", "data"}; break;
            default:             keys = new String[]{"data", "SCAN_RESULT", "barcode_string", "decode_data"};
        }
        for (String k : keys) {
            String v = i.getStringExtra(k);
            if (v != null && v.trim().length() >= 4) return v.trim();
        }
        // Fallback: scan all extras for a plausible barcode string
        for (String k : i.getExtras().keySet()) {
            // The scan turns a value of any type into text. When several keys match, keySet
            // iteration order decides which one wins.
            Object ov = i.getExtras().get(k);
            if (ov == null) continue;
            String sv = String.valueOf(ov).trim();
            String lk = k.toLowerCase();
            // A key counts if it contains any of these words, ignoring case. Keys containing
            // "decode" or "barcode" also contain "code".
            boolean keyHit = lk.contains("decode") || lk.contains("barcode") || lk.contains("code")
                             || lk.contains("scan") || lk.contains("data") || lk.contains("message");
            // A single value of 4 to 512 characters with no space is taken as one code.
            if (keyHit && sv.length() >= 4 && sv.length() <= 512 && !sv.contains(" ")) return sv;
            // Multi-code value: accept whitespace/comma/semicolon-separated codes if every token is long enough
            if (keyHit && sv.length() >= 4 && sv.length() <= 512 && sv.contains(" ")) {
                String[] tokens = sv.split("[\\s,;]+");
                boolean allValid = true;
                for (String tk : tokens) {
                    if (tk.trim().length() < 4) { allValid = false; break; }
                }
                if (allValid) return sv;
            }
        }
        return null;
    }

    /**
     * Refocuses the attached field so keystrokes from a keyboard-mode scanner land there again.
     */
    public void resume() { if (wedge != null) wedge.requestFocus(); }
}
