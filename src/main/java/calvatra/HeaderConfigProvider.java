package calvatra;

/** A request config that provides the config of the headers to add. */
public interface HeaderConfigProvider {

    RequestConfig getHeaderConfig();
}
