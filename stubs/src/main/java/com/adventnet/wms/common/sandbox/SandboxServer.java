/*
 * Stand-in for the message server (WMS) node that the push and activity clients reach when
 * "pns.usesanboxserver" / "acs.usesanboxserver" name it: a small HTTP server on this machine that
 * keeps what is sent to it. Push side: /register keeps a user's device under its push key,
 * /process with opr "push" delivers the push to each registered device of the users (kept per
 * device, see getDelivered) or answers 203 for a user without one. Activity side: /process keeps
 * activities, comments and notifications of a scope and acknowledges them; /feed answers a user's
 * feed of a scope, newest first. Every event is answered with the acknowledgement the clients
 * expect ({"opr":"eventack","reqid":...}).
 */
package com.adventnet.wms.common.sandbox;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SandboxServer {

	private final HttpServer http;
	/** push key/user -> devices (their info tables) */
	private final Map<String, List<Hashtable>> devices = new ConcurrentHashMap<>();
	/** device notification id -> pushes delivered to it */
	private final Map<String, List<Hashtable>> delivered = new ConcurrentHashMap<>();
	/** scope -> activities, in arrival order */
	private final Map<String, List<Hashtable>> activities = new ConcurrentHashMap<>();
	/** fdk -> comments and notifications */
	private final Map<String, List<Hashtable>> posts = new ConcurrentHashMap<>();

	public SandboxServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public SandboxServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The pushes delivered so far to the device with this notification id (registration key). */
	public List<Hashtable> getDelivered(String nfid) {
		return delivered.getOrDefault(nfid, Collections.emptyList());
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		int status = 200;
		Object answer;
		try {
			Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			WmsEvent evt = HttpDataWraper.getEvent(params.get("event"));
			String path = ex.getRequestURI().getPath();
			if (path.equals("/register")) {
				Hashtable device = (Hashtable) HttpDataWraper.getObject(params.get("device"));
				devices.computeIfAbsent(device.get("pnsKey") + "/" + evt.getRKey(), k -> new CopyOnWriteArrayList<>()).add(device);
				answer = ack(evt);
			} else if (path.equals("/feed")) {
				Hashtable view = (Hashtable) HttpDataWraper.getObject(params.get("view"));
				answer = feed(scope((String) view.get("fdk")), (String) view.get("user"));
			} else if (path.equals("/process") && "push".equals(evt.getOpr())) {
				answer = push(evt);
				if (answer instanceof Hashtable && ((Hashtable) answer).containsKey("nodevice")) {
					status = 203;
				}
			} else if (path.equals("/process") && "activity".equals(evt.getOpr())) {
				Hashtable activity = (Hashtable) evt.getData("activity");
				activities.computeIfAbsent(scope(evt.getHeader("fdk")), k -> new CopyOnWriteArrayList<>()).add(activity);
				answer = ack(evt);
			} else if (path.equals("/process") && evt.getOpr() != null) {
				posts.computeIfAbsent(evt.getHeader("fdk"), k -> new CopyOnWriteArrayList<>()).add(evt.wrap());
				answer = ack(evt);
			} else {
				status = 400;
				answer = "Unknown request " + path;
			}
		} catch (Exception e) {
			status = 500;
			answer = "Invalid request: " + e;
		}
		byte[] body = HttpDataWraper.getString(answer).getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object push(WmsEvent evt) {
		Hashtable push = (Hashtable) evt.getData("push");
		List<String> noDevice = new ArrayList<>();
		for (String user : evt.getRKey().split(",")) {
			List<Hashtable> devs = devices.getOrDefault(evt.getData("pnsKey") + "/" + user.trim(), Collections.emptyList());
			if (devs.isEmpty()) {
				noDevice.add(user.trim());
			}
			for (Hashtable dev : devs) {
				delivered.computeIfAbsent((String) dev.get("nfid"), k -> new CopyOnWriteArrayList<>()).add(push);
			}
		}
		if (!noDevice.isEmpty()) {
			Hashtable answer = new Hashtable();
			answer.put("nodevice", String.join(",", noDevice));
			answer.put("pnsKey", String.valueOf(evt.getData("pnsKey")));
			return answer;
		}
		return ack(evt);
	}

	/** The scope's activities the user may see, newest first: public ones and those naming the user. */
	private List<Hashtable> feed(String scope, String user) {
		List<Hashtable> feed = new ArrayList<>();
		for (Hashtable act : activities.getOrDefault(scope, Collections.emptyList())) {
			boolean named = false;
			for (String key : new String[]{"aowner", "owner", "followers", "afusers", "asusers", "cfusers"}) {
				Object users = act.get(key);
				named |= users != null && List.of(users.toString().split(",")).contains(user);
			}
			if (named || !"true".equals(act.get("private"))) {
				feed.add(0, act);
			}
		}
		return feed;
	}

	private static String scope(String fdk) {
		String[] parts = fdk.split("_", 3);
		return parts[0] + "_" + parts[1];
	}

	private static Hashtable ack(WmsEvent evt) {
		Hashtable ack = new Hashtable();
		ack.put("opr", "eventack");
		ack.put("reqid", evt.getHeader("reqid"));
		return ack;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> params = new Hashtable<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
