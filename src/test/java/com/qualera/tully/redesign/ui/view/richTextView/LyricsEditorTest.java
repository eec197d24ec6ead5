/*
 * Drives the lyrics editor inside a real MainActivity, standing in for the page by calling its
 * registered interface object directly and by answering its evaluated scripts by hand. Setup
 * attaches a RichEditText to the main container, records every style-button callback into a list,
 * takes the object registered as "JSInterface" and fires the page-finished callback. Each test
 * then makes page calls and idles the main looper, so the posted updates reach the web view's live
 * values. It then checks those values, toasts and the last evaluated script. The final test reads
 * the bundled editor.html and checks that it holds each command and call the Java side relies on.
 */
package com.qualera.tully.redesign.ui.view.richTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.redesign.controller.studio.players.TextStyleActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The lyrics editor: the page it loads and the JSInterface calls that page makes (Robolectric runs no JavaScript). */
@RunWith(RobolectricTestRunner.class)
public class LyricsEditorTest {
    private MainActivity activity;
    private RichEditText editor;
    private RichWebView web;
    private RichWebView.EditorJavaScriptInterface page;
    /**
     * Each listener callback appends "ACTION=bool" or "size=n" here, so a test can check which
     * button states the editor reported.
     */
    private final List<String> styles = new ArrayList<>();

    @Before
    public void openEditor() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        editor = new RichEditText(activity);
        ((ViewGroup) activity.findViewById(R.id.main_container)).addView(editor);
        // The editor's inner RichWebView; every shadow lookup below goes through it.
        web = editor.getmEditor();
        editor.setActivatedActionListener(new RichEditText.ActivatedActionsListener() {
            @Override
            public void activatedAction(TextStyleActions action, boolean isActive) {
                styles.add(action + "=" + isActive);
            }

            @Override
            public void activateFontColorAndSize(int color, int size) {
                styles.add("size=" + size);
            }
        });
        // The cast takes whatever object the editor registered under the page's interface name.
        page = (RichWebView.EditorJavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface");
        // Robolectric never finishes a load itself, so the page-finished callback is run by hand
        // with the URL the editor loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    private void idle() {
        // What the interface calls change is posted to the main looper, and this runs it before
        // the assertions read the live values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typingInThePageReachesTheEditorsLiveTextAndStyleButtons() throws Exception {
        assertEquals("file:///android_asset/editor.html", shadowOf(web).getLastLoadedUrl());
        page.fontSize("4");
        // URLEncoder writes spaces as +, and replacing them with %20 leaves the percent-encoded
        // form; the HTML travels as the last field after the separators.
        page.callback(URLEncoder.encode("BOLD~!~!~!BOLD~!~!~!~!~!~!~!~!~!<b>la</b> la", "UTF-8").replace("+", "%20"));
        page.getInnerText("la la");
        page.lastWordOfLyrics("la");
        idle();
        assertEquals("<b>la</b> la", web.livehtmlText.getValue());
        assertEquals("la la", web.liveText.getValue());
        assertEquals("la", web.liveLastWordText.getValue());
        // containsAll ignores order and extra updates; ITALIC=false shows that a style absent from
        // the payload is reported as off, and size=4 comes from the fontSize call.
        assertTrue(styles.toString(), styles.containsAll(List.of("BOLD=true", "ITALIC=false", "size=4")));

        // The placeholder signal means the page is empty, so both the HTML and the plain live text
        // drop to "".
        page.placeHolderAdded();
        idle();
        assertEquals("", web.livehtmlText.getValue());
        assertEquals("", web.liveText.getValue());
    }

    @Test
    public void textPastTheLimitIsRolledBackToTheLastAcceptedLyrics() {
        editor.setHtml("old words");
        page.getInnerText("old words");
        idle();
        // 50001 characters is one past the 50000 limit that the toast names.
        String huge = "a".repeat(50001);
        page.getInnerText(huge);
        idle();
        assertEquals("old words", web.liveText.getValue());
        // The rollback rewrites the editor's HTML as well as its live text, back to the last
        // accepted value.
        assertEquals("old words", web.getHtml());
        assertEquals("Max character limit 50000", ShadowToast.getTextOfLatestToast());
        // After the rollback the editor queries the page's text again.
        assertEquals("javascript:RE.getText();", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void lyricsLoadedPastTheLimitRollBackCleanedAndCanBeShortened() {
        String huge = "a".repeat(50001);
        // The markup around the text checks that the rollback restores the plain text, not the h1.
        editor.setHtml("<h1>" + huge + "</h1>");
        idle();
        // This answers the text query that loading triggered, so the over-limit text becomes the
        // accepted one.
        pageText(huge);
        // Growing text that is already past the limit is refused and rolled back.
        page.getInnerText(huge + "b");
        idle();
        assertEquals("the rollback loads the cleaned lyrics", huge, web.getHtml());
        pageText(huge);
        // Dropping one character leaves exactly 50000, which is accepted even though the previous
        // text was over.
        page.getInnerText(huge.substring(1));
        idle();
        assertEquals("deleting goes through", huge.substring(1), web.liveText.getValue());
    }

    /** The page's answer to the text query that follows loading lyrics into it. */
    private void pageText(String text) {
        assertEquals("javascript:RE.getText();", shadowOf(web).getLastEvaluatedJavascript());
        // evaluateJavascript hands back a JSON value, so the text arrives wrapped in quotes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + text + "\"");
    }

    @Test
    public void thePageDefinesWhatTheEditorRunsAndCallsBack() throws Exception {
        String html;
        try (InputStream in = activity.getAssets().open("editor.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // These are the RE commands the Java side evaluates, and each must be assigned in the page
        // as "RE.name = function".
        for (String command : new String[]{"setHtmlAndPath", "updatePlaceholder", "setPlaceholder", "setFontSize",
                "setBaseFontSize", "setBaseTextColor", "setPadding", "setBold", "setItalic", "setFocusOfEditor",
                "setContainerReadDisable", "setContainerEnable", "setContainerDisable", "replace", "addText",
                "prepareInsert", "setTextColor", "getText", "selectedPosition", "setTextAlign", "setVerticalAlign"}) {
            assertTrue(command, html.contains("RE." + command + " = function"));
        }
        // Each interface method must be called from the page as "JSInterface.name(".
        for (String call : new String[]{"callback", "getInnerText", "fontColor", "fontSize", "selectionStart",
                "textCopy", "lastWordOfLyrics", "placeHolderAdded"}) {
            assertTrue(call, html.contains("JSInterface." + call + "("));
        }
    }
}
