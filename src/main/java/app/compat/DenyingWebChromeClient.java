/*
 * Chrome client that refuses what a page asks of the app: new windows are not created, JavaScript
 * dialogs are cancelled without being shown, file choosers finish empty and permission requests
 * are denied. The empty overrides ignore custom views, focus requests and cancelled or hidden
 * prompts.
 */
package app.compat;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DenyingWebChromeClient extends WebChromeClient {

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog,
                                boolean isUserGesture, Message message) {
    // Returning false tells the WebView no window was created, so the message is never sent.
    return false;
  }

  @Override
  public void onHideCustomView() {
  }

  @Override
  public void onPermissionRequestCanceled(PermissionRequest request) {
  }

  @Override
  public boolean onJsConfirm(WebView view, String url, String message,
                             JsResult result) {
    // Cancelling the result and returning true resolves the dialog as dismissed with no UI shown;
    // a page's confirm then sees false.
    result.cancel();
    return true;
  }

  @Override
  public boolean onJsPrompt(WebView view, String url, String message,
                            String defaultValue, JsPromptResult result) {
    result.cancel();
    return true;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message,
                           JsResult result) {
    result.cancel();
    return true;
  }

  @Override
  public boolean onJsBeforeUnload(WebView view, String url, String message,
                                  JsResult result) {
    result.cancel();
    return true;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
  }

  @Override
  public void onRequestFocus(WebView view) {
  }

  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                         FileChooserParams fileChooserParams) {
    // Returning true obliges the client to call the callback; an empty array completes the chooser
    // with no files selected.
    callback.onReceiveValue(new Uri[0]);
    return true;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    request.deny();
  }

  @Override
  public void onGeolocationPermissionsHidePrompt() {

  }
}
