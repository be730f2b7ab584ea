package calvatra;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/** An HTTP request on its way out: its headers and its url-encoded form data. */
public class HttpRequest {

    public final List<Header> headers = new ArrayList<>();
    private final String form;

    public HttpRequest(byte[] form) {
        this.form = new String(form, StandardCharsets.UTF_8);
    }

    /** The decoded value of the first form parameter of that name, or null. */
    public String getParam(String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
