// Stand-in for the online translation service that StartTranslator.translateText posts to.
// It translates Uzbek and English word by word with a small word list of its own.
// Run: java stubs/translate/TranslateServer.java PORT
package translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateServer {
	private static final String WORDS = "salom hello rahmat thanks ha yes yo'q no suv water non bread kitob book"
			+ " uy house do'st friend ona mother ota father bola child kun day tun night quyosh sun oy moon"
			+ " yaxshi good yomon bad katta big kichik small yangi new eski old bir one ikki two uch three"
			+ " olma apple shahar city maktab school til language dunyo world tong morning kecha yesterday"
			+ " bugun today ertaga tomorrow sevgi love it dog mushuk cat qalam pen va and";
	private static final Pattern WORD = Pattern.compile("[\\p{L}']+");
	private static final Map<String, String> UZ_EN = new HashMap<>(), EN_UZ = new HashMap<>();

	static {
		String[] words = WORDS.split(" ");
		for (int i = 0; i < words.length; i += 2) {
			UZ_EN.put(words[i], words[i + 1]);
			EN_UZ.put(words[i + 1], words[i]);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	/** Starts the service on loopback; port 0 picks a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", TranslateServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String pair = form.get("from") + ">" + form.get("to"), text = form.getOrDefault("text", "");
		Map<String, String> words = pair.equals("uz_UZ>en_GB") ? UZ_EN : pair.equals("en_GB>uz_UZ") ? EN_UZ : null;
		if (exchange.getRequestHeaders().getFirst("authorization") == null) {
			reply(exchange, 401, "{\"err\":\"no authorization\"}");
		} else if (words == null || text.isEmpty()) {
			reply(exchange, 400, "{\"err\":\"unsupported language pair or empty text\"}");
		} else {
			StringBuffer result = new StringBuffer();
			Matcher word = WORD.matcher(text);
			while (word.find()) {
				String found = words.get(word.group().toLowerCase());
				word.appendReplacement(result, Matcher.quoteReplacement(found != null ? found : word.group()));
			}
			word.appendTail(result);
			String json = result.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
			reply(exchange, 200, "{\"err\":null,\"result\":\"" + json + "\"}");
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
