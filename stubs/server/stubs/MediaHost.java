// Stand-in for Qiniu cloud storage: the upload host the Qiniu SDK posts files to (form upload),
// the upload tokens the backend hands out, and the media CDN hosts (media.example, cdn.example, ...)
// that serve the stored files with the ?avinfo, ?imageView2/... and ?vframe/... suffixes.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MediaHost {
	static final String BUCKET = "letong";
	static final String ACCESS_KEY = "stub-ak";
	static final String SECRET_KEY = "stub-secret";
	static final String SAVEAS = "|saveas/";
	static final File STORE;
	static {
		try {
			STORE = Files.createTempDirectory("media-store").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Upload token: ak:sign:policy. With a key, the policy asks for a transcode saved as that key. */
	public static String newToken(String key) {
		try {
			JSONObject policy = new JSONObject();
			policy.put("scope", BUCKET);
			policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
			if (key != null)
				policy.put("persistentOps", "avthumb/mp4" + SAVEAS + b64((BUCKET + ":" + key).getBytes(StandardCharsets.UTF_8)));
			String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
			return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void startUpload(int port) throws IOException {
		start(port, MediaHost::upload);
	}

	public static void startMedia(int port) throws IOException {
		start(port, MediaHost::media);
	}

	private static void start(int port, HttpHandler handler) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 0);
		s.createContext("/", handler);
		s.start();
	}

	// ---- upload host: multipart form with token, key, crc32, file
	private static void upload(HttpExchange ex) throws IOException {
		try {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = new HashMap<String, String>();
			byte[] data = null;
			if (ct != null && ct.contains("boundary=")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				String sep = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
				for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
					int h = part.indexOf("\r\n\r\n");
					int n = part.indexOf("name=\"");
					if (h < 0 || n < 0 || n > h)
						continue;
					String name = part.substring(n + 6, part.indexOf('"', n + 6));
					String value = part.substring(h + 4, part.length() - 2); // drop the CRLF before the next boundary
					if (name.equals("file"))
						data = value.getBytes(StandardCharsets.ISO_8859_1);
					else
						form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
			String error = checkToken(form.get("token"));
			if (error != null) {
				send(ex, 401, "application/json", json("error", error));
				return;
			}
			String key = form.get("key");
			if (key == null || data == null) {
				send(ex, 400, "application/json", json("error", "no key or file"));
				return;
			}
			Files.write(new File(STORE, key).toPath(), data);
			String small = saveAs(form.get("token"));
			if (small != null)
				Files.write(new File(STORE, small).toPath(), data);
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
			// The etag is always 0x16 plus the SHA-1 of the whole file, which is what Qiniu gives
			// for files up to 4 MB; for larger files Qiniu uses 0x96 and a SHA-1 over the SHA-1 of
			// each 4 MB block, so hashes differ there.
			byte[] etag = new byte[21];
			etag[0] = 0x16;
			System.arraycopy(sha1, 0, etag, 1, 20);
			JSONObject jo = new JSONObject();
			jo.put("key", key);
			jo.put("hash", b64(etag));
			send(ex, 200, "application/json", jo.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "application/json", json("error", String.valueOf(e)));
		}
	}

	private static String checkToken(String token) throws Exception {
		String[] p = token == null ? new String[0] : token.split(":");
		if (p.length != 3 || !p[0].equals(ACCESS_KEY) || !p[1].equals(sign(p[2])))
			return "bad token";
		JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
		if (policy.optLong("deadline") < System.currentTimeMillis() / 1000)
			return "expired token";
		return null;
	}

	private static String saveAs(String token) throws Exception {
		String encoded = token.substring(token.lastIndexOf(':') + 1);
		String ops = new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8)).optString("persistentOps");
		if (!ops.contains(SAVEAS))
			return null;
		String entry = new String(Base64.getUrlDecoder().decode(ops.substring(ops.indexOf(SAVEAS) + SAVEAS.length())), StandardCharsets.UTF_8);
		return entry.substring(entry.indexOf(':') + 1);
	}

	// ---- media CDN: GET (or POST) /<key>[?avinfo | ?imageView2/... | ?vframe/...]
	private static void media(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (Exception e) {
			send(ex, 500, "application/json", json("error", String.valueOf(e)));
		}
	}

	private static void serve(HttpExchange ex) throws Exception {
		String key = ex.getRequestURI().getPath().substring(1);
		String query = ex.getRequestURI().getRawQuery();
		ex.getRequestBody().readAllBytes();
		File f = new File(STORE, key);
		if (!f.isFile())
			f = new File(System.getProperty("letong.media.dir", "stubs/data/media"), key);
		if (key.isEmpty() || !f.isFile()) {
			send(ex, 404, "application/json", json("error", "no such file"));
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		if (query == null) {
			String type = URLConnection.guessContentTypeFromName(key);
			send(ex, 200, type == null ? "application/octet-stream" : type, data);
		} else if (query.startsWith("avinfo")) {
			double d = duration(data);
			if (d < 0) {
				send(ex, 400, "application/json", json("error", "unsupported format"));
				return;
			}
			// Only format.duration is returned, while Qiniu's avinfo also gives the streams and
			// further format fields such as size and bit rate.
			JSONObject format = new JSONObject();
			format.put("duration", String.valueOf(d));
			send(ex, 200, "application/json", new JSONObject().put("format", format).toString().getBytes(StandardCharsets.UTF_8));
		} else if (query.startsWith("imageView2") || query.startsWith("vframe")) {
			// Neither operation transforms anything: imageView2 returns the stored image at its
			// own size instead of scaling it, and vframe on a video returns a grey 64x64 PNG
			// instead of a frame taken from it.
			String type = URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(data));
			if (type != null && type.startsWith("image/"))
				send(ex, 200, type, data);
			else
				send(ex, 200, "image/png", placeholder());
		} else {
			send(ex, 400, "application/json", json("error", "unknown operation"));
		}
	}

	/** Seconds from a WAV header or an MP4/3GP 'mvhd' box; -1 when unreadable. */
	static double duration(byte[] b) {
		ByteBuffer bb = ByteBuffer.wrap(b);
		if (b.length >= 12 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
			bb.order(ByteOrder.LITTLE_ENDIAN);
			long byteRate = 0;
			for (int i = 12; i + 8 <= b.length; ) {
				String id = new String(b, i, 4, StandardCharsets.ISO_8859_1);
				long size = bb.getInt(i + 4) & 0xffffffffL;
				if (id.equals("fmt ") && i + 16 <= b.length)
					byteRate = bb.getInt(i + 16) & 0xffffffffL;
				if (id.equals("data") && byteRate > 0)
					return (double) Math.min(size, b.length - i - 8) / byteRate;
				i += 8 + size + (size & 1);
			}
			return -1;
		}
		return mvhd(bb, 0, b.length);
	}

	private static double mvhd(ByteBuffer bb, int from, int to) {
		for (int i = from; i + 8 <= to; ) {
			long size = bb.getInt(i) & 0xffffffffL;
			String type = new String(bb.array(), i + 4, 4, StandardCharsets.ISO_8859_1);
			int head = 8;
			if (size == 1 && i + 16 <= to) {
				size = bb.getLong(i + 8);
				head = 16;
			} else if (size == 0) {
				size = to - i;
			}
			if (size < head || i + size > to)
				return -1;
			if (type.equals("moov"))
				return mvhd(bb, i + head, (int) (i + size));
			if (type.equals("mvhd")) {
				int v = i + head;
				if (bb.get(v) == 1)
					return (double) bb.getLong(v + 24) / (bb.getInt(v + 20) & 0xffffffffL);
				return (double) (bb.getInt(v + 16) & 0xffffffffL) / (bb.getInt(v + 12) & 0xffffffffL);
			}
			i += size;
		}
		return -1;
	}

	private static byte[] placeholder() throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, 0x808080);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- helpers
	private static String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().encodeToString(b);
	}

	private static byte[] json(String k, String v) {
		try {
			return new JSONObject().put(k, v).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
