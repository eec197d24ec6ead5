/*
 * A WebView-based rich text editor that loads an HTML editor page from the app assets, sends it
 * commands as JavaScript strings and receives its state and text back through a JavaScript
 * interface object. Commands go through exec, which re-posts itself every 100 ms until the page
 * finishes loading and isReady turns true. HTML set from Java is cleaned with a jsoup whitelist
 * and pushed by execSetHtml. HTML reported by the page arrives in callback, where it is
 * URL-decoded, split and passed to listeners and LiveData fields. getInnerText keeps the text
 * under MAX_CHAR_LIMIT by rolling back to previousHtml. LiveData values are set through
 * runOnUiThread on the context cast to AppCompatActivity, so the view must be hosted in one.
 */
package com.qualera.tully.redesign.ui.view.richTextView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.qualera.tully.Utils.EscapeUtils;
import com.qualera.tully.Utils.ReactEventHelper;
import com.qualera.tully.Utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class RichWebView extends WebView {

  /**
   * Splits a decoded callback payload into up to five fields in this order: state, default state,
   * selection position, save-state path and HTML contents.
   */
  private static final String CALLBACK_SEPARATOR = "~!~!~!";
  private static final String JAVA_SCRIPT_INTERFACE_NAME = "JSInterface";
  private static final String SETUP_HTML = "file:///android_asset/editor.html";
  /**
   * Compared with the page's inner text length in getInnerText and with the jsoup text length of
   * reported HTML in handleCallback.
   */
  private static final int MAX_CHAR_LIMIT = 50000;
  /**
   * Posted to liveLastWordText when the editor's text, ignoring newlines, is empty.
   */
  static final String REMOVE_DATA = "REMOVE_DATA";

  private AfterInitialLoadListener mLoadListener;
  private ScrollListener mScrollListener;
  private OnStateChangeListener mStateChangeListener;
  private OnRhymeModeActivation onRhymeModeActivationListener;

  /**
   * Starts as jsoup's simple-text list and is widened in makeWhiteListTags; setHtml strips every
   * tag or attribute not allowed here.
   */
  Whitelist whitelist = Whitelist.simpleText();

  public interface ScrollListener {
    void onScrollTo(int contents);
  }

  public interface AfterInitialLoadListener {
    void onAfterInitialLoad(boolean isReady);
  }

  public interface OnStateChangeListener {
    void onStateChanged(String text, List<Type> types, StateType stateType, int mActivateColor, int mActivateFontSize);

    void onColorChanged(int mActivateColor, int mActivateFontSize);

    void selectionStart(boolean isStart);
  }

  public interface OnRhymeModeActivation {
    void lastWordOfRhyme(String lastWord);
  }

  protected EditorWebViewClient createWebviewClient() {
    return new EditorWebViewClient();
  }

  /**
   * mContents is the current HTML; setHtml, setHtmlAndPath, callback field 4 and placeHolderAdded
   * replace it, and getInnerText can roll it back.
   */
  private String mSaveStatePath = "", mContents;
  public String simpleText = "";

  /**
   * Each pair exposes one MutableLiveData object through a read-only LiveData field, so only this
   * class can set values.
   */
  private MutableLiveData<String> _innerLiveText = new MutableLiveData<String>();
  public LiveData<String> liveText = this._innerLiveText;

  private MutableLiveData<String> _innerhtmlLiveText = new MutableLiveData<String>();
  public LiveData<String> livehtmlText = this._innerhtmlLiveText;

  /**
   * Set to true only by setFontSizeLevel, setBold and setItalic.
   */
  private MutableLiveData<Boolean> _changed = new MutableLiveData<Boolean>();
  public LiveData<Boolean> liveChanged = this._changed;

  private MutableLiveData<String> _innerLastWordLiveText = new MutableLiveData<String>();
  public LiveData<String> liveLastWordText = this._innerLastWordLiveText;

  /**
   * Stays false until onPageFinished sees SETUP_HTML; exec and execSetHtml wait on it.
   */
  private boolean isReady = false;
  private Context mContext;
  /**
   * -1 means the page has not yet reported a color or font size; both are passed to every state
   * and color callback.
   */
  private int activateColor = -1, activateFontSize = -1;

  /**
   * previousHtml is the rollback target for the length limit, and oldTextCount is the trimmed
   * length of the last accepted text.
   */
  private String previousHtml = "";
  private int oldTextCount;
  private boolean isDisable;

  public enum Type {
    BOLD,
    ITALIC,
    UNDERLINE,
    FORECOLOR,
    HILITECOLOR,
    UNORDEREDLIST,
    ORDEREDLIST,
    IMAGE,
    FONTSIZE,
    JUST_LEFT,
    JUST_RIGHT,
    JUST_CENTER, STRIKE
  }

  public interface GetSelectedText {
    void onSelectedText(String text);
  }

  public interface GetSimpleText {
    void onSimpleText(String text);
  }

  public interface GetSelectedPoint {
    void onSelectedPoint(Rect rect);
  }

  /**
   * Horizontal flings longer than 100 px and faster than 800 px/s are consumed, which keeps them
   * from the WebView; upward flings are consumed only at the bottom, and downward flings hide the
   * keyboard.
   */
  private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
      if (e1 == null || e2 == null) {
        return false;
      }
      if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
        return false;
      } else {
        try {

          // right to left swipe
          if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
            return true;
          }

          // left to right swipe
          if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
            return true;
          }

          // bottom to top swipe, consumed only when scrolled to the end
          if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {
            int deltaY = RichWebView.this.getScrollY();
            // Scale times the overflow gives the largest scroll offset; with scale 1.0, content
            // height 2000 and view height 800, endY is 1200, so scrollY of 1200 or more counts as
            // the end.
            float endY = RichWebView.this.getScale()
                * (RichWebView.this.getContentHeight() - RichWebView.this.getHeight());
            if (deltaY >= endY) {
              return true;
            }
          }
          // top to bottom swipe hides the keyboard
          else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
            // The cast needs an Activity context; a failing cast is caught below and the fling is
            // not consumed.
            Utils.hideKeyboard((Activity) mContext);
            return true;
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
        return false;
      }
    }
  }

  public RichWebView(Context context) {
    this(context, null);
  }

  public RichWebView(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.webViewStyle);
  }

  /**
   * Order matters: the whitelist is ready before any setHtml, the interface is added before the
   * page loads so the page can reach JSInterface, and the gesture detector exists before
   * onTouchEvent uses it. The exec calls from applyAttributes wait until the page is ready.
   */
  @SuppressLint("SetJavaScriptEnabled") public RichWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.mContext = context;
    makeWhiteListTags();
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);

    getSettings().setJavaScriptEnabled(true);
    // Asset URLs such as SETUP_HTML still load with file access turned off.
    getSettings().setAllowFileAccess(false);

    addJavascriptInterface(new EditorJavaScriptInterface(), JAVA_SCRIPT_INTERFACE_NAME);

    setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        Log.d("WebView", cmsg.message());
        return super.onConsoleMessage(cmsg);
      }
    });

    // A replacement client from a subclass must still set isReady, or exec and execSetHtml keep
    // re-posting every 100 ms.
    setWebViewClient(createWebviewClient());
    loadUrl(SETUP_HTML);

    setGestureDetector(
        new GestureDetector(new CustomeGestureDetector()));

    applyAttributes(context, attrs);
  }

  /**
   * Adds list, paragraph and inline tags, with style and text-align attributes, so formatting made
   * in the editor survives cleaning in setHtml.
   */
  private void makeWhiteListTags() {
    whitelist.addTags("strike", "span", "font", "style", "div", "li", "ol", "ul", "br", "p");
    whitelist.addAttributes("font", "size", "style", "color");
    whitelist.addAttributes("span", "style", "text-align");
    whitelist.addAttributes("div", "style", "text-align");
    whitelist.addAttributes("li", "style", "text-align");
    whitelist.addAttributes("ol", "style", "text-align");
    whitelist.addAttributes("ul", "style", "text-align");

    whitelist.addAttributes("b", "style", "text-align");
    whitelist.addAttributes("i", "style", "text-align");
    whitelist.addAttributes("u", "style", "text-align");
    whitelist.addAttributes("strike", "style", "text-align");
    whitelist.addAttributes("em", "style", "text-align");
    whitelist.addAttributes("strong", "style", "text-align");
    whitelist.addAttributes("p", "style", "text-align");
  }

  public void setStateChangeListener(OnStateChangeListener listener) {
    this.mStateChangeListener = listener;
  }

  public void setOnRhymeModeActivationListener(OnRhymeModeActivation listener) {
    this.onRhymeModeActivationListener = listener;
  }

  public void setOnInitialLoadListener(AfterInitialLoadListener listener) {
    this.mLoadListener = listener;
  }

  public void setScrollListener(ScrollListener listener) {
    this.mScrollListener = listener;
  }

  /**
   * These methods are called from the page on a WebView background thread, which is why LiveData
   * updates go through runOnUiThread; listeners are called directly on that thread.
   */
  public class EditorJavaScriptInterface {

    @JavascriptInterface
    public void callback(String entity) {
      if (TextUtils.isEmpty(entity)) {
        return;
      }
      String decode;
      try {
        // The page URL-encodes its payload; a decoding error drops the callback.
        decode = URLDecoder.decode(entity, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        return;
      }
      RichWebView.this.handleCallback(decode);
    }

    @JavascriptInterface
    public void getInnerText(String innerText) {
      try {
        // Rejects text only when it is over the limit and longer than the last accepted text. With
        // oldTextCount 49990, an input of 50001 characters is rejected; with 50010 from a loaded
        // document, an input of 50005 is accepted so the user can shorten it. The first check uses
        // the untrimmed length and the second the trimmed one.
        if (innerText.length() > MAX_CHAR_LIMIT && oldTextCount < innerText.trim().length()) {
          Utils.hideKeyboard((Activity) getContext());
          // Restores the last accepted HTML and pushes it back to the page.
          mContents = previousHtml;
          execSetHtml();
          Toast.makeText(getContext(), "Max character limit " + MAX_CHAR_LIMIT, Toast.LENGTH_LONG).show();
        } else {
          simpleText = innerText.trim();
          ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerLiveText.setValue(simpleText));
          // mContents now holds the HTML from the latest callback, which becomes the next rollback
          // target.
          previousHtml = mContents;
        }
        // Only newlines are removed, so text of just spaces does not count as empty.
        if (innerText.replace("\n", "").isEmpty()) {
          ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerLastWordLiveText.setValue(REMOVE_DATA));
        }
        // This is updated on both paths. After a rejection simpleText still holds the last
        // accepted text, until the rolled-back page reports its own length (execSetHtml).
        oldTextCount = simpleText.length();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public void fontColor(String color) {
      if (TextUtils.isEmpty(color)) {
        return;
      }
      try {
        // The page sends hex digits without '#'; input that Color.parseColor rejects throws, is
        // caught, and leaves activateColor unchanged.
        color = "#" + color;
        activateColor = Color.parseColor(color);
        if (mStateChangeListener != null) {
          mStateChangeListener.onColorChanged(activateColor, activateFontSize);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public void fontSize(String fontSize) {
      if (TextUtils.isEmpty(fontSize)) {
        return;
      }
      try {
        // A value that is not an integer is caught and the previous size is kept.
        activateFontSize = Integer.parseInt(fontSize);
        if (mStateChangeListener != null) {
          mStateChangeListener.onColorChanged(activateColor, activateFontSize);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface public void selectionStart(String isStart) {
      // Any value other than "true" in any letter case gives false.
      boolean start = Boolean.parseBoolean(isStart);
      if (mStateChangeListener != null) {
        mStateChangeListener.selectionStart(start);
      }
    }

    @JavascriptInterface
    public void textCopy() {
      // Copies are reported to analytics only while the editor is disabled.
      if (isDisable) {
        ReactEventHelper.sendEventAnalytics("Collab_Copy", null);
      }
    }

    @JavascriptInterface
    public void lastWordOfLyrics(String lastWord) {
      if (onRhymeModeActivationListener != null) {
        onRhymeModeActivationListener.lastWordOfRhyme(lastWord);
      }
      ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerLastWordLiveText.setValue(lastWord));
    }


    @JavascriptInterface
    public void placeHolderAdded() {
      // Both the HTML and the plain text are cleared when the page shows its placeholder.
      mContents = "";
      ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerhtmlLiveText.setValue(mContents));
      simpleText = "";
      ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerLiveText.setValue(simpleText));
    }

  }

  /**
   * Callback呼び出しがあった時
   *
   * @param url decoded callback string
   */
  private void handleCallback(String url) {
    // Example: "BOLD,ITALIC~!~!~!~!~!~!12.5~!~!~!p~!~!~!<b>x</b>" gives state "BOLD,ITALIC", an
    // empty default state, selection "12.5", path "p" and contents "<b>x</b>". split drops
    // trailing empty fields, so a shorter payload leaves the later fields at their defaults.
    String[] callbackArray = url.split(CALLBACK_SEPARATOR);
    String state = "", defaultState = "", selectionStart = "";
    if (callbackArray.length > 0) {
      state = callbackArray[0];
    }
    if (callbackArray.length > 1) {
      defaultState = callbackArray[1];
    }
    if (callbackArray.length > 2) {
      selectionStart = callbackArray[2];
    }
    if (callbackArray.length > 3) {
      // The save path and the contents change only when their fields are present.
      mSaveStatePath = callbackArray[3];
    }
    if (callbackArray.length > 4) {
      mContents = callbackArray[4];
      try {
        // mContents is stored regardless, but liveHtmlText is updated only while the text is under
        // the limit.
        if (Jsoup
            .parse(mContents)
            .text().length() < MAX_CHAR_LIMIT) {
          ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerhtmlLiveText.setValue(mContents));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (!TextUtils.isEmpty(selectionStart)) {
      if (mScrollListener != null) {
        // The position is parsed as a float and truncated, so "12.7" scrolls to 12.
        mScrollListener.onScrollTo((int) Float.parseFloat(selectionStart));
      }
    }
    List<Type> types = new ArrayList<>();

    // A type is active when its name occurs anywhere in the state string; the list follows the
    // order of Type.values.
    for (Type type : Type.values()) {
      if (TextUtils.indexOf(state, type.name()) != -1) {
        types.add(type);
      }
    }
    // Two reports per callback: the current state as ALLOW, then the default state as ENABLE, each
    // with the last color and font size.
    if (mStateChangeListener != null) {
      mStateChangeListener.onStateChanged(state, types, StateType.ALLOW, activateColor, activateFontSize);
    }

    List<Type> def_types = new ArrayList<>();
    for (Type type : Type.values()) {
      if (TextUtils.indexOf(defaultState, type.name()) != -1) {
        def_types.add(type);
      }
    }
    if (mStateChangeListener != null) {
      mStateChangeListener.onStateChanged(defaultState, def_types, StateType.ENABLE, activateColor,
          activateFontSize);
    }
  }

  public void getSelectedText(final GetSelectedText getSelectedText) {
    // evaluateJavascript returns a JSON value, so a string comes back in quotes; only the outer
    // pair is removed.
    evaluateJavascript("window.getSelection().toString()", s -> {
      if (s != null) {
        getSelectedText.onSelectedText(s.replaceAll("^\"|\"$", ""));
      }
    });
  }

  public void getSimpleText(final GetSimpleText getSelectedText) {
    evaluateJavascript("javascript:RE.getText();", s -> {
      if (s != null) {
        // The regex matches a backslash followed by n, turning the escaped newlines of the JSON
        // string into real ones.
        getSelectedText.onSimpleText(s.replaceAll("^\"|\"$", "").replaceAll("\\\\n", "\n"));
      }
    });
  }

  public void getSelectedPoint(final GetSelectedPoint getSelectedPoint) {
    evaluateJavascript("javascript:RE.selectedPosition();", s -> {
      // Expects four comma-separated numbers in the order left, top, bottom, right, each rounded
      // to an int.
      String[] split = s.replaceAll("^\"|\"$", "").split(",");
      Rect rect = new Rect();
      rect.left = Math.round(Float.parseFloat(split[0]));
      rect.top = Math.round(Float.parseFloat(split[1]));
      rect.bottom = Math.round(Float.parseFloat(split[2]));
      rect.right = Math.round(Float.parseFloat(split[3]));
      getSelectedPoint.onSelectedPoint(rect);
    });
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    final int[] attrsArray = new int[]{
        android.R.attr.gravity
    };

    TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray);

    // NO_ID is -1 and matches no case, so without the attribute nothing is sent. Only exact values
    // match; a combined value such as LEFT|TOP matches none.
    int gravity = ta.getInt(0, NO_ID);
    switch (gravity) {
      case Gravity.CENTER_HORIZONTAL:
        exec("javascript:RE.setTextAlign(\"center\")");
        break;
      case Gravity.LEFT:
        exec("javascript:RE.setTextAlign(\"left\")");
        break;
      case Gravity.RIGHT:
        exec("javascript:RE.setTextAlign(\"right\")");
        break;
      case Gravity.TOP:
        exec("javascript:RE.setVerticalAlign(\"top\")");
        break;
      case Gravity.BOTTOM:
        exec("javascript:RE.setVerticalAlign(\"bottom\")");
        break;
      case Gravity.CENTER_VERTICAL:
        exec("javascript:RE.setVerticalAlign(\"middle\")");
        break;
      case Gravity.CENTER:
        exec("javascript:RE.setVerticalAlign(\"middle\")");
        exec("javascript:RE.setTextAlign(\"center\")");
        break;
    }

    ta.recycle();
  }

  public class EditorWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, final String url) {
      // A later page finish for any other URL sets isReady back to false, which pauses exec until
      // the setup page finishes again.
      RichWebView.this.isReady = url.equalsIgnoreCase(SETUP_HTML);

      if (mLoadListener != null) {
        mLoadListener.onAfterInitialLoad(isReady);
      }
    }

  }

  /**
   * タッチ時のイベント処理
   */
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // When the gesture detector consumes an event, the WebView never receives it.
    return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
  }

  public void setEnable(boolean enable) {
    // isDisable changes at once, so replace and add stop immediately, while the page is disabled
    // only after 200 ms.
    this.isDisable = !enable;
    if (enable) {
      exec("javascript:RE.setContainerEnable();");
    } else {
      postDelayed(() -> exec("javascript:RE.setContainerDisable();"), 200);
    }
  }

  public enum StateType {
    ENABLE, ALLOW
  }

  /**
   * Set in the constructor; onTouchEvent uses it without a null check.
   */
  private GestureDetector gestureDetector;

  public void setGestureDetector(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  /**
   * Example: "\"a\nb\"" loses its outer quotes, becomes "a</br>b", which the HTML parser reads as
   * a line break, and is then cleaned through the whitelist.
   */
  public void setHtml(String contents) {
    if (contents == null) {
      contents = "";
    }
    mContents = contents;
    mContents = mContents.replaceAll("^\"|\"$", "");
    try {
      mContents = mContents.replace("\n", "</br>");
      // If cleaning throws, mContents keeps the uncleaned, quote-stripped text and is still sent
      // to the page.
      mContents = Jsoup.clean(mContents, "", whitelist, new Document.OutputSettings().prettyPrint(false));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // previousHtml is the rollback target for the length limit in getInnerText, so it takes the
    // cleaned contents that the editor shows.
    previousHtml = mContents;
    try {
      if (Jsoup
          .parse(mContents)
          .text() == null) {
        return;
      }
      ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerhtmlLiveText.setValue(mContents));
    } catch (Exception e) {
      e.printStackTrace();
    }
    execSetHtml();
  }

  public void getInnerText() {
    // Calls the page's global getText through a javascript: URL rather than evaluateJavascript.
    loadUrl("javascript:(function () { getText();})()");
  }

  /**
   * Unlike setHtml, the HTML is neither cleaned nor stored as previousHtml.
   */
  public void setHtmlAndPath(String html, String path) {
    if (html == null) {
      html = "";
    }
    if (path == null) {
      path = "";
    }
    mContents = html;
    try {
      ((AppCompatActivity) (mContext)).runOnUiThread(() -> _innerhtmlLiveText.setValue(mContents));
    } catch (Exception e) {
      e.printStackTrace();
    }
    mSaveStatePath = path;
    execSetHtml();
  }

  /**
   * Polls every 100 ms until the page is ready, then sends mContents and the save path together.
   */
  private void execSetHtml() {
    try {
      if (!isReady) {
        postDelayed(new Runnable() {
          @Override public void run() {
            execSetHtml();
          }
        }, 100);
      } else {
        // Encoding the HTML and escaping the path keep quotes or newlines in either from breaking
        // the single-quoted JavaScript literals.
        final String tmpContents = EscapeUtils.encodeURIComponent(mContents);
        post(() -> {
          // load is called directly because readiness was just checked; the placeholder update
          // goes through exec.
          load("javascript:RE.setHtmlAndPath('" + tmpContents + "','" + escapeJsString(mSaveStatePath) + "');");
          exec("javascript:RE.updatePlaceholder();");
          // The loaded text's length is what the limit in getInnerText compares the next edit with,
          // so a document loaded over the limit can still be shortened.
          getSimpleText(text -> oldTextCount = text.trim().length());
        });
      }
    } catch (Exception e) {
      Log.e("TAGGGG", "hear calll");
    }
  }

  public String getHtml() {
    return mContents == null ? "" : mContents;
  }

  public void setFontSizeLevel(int size) {
    _changed.setValue(true);
    // The int is inserted as text inside the quotes.
    exec("javascript:RE.setFontSize('" + size + "');");
  }

  public String getSaveStatePath() {
    return mSaveStatePath == null ? "" : mSaveStatePath;
  }

  public void setEditorHeight(int px) {
    exec("javascript:RE.setHeight('" + px + "px');");
  }

  public void setEditorFontColor(int color) {
    String hex = convertHexColorString(color);
    exec("javascript:RE.setBaseTextColor('" + hex + "');");
  }

  @Override
  public void setPadding(int left, int top, int right, int bottom) {
    super.setPadding(left, top, right, bottom);
    // Padding is also sent to the page as CSS pixels; before the page is ready, exec holds the
    // command.
    exec("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" + bottom + "px');");
  }

  public void setPlaceholder(String placeholder) {
    exec("javascript:RE.setPlaceholder('" + escapeJsString(placeholder) + "');");
  }

  public void setBold() {
    _changed.setValue(true);
    Log.d("webview", "Bold call");
    exec("javascript:RE.setBold();");
  }

  public void setStrikeThrough() {
    exec("javascript:RE.setStrikeThrough();");
  }

  public void setItalic() {
    _changed.setValue(true);
    exec("javascript:RE.setItalic();");
  }

  public void setUnderline() {
    exec("javascript:RE.setUnderline();");
  }

  public void setBullets() {
    exec("javascript:RE.setBullets();");
  }

  public void setNumbers() {
    exec("javascript:RE.setNumbers();");
  }

  public void setAlignmentLeft() {
    exec("javascript:RE.setJustifyLeft();");
  }

  public void setAlignmentRight() {
    exec("javascript:RE.setJustifyRight();");
  }

  public void setAlignmentCenter() {
    exec("javascript:RE.setJustifyCenter();");
  }

  public void setFocus() {
    post(() -> exec("javascript:RE.setFocusOfEditor();"));
  }

  public void setFocusOfEditor() {
    exec("javascript:RE.setContainerReadDisable();");
    exec("javascript:RE.setFocusOfEditor();");
  }

  public void setFontSize(int size) {
    exec("javascript:RE.setBaseFontSize('" + size + "px');");
  }

  public void replace(String search) {
    // Ignored while the editor is disabled, like add below.
    if (!isDisable) {
      exec("javascript:RE.replace('" + escapeJsString(search) + "');");
    }
  }

  public void add(String mWord) {
    if (!isDisable) {
      exec("javascript:RE.addText('" + escapeJsString(mWord) + "');");
    }
  }

  /**
   * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
   */
  private static String escapeJsString(String value) {
    // Backslashes are doubled first so the backslashes added for quotes and line breaks are not
    // doubled again; "it's" becomes "it\'s".
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\n", "\\n").replace("\r", "\\r");
  }

  public void setTextColor(int color) {
    // prepareInsert runs before each color or image command.
    exec("javascript:RE.prepareInsert();");
    exec("javascript:RE.setTextColor('" + convertHexColorString(color) + "');");
  }

  public void setTextBackgroundColor(int color) {
    exec("javascript:RE.prepareInsert();");
    exec("javascript:RE.setTextBackgroundColor('" + convertHexColorString(color) + "');");
  }

  public void setTextAndBackgroundColor(int textColor, int textBackgroundColor) {
    exec("javascript:RE.prepareInsert();");
    exec("javascript:RE.setTextAndBackgroundColor('" + convertHexColorString(textColor) + "','"
        + convertHexColorString(textBackgroundColor) + "');");
  }

  public void insertImage(String url, String alt) {
    exec("javascript:RE.prepareInsert();");
    exec("javascript:RE.insertImage('" + escapeJsString(url) + "', '" + escapeJsString(alt) + "');");
  }

  private String convertHexColorString(int color) {
    // The mask drops alpha, so 0x80FF0000 becomes "#FF0000".
    return String.format("#%06X", (0xFFFFFF & color));
  }

  /**
   * Re-posts every 100 ms with no limit until the page is ready.
   */
  protected void exec(final String trigger) {
    if (isReady) {
      load(trigger);
    } else {
      postDelayed(() -> exec(trigger), 100);
    }
  }

  private void load(String trigger) {
    // evaluateJavascript exists from KitKat on; it reads the "javascript:" prefix as a statement
    // label, so the same strings work with loadUrl too.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      this.evaluateJavascript(trigger, null);
    } else {
      loadUrl(trigger);
    }
  }
}
