/*
 * Sends HTTP requests through one shared OkHttpClient, whose interceptor can point every call at
 * another server, and reduces each reply to its body text or null. getData posts a form, and send
 * is the common path that SoapHelper also uses with its own request.
 */
package jp.co.melsalor.salonapps.common;

import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** アプリ共通のHTTPクライアント */
public class HttpHelper {

    /**
     * システムプロパティ salonapps.server (例 http://localhost:8080) があれば、
     * 全リクエストのスキーム・ホスト・ポートをそれに置き換える (パスとクエリはそのまま)。
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(chain -> {
        Request request = chain.request();
        // The property is read on each request, so setting it at run time affects later calls.
        String server = System.getProperty("salonapps.server");
        if (server == null || server.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl base = HttpUrl.parse(server);
        HttpUrl url = request.url().newBuilder()
                .scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }).build();

    /** フォームをPOSTし、成功時はレスポンス本文、失敗時はnullを返す */
    public static String getData(String url, FormBody.Builder body) {
        return send(new Request.Builder().url(url).post(body.build()).build());
    }

    static String send(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status gives null just as an IOException does, so callers can't tell the
            // two apart; try-with-resources closes the response either way.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            Log.d("HttpHelper", e.toString());
            return null;
        }
    }
}
