package dc;

/** Sees each request before it goes; it may change its url, headers or body. */
public interface RequestInterceptor {
    void intercept(HttpClient.Request request);
}
