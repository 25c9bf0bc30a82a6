/*
 * Supplies URLs to preload; the constants name the html, css and js resource types.
 */
package com.bytedance.news.preload.cache.api;

import java.util.List;

public interface IPreLoadData {

    String TYPE_HTML = "html";
    String TYPE_CSS = "css";
    String TYPE_JS = "js";

    List<String> getUrls();

}
