/*
 * Stand-in for the mini-program platform servers that cannot be reached from here:
 * api.weixin.qq.com, developer.toutiao.com, openapi.baidu.com and openapi.alipay.com.
 * It listens on localhost as an HTTP proxy that answers CONNECT by tunnelling to its own HTTPS
 * server (key and self-signed certificate in stubs/platform.p12), which hands out tokens to the
 * apps registered in stubs/platform.properties and answers real QR codes drawn with ZXing.
 * A JVM is pointed at it with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT
 * -Djavax.net.ssl.trustStore=stubs/platform.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 */
package platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformStub {

    private static final Properties APPS = new Properties();
    /** token -> the source it was handed out for */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Alipay QR images by id, served at the qr_code_url of the gateway's answer */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
        System.out.println("platform stand-in listening on localhost:" + port);
    }

    /**
     * Starts the HTTPS server and the proxy in front of it; port 0 takes a free one.
     * @return the proxy's port
     */
    public static int start(int port) throws Exception {
        try (InputStream in = new FileInputStream("stubs/platform.properties")) {
            APPS.load(in);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/platform.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", PlatformStub::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return proxy.getLocalPort();
    }

    /**
     * Reads the CONNECT request, then pipes bytes both ways between the client and the HTTPS server.
     */
    private static void tunnel(Socket client, int httpsPort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes());
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                } catch (Exception ignored) {
                    // the other direction closes both sockets
                }
            }).start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (Exception ignored) {
            // a client that goes away ends its tunnel
        }
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (host + exchange.getRequestURI().getPath()) {
                // Unlike WeChat's token endpoint, which refuses a request without
                // grant_type=client_credential, this one ignores grant_type and checks only appid
                // and secret.
                case "api.weixin.qq.com/cgi-bin/token" -> token(exchange, "WECHAT", params.get("appid"), params.get("secret"));
                case "developer.toutiao.com/api/apps/token" -> token(exchange, "DOUYIN", params.get("appid"), params.get("secret"));
                case "openapi.baidu.com/oauth/2.0/token" -> token(exchange, "BAIDU", params.get("client_id"), params.get("client_secret"));
                case "api.weixin.qq.com/wxa/getwxacodeunlimit" -> wechatQrCode(exchange, params.get("access_token"), JSON.parseObject(body));
                case "developer.toutiao.com/api/apps/qrcode" -> {
                    JSONObject json = JSON.parseObject(body);
                    qrCode(exchange, "DOUYIN", json.getString("access_token"),
                            URLDecoder.decode(json.getString("path"), StandardCharsets.UTF_8), json.getIntValue("width"));
                }
                case "openapi.baidu.com/rest/2.0/smartapp/qrcode/getunlimited" -> {
                    Map<String, String> fields = form(body);
                    qrCode(exchange, "BAIDU", fields.get("access_token"), fields.get("path"), Integer.parseInt(fields.get("width")));
                }
                case "openapi.alipay.com/gateway.do" -> {
                    params.putAll(form(body));
                    alipayGateway(exchange, params);
                }
                default -> {
                    byte[] image = IMAGES.get(host + exchange.getRequestURI().getPath());
                    send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands a fresh token to a registered app; a wrong id or secret gets the error fields its caller reads.
     */
    private static void token(HttpExchange exchange, String source, String appId, String secret) throws Exception {
        JSONObject json = new JSONObject();
        if (!Objects.equals(appId, APPS.getProperty(source + ".app-id"))
                || !Objects.equals(secret, APPS.getProperty(source + ".secret-key"))) {
            json.put("BAIDU".equals(source) ? "error" : "errcode", 40013);
            json.put("BAIDU".equals(source) ? "error_description" : "errmsg", "invalid appid or secret");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens here stay valid until the process ends, unlike WeChat's, which lapse after
            // the 7200 seconds its expires_in reports.
            TOKENS.put(token, source);
            json.put("access_token", token);
            json.put("expires_in", 7200);
        }
        send(exchange, 200, "application/json", json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * WeChat answers its errors with status 200 and a JSON body; the scene holds at most 32 characters.
     */
    private static void wechatQrCode(HttpExchange exchange, String token, JSONObject json) throws Exception {
        String scene = json.getString("scene");
        String error = !"WECHAT".equals(TOKENS.get(token)) ? "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}"
                : scene != null && scene.length() > 32 ? "{\"errcode\":40169,\"errmsg\":\"invalid length for scene\"}" : null;
        if (error != null) {
            send(exchange, 200, "application/json", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = json.getString("page") + (scene == null ? "" : "?scene=" + scene);
        send(exchange, 200, "image/png", png(text, json.getIntValue("width")));
    }

    private static void qrCode(HttpExchange exchange, String source, String token, String path, int width) throws Exception {
        if (!source.equals(TOKENS.get(token))) {
            send(exchange, 401, "application/json", "{\"errcode\":40001,\"errmsg\":\"invalid access_token\"}".getBytes());
            return;
        }
        send(exchange, 200, "image/png", png(path, width));
    }

    /**
     * Checks the request's RSA2 signature with the registered app's public key, then answers the
     * method's response node signed with the platform's private key.
     */
    private static void alipayGateway(HttpExchange exchange, Map<String, String> params) throws Exception {
        String method = params.get("method");
        String charset = params.get("charset");
        JSONObject node = new JSONObject(true);
        if (!"alipay.open.app.qrcode.create".equals(method)) {
            alipayError(node, "isv.invalid-method", "invalid method");
        } else if (!APPS.getProperty("ALIPAY.app-id").equals(params.get("app_id"))) {
            alipayError(node, "isv.invalid-app-id", "invalid app_id");
        } else if (!AlipaySignature.rsaCheckV2(new HashMap<>(params), APPS.getProperty("ALIPAY.public-key"), charset, params.get("sign_type"))) {
            alipayError(node, "isv.invalid-signature", "invalid signature");
        } else {
            JSONObject biz = JSON.parseObject(params.get("biz_content"));
            String query = biz.getString("query_param");
            String path = "/qrcode/" + UUID.randomUUID() + ".png";
            IMAGES.put("openapi.alipay.com" + path, png(biz.getString("url_param") + (query == null ? "" : "?query_param=" + query), 430));
            node.put("code", "10000");
            node.put("msg", "Success");
            node.put("qr_code_url", "https://openapi.alipay.com" + path);
        }
        String content = node.toJSONString();
        String sign = AlipaySignature.rsaSign(content, APPS.getProperty("platform.private-key"), charset, "RSA2");
        String body = "{\"" + (method == null ? "error" : method.replace('.', '_')) + "_response\":" + content + ",\"sign\":\"" + sign + "\"}";
        send(exchange, 200, "application/json;charset=" + charset, body.getBytes(charset));
    }

    private static void alipayError(JSONObject node, String subCode, String subMsg) {
        node.put("code", "40002");
        node.put("msg", "Invalid Arguments");
        node.put("sub_code", subCode);
        node.put("sub_msg", subMsg);
    }

    /**
     * A QR code of the text, no smaller than 280 pixels so that it decodes.
     */
    private static byte[] png(String text, int width) throws Exception {
        int size = Math.max(width, 280);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8")), "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
