package calvatra;

import java.util.List;

import org.apache.http.Header;

/** Settings for requests: the extra headers each one carries. */
public class RequestConfig {

    private final List<Header> headers;

    public RequestConfig(List<Header> headers) {
        this.headers = headers;
    }

    public List<Header> getHeaders() {
        return headers;
    }
}
