// Stand-in for the WMS NIO client's WebSocketRequest, on the JDK's WebSocket client. The address
// is "wss://host" or "ws://host", optionally with its own ":port", which then wins over the port
// argument. Text frames reach the listener's onResponse; pings go every ping interval. With the
// setting -Dwms.nioclient.plain=true a wss:// address is dialled as plain ws:// (for a message
// server on this machine without TLS).
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.adventnet.wms.nioclient.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebSocketRequest {

    private final String server;
    private final int port;
    private final HttpRequestEventListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String requestURI = "/";
    private boolean pingFrame = false;
    private boolean notifyEmptyFrame = false;
    private int pingInterval = 25;
    private InetSocketAddress proxy = null;
    private volatile WebSocket webSocket = null;
    private volatile boolean closed = true;
    private ScheduledExecutorService pinger = null;

    public WebSocketRequest(String server, int port, HttpRequestEventListener listener) {
        this.server = server;
        this.port = port;
        this.listener = listener;
    }

    public void invokePingFrame(boolean ping) {
        this.pingFrame = ping;
    }

    public void setNotifyEmptyFrame(boolean notify) {
        this.notifyEmptyFrame = notify;
    }

    public void setPingInterval(int seconds) {
        this.pingInterval = seconds;
    }

    public void setRequestURI(String uri) {
        this.requestURI = uri;
    }

    public void setProxy(String host, int proxyPort, String user, String password) {
        this.proxy = new InetSocketAddress(host, proxyPort);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    private String address() {
        String host = Boolean.getBoolean("wms.nioclient.plain") ? server.replaceFirst("^wss://", "ws://") : server;
        String base = host.matches("^\\w+://.*:\\d+$") ? host : host + ":" + port;
        StringBuilder sb = new StringBuilder(base).append(requestURI);
        char sep = '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    private void fire(java.util.function.Consumer<HttpRequestWrapper> event, String text) {
        HttpRequestWrapper wrapper = new HttpRequestWrapper(address(), new HttpResponse(text, Collections.emptyMap()));
        EventDispatcher.dispatch(() -> event.accept(wrapper));
    }

    public void connect() {
        URI uri = URI.create(address());
        if (!SSLManager.isValidDomain(uri.getHost())) {
            fire(listener::onConnectError, "");
            return;
        }
        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        if (proxy != null) {
            clientBuilder.proxy(ProxySelector.of(proxy));
        }
        WebSocket.Builder builder = clientBuilder.build().newWebSocketBuilder();
        headers.forEach(builder::header);
        builder.buildAsync(uri, new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public void onOpen(WebSocket ws) {
                closed = false;
                fire(listener::onConnect, "");
                ws.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    String frame = text.toString();
                    text.setLength(0);
                    if (!frame.isEmpty() || notifyEmptyFrame) {
                        fire(listener::onResponse, frame);
                    }
                }
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                HttpRequestWrapper wrapper = new HttpRequestWrapper(address(), new HttpResponse("", Collections.emptyMap()));
                EventDispatcher.dispatch(() -> listener.onPongReceived(wrapper, bytes));
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                closed = true;
                stopPinger();
                fire(listener::onDisconnect, "");
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                closed = true;
                stopPinger();
                fire(listener::onResponseError, String.valueOf(error));
            }
        }).whenComplete((ws, error) -> {
            if (error != null) {
                fire(listener::onConnectError, String.valueOf(error));
                return;
            }
            webSocket = ws;
            if (pingFrame) {
                pinger = Executors.newSingleThreadScheduledExecutor();
                pinger.scheduleAtFixedRate(() -> {
                    if (!closed) {
                        ws.sendPing(ByteBuffer.allocate(0));
                        fire(listener::onPingSent, "");
                    }
                }, pingInterval, pingInterval, TimeUnit.SECONDS);
            }
        });
    }

    private synchronized void stopPinger() {
        if (pinger != null) {
            pinger.shutdownNow();
            pinger = null;
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void write(String data) {
        if (webSocket != null && !closed) {
            webSocket.sendText(data, true);
        }
    }

    public void close() {
        stopPinger();
        if (webSocket != null && !closed) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
        closed = true;
    }
}
