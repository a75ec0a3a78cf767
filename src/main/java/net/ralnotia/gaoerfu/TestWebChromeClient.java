/*
 * A WebChromeClient subclass that keeps the client it is given in a final field and overrides no
 * WebChromeClient methods.
 */
package net.ralnotia.gaoerfu;

import android.webkit.WebChromeClient;

public class TestWebChromeClient extends WebChromeClient {

    private final WebChromeClient mWrappedClient;

    public TestWebChromeClient(WebChromeClient wrappedClient) {
        mWrappedClient = wrappedClient;
    }
}
