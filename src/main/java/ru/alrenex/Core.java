/*
 * Connects the app to a native library that does its storage and streaming work. init gets or
 * creates a 32-byte key, kept in preferences wrapped by an RSA key in the Android keystore, and
 * passes it with the music folder path to the native "init" command. call sends any command and
 * turns a JSON "failure" reply into an IOException. Audio is a Media3 data source that serves one
 * native stream, identified by its epoch, in 65536-byte frames. It polls every 35 ms while the
 * length or a frame is not ready.
 */
package ru.alrenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

final class Core {
    static { System.loadLibrary("alrenex"); }
    /**
     * The native reply is parsed as JSON, so a reply that is not JSON throws JSONException. A
     * reply with a "failure" key throws with that text, so callers only ever get successful
     * replies.
     */
    static JSONObject call(String c, String a, long s) throws Exception {
        JSONObject r = new JSONObject(command(c, a, s));
        if (r.has("failure")) throw new IOException(r.getString("failure"));
        return r;
    }
    /**
     * Audio passes its epoch as s to length and block. block's second argument is a frame number.
     * init passes 0 as s to command.
     */
    static native long length(long s); private static native byte[] block(long s, long i); private static native String command(String c, String a, long s);
    // The 32-byte library key is stored in preferences wrapped with an RSA key from the Android keystore.
    static JSONObject init(Context c) throws Exception {
        // A pair is created whenever the alias is missing. A "wrapped" value left without its pair
        // (preferences restored after a reinstall) can no longer be unwrapped, so it is replaced.
        KeyStore k = KeyStore.getInstance("AndroidKeyStore"); k.load(null); SharedPreferences p = c.getSharedPreferences("keys", Context.MODE_PRIVATE); String w = p.getString("wrapped", null);
        // If the alias exists but no wrapped value is stored, the existing pair is reused to wrap
        // a fresh key. The certificate is valid from one year back to thirty years ahead.
        if (!k.containsAlias("AlreNex.key.1")) { w = null; Calendar b = Calendar.getInstance(), e = Calendar.getInstance(); b.add(Calendar.YEAR, -1); e.add(Calendar.YEAR, 30); KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore"); g.initialize(new KeyPairGeneratorSpec.Builder(c).setAlias("AlreNex.key.1").setSubject(new X500Principal("CN=AlreNex")).setKeySize(2048).setSerialNumber(BigInteger.ONE).setStartDate(b.getTime()).setEndDate(e.getTime()).build()); g.generateKeyPair(); }
        // The wrapped key is saved with commit, which writes synchronously, and a failed write
        // throws. The native side therefore never gets a fresh key that was not stored.
        Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding"); byte[] key; if (w == null) { key = new byte[32]; new SecureRandom().nextBytes(key); ci.init(Cipher.ENCRYPT_MODE, k.getCertificate("AlreNex.key.1").getPublicKey()); if (!p.edit().putString("wrapped", Base64.encodeToString(ci.doFinal(key), Base64.NO_WRAP)).commit()) throw new IOException("Недоступна память"); }
        else { ci.init(Cipher.DECRYPT_MODE, k.getKey("AlreNex.key.1", null)); key = ci.doFinal(Base64.decode(w, Base64.NO_WRAP)); }
        // The argument is the music folder path, a newline, then the key in Base64: 32 bytes
        // become 44 characters. The finally block zeroes the plain key on success and on failure.
        try { return call("init", c.getFilesDir().getAbsolutePath() + "/music\n" + Base64.encodeToString(key, Base64.NO_WRAP), 0); } finally { Arrays.fill(key, (byte) 0); }
    }
    static final class Audio extends BaseDataSource {
        /**
         * index is the frame number held in data, or -1 when none is held. remaining is -1 when
         * the stream has no bound. For example, position 150000 falls in frame 2 (150000 / 65536)
         * at offset 18928.
         */
        private static final int FRAME = 65536; private final long epoch; private Uri uri; private long position, remaining; private byte[] data; private long index = -1;
        /**
         * false marks the source as not a network source.
         */
        Audio(long e) { super(false); epoch = e; }
        /**
         * Used by open while length reports not-yet-known and by read while a frame is empty.
         * Interruption restores the thread's flag and surfaces as IOException, so the player's
         * loading thread stops instead of spinning.
         */
        private void waitForData() throws IOException { try { Thread.sleep(35); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); } }
        // length(): -3 while not yet known, -2 when the stream is unavailable, below zero otherwise when unbounded.
        @Override public long open(DataSpec s) throws IOException { transferInitializing(s); long l; while ((l = length(epoch)) == -3) waitForData(); if (l == -2 || (l >= 0 && s.position > l)) throw new IOException("Stream unavailable"); uri = s.uri; position = s.position; remaining = l < 0 ? C.LENGTH_UNSET : l - position; if (s.length != C.LENGTH_UNSET) remaining = remaining < 0 ? s.length : Math.min(remaining, s.length); transferStarted(s); return remaining; }
        // block(): null when stopped, empty while the frame is not ready, longer than a frame at the end of the stream.
        @Override public int read(byte[] b, int o, int z) throws IOException { if (z == 0) return 0; if (remaining == 0) return C.RESULT_END_OF_INPUT; if (index != position / FRAME) { do { data = block(epoch, position / FRAME); if (data == null) throw new IOException("Stream stopped"); if (data.length > FRAME) return C.RESULT_END_OF_INPUT; if (data.length > 0) { index = position / FRAME; break; } waitForData(); } while (true); } int p = (int) (position % FRAME); if (p >= data.length) return C.RESULT_END_OF_INPUT; int n = Math.min(z, data.length - p); if (remaining >= 0) n = (int) Math.min(remaining, n); System.arraycopy(data, p, b, o, n); position += n; if (remaining >= 0) remaining -= n; bytesTransferred(n); return n; }
        /**
         * transferEnded runs only if open set uri, which pairs it with transferStarted. Dropping
         * the cached frame forces the next read to fetch again.
         */
        @Override public Uri getUri() { return uri; } @Override public void close() { if (uri != null) { uri = null; transferEnded(); } data = null; index = -1; }
    }
}
