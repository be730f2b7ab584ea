package calvatra;

import java.lang.reflect.Method;

/** An RPC call to send: the interface method, its timeout, host and encoded data. */
public class BaseRequest {

    public final Method method;
    public final int timeout;
    public final String host;
    public final byte[] data;
    public final String contentType;
    /** Whether data is sent as the body. */
    public final boolean body;

    public BaseRequest(Method method, int timeout, String host, byte[] data, String contentType, boolean body) {
        this.method = method;
        this.timeout = timeout;
        this.host = host;
        this.data = data;
        this.contentType = contentType;
        this.body = body;
    }
}
