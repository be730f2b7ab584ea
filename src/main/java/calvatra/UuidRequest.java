/*
 * Builds a form-encoded request whose attachHeaders adds a random uuid header and records that
 * uuid for three known operation types. It then appends the headers from the config. The config is
 * cast to HeaderConfigProvider, so a config that does not implement it fails with
 * ClassCastException when headers are attached.
 */
package calvatra;

import com.dtf.face.log.RecordService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class UuidRequest extends BaseRequest {

    public RequestConfig config;
    public UuidRequest(final RequestConfig config, final Method method, final int timeout, final String host
            , final byte[] data, boolean body) {
        super(method, timeout, host, data, "application/x-www-form-urlencoded", body);
        this.config = config;
    }

    // Tags the request with a fresh uuid, records it per operation type and appends the configured headers.
    public final void attachHeaders(HttpRequest req) {
        String uuid = UUID.randomUUID().toString();
        Header header = new BasicHeader("uuid", uuid);
        req.headers.add(header);
        // Any other value, or a missing parameter, still gets the uuid header but leaves the
        // record service untouched.
        String operationType = req.getParam("operationType");

        if ("com.zoloz.zhub.zim.init.json".equals(operationType)) {
            RecordService.getInstance().setInitUUID(uuid);
        } else if ("com.zoloz.zhub.zim.verify.json".equals(operationType)) {
            RecordService.getInstance().setVerifyUUID(uuid);
        } else if ("com.zoloz.zhub.zim.ocr.json".equals(operationType)) {
            RecordService.getInstance().setOcrUUID(uuid);
        }

        List<Header> headers = ((HeaderConfigProvider) config).getHeaderConfig().getHeaders();
        // A null or empty header list adds nothing beyond the uuid header.
        if (headers!=null&&!headers.isEmpty()){
            for (Header head : headers) {
                req.headers.add(head);
            }
        }
    }
}
