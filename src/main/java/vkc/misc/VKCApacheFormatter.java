package vkc.misc;

/**
 * The access log in Apache's common log format: host, ident, auth, [date], "request", status,
 * bytes, from the record's parameter array, as VKCWebDavFormatter writes its entries.
 */
public class VKCApacheFormatter extends VKCWebDavFormatter {
}
