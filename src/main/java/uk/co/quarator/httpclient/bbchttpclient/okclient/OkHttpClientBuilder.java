/*
 * Builds a BBCHttpClient on top of OkHttp. build assembles an OkHttpClient with an optional cookie
 * jar that forwards to a CookieStorage, and with an interceptor and a DNS lookup that together
 * send a host's requests to a server named by a system property. It then wraps that client in
 * OKClientNetworking with a User-Agent, no decorators, a cached thread pool for the work and the
 * main-thread Handler for results. withCookieStorage must be called before build to have any
 * effect, and each build makes a new client and a new thread pool.
 */
package uk.co.quarator.httpclient.bbchttpclient.okclient;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.quarator.httpclient.BBCHttpClient;
import uk.co.quarator.httpclient.cookies.CookieStorage;
import uk.co.quarator.httpclient.request.BBCHttpRequestDecorator;
import uk.co.quarator.httpclient.useragent.UserAgent;

/**
 * Builds the OkHttp-backed client: requests run on a background pool, callbacks arrive on the
 * main thread, and the User-Agent is the app's package name and version.
 */
public class OkHttpClientBuilder {

    private final Context context;
    /**
     * Null until withCookieStorage is called, and read only by build.
     */
    private CookieStorage cookieStorage;

    public OkHttpClientBuilder(Context context) {
        // Holds the application context so the builder does not keep an activity alive; the
        // fallback covers contexts that return null here.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Without a storage the client keeps no cookies.
     */
    public OkHttpClientBuilder withCookieStorage(CookieStorage cookieStorage) {
        this.cookieStorage = cookieStorage;
        return this;
    }

    public BBCHttpClient build() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        if (cookieStorage != null) {
            okHttpBuilder.cookieJar(new StorageCookieJar(cookieStorage));
        }
        // Both hooks are needed: the interceptor changes the scheme and port, while the DNS lookup
        // makes the unchanged host name resolve to the local server's address.
        okHttpBuilder.addInterceptor(OkHttpClientBuilder::toLocalHost).dns(OkHttpClientBuilder::lookUp);
        // A cached pool creates threads as requests need them and drops idle ones after a minute;
        // posting to the main-looper Handler delivers results on the main thread.
        return new OKClientNetworking(okHttpBuilder.build(),
                new UserAgent(context.getPackageName(), appVersion()),
                Collections.<BBCHttpRequestDecorator>emptyList(),
                Executors.newCachedThreadPool()::execute,
                new Handler(Looper.getMainLooper())::post,
                null);
    }

    /**
     * The setting "httpclient.host.&lt;host&gt;" (a system property, e.g. http://127.0.0.1:8790) sends the requests
     * for that host to the server it names, path and query kept; hosts without it are asked as they are. The host
     * name stays in the URL (it resolves to the server's address), so cookies are kept for the host the code names.
     */
    private static Response toLocalHost(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Looks up the setting by the host as requested, before any rewrite.
        HttpUrl to = localServer(request.url().host());
        if (to == null) {
            return chain.proceed(request);
        }
        // If the setting names an http server on port 8790, an https request on port 443 is
        // rebuilt as http on 8790 with host, path and query unchanged; if the setting names no
        // port, HttpUrl fills in the scheme's default, 80 for http.
        HttpUrl url = request.url().newBuilder().scheme(to.scheme()).port(to.port()).build();
        // Only the URL changes; newBuilder carries over the method, headers and body.
        return chain.proceed(request.newBuilder().url(url).build());
    }

    private static List<InetAddress> lookUp(String host) throws UnknownHostException {
        HttpUrl to = localServer(host);
        // Resolves the setting's host instead of the requested one, so the unchanged host name in
        // the URL connects to the local server; with no setting this is the system resolver.
        return Dns.SYSTEM.lookup(to == null ? host : to.host());
    }

    /** The server the setting names for the host, or null. */
    private static HttpUrl localServer(String host) {
        // Read on every request and lookup, so the property can be set or cleared while the app
        // runs.
        String local = System.getProperty("httpclient.host." + host);
        // HttpUrl.get throws IllegalArgumentException on a malformed value, which then comes out
        // of the interceptor or the lookup.
        return local == null ? null : HttpUrl.get(local);
    }

    private String appVersion() {
        try {
            // versionName can be null when the package declares none, and the User-Agent then ends
            // in "null".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives a User-Agent of the package name followed by "/unknown" instead of failing
            // build.
            return "unknown";
        }
    }

    /**
     * Reads and writes cookies through the storage, one Set-Cookie value at a time.
     */
    private static final class StorageCookieJar implements CookieJar {

        private final CookieStorage storage;

        StorageCookieJar(CookieStorage storage) {
            this.storage = storage;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each cookie is written on its own, with the full request URL; Cookie.toString
            // renders the Set-Cookie form, attributes included.
            for (Cookie cookie : cookies) {
                storage.setCookie(url.toString(), cookie.toString());
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            String header = storage.getCookie(url.toString());
            List<Cookie> cookies = new ArrayList<>();
            // Null means no cookies; an empty list, not null, goes back to OkHttp.
            if (header == null) {
                return cookies;
            }
            // Splits "a=1; b=2" into "a=1" and "b=2", and parses each as a Set-Cookie for this
            // URL, so it takes this host as its domain, the default path and no expiry.
            for (String pair : header.split(";")) {
                Cookie cookie = Cookie.parse(url, pair.trim());
                // Cookie.parse returns null for a pair it rejects, such as one with no '=' or an
                // empty name; such pairs are dropped rather than failing the request.
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        }
    }
}
