/*
 * Wraps a RichWebView inflated from a layout and forwards HTML, placeholder, enable, focus,
 * bold/italic and font size calls to it. The editor's state callbacks are posted through a Handler
 * bound to the thread that built this view. There they become ActivatedActionsListener calls
 * reporting whether bold and italic are active, plus the current colour and size. An action
 * listener should be set to receive these updates; until then, state changes are dropped.
 */
package com.qualera.tully.redesign.ui.view.richTextView;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.qualera.tully.R;
import com.qualera.tully.redesign.controller.studio.players.TextFontSizeAction;
import com.qualera.tully.redesign.controller.studio.players.TextStyleActions;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends RelativeLayout {

    private RichWebView mEditor;
    private Handler mHandler;
    /**
     * Set from the editor's selectionStart callback.
     */
    private boolean isSelectionActive;
    private List<TextStyleActions> selectedStyle = new ArrayList<>();
    private ActivatedActionsListener activatedActionsListener;

    public RichEditText(Context context) {
        super(context);
        setupView(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public void setActivatedActionListener(ActivatedActionsListener activatedActionListener) {
        this.activatedActionsListener = activatedActionListener;
    }

    public void setHtml(String text) {
        // A null text is ignored, so the existing content stays.
        if(text == null){return;}
        mEditor.setHtml(text);
    }

    public void changeAccess(boolean access){

        mEditor.setEnable(access);
    }

    public String getHtml() {
        return mEditor.getHtml();
    }

    public void setHint(String text) {
        // An empty or null hint leaves any placeholder unchanged; the null check on mEditor also
        // covers calls made before the editor is found.
        if (!TextUtils.isEmpty(text) && mEditor != null){
            mEditor.setPlaceholder(text);
        }
    }

    private void setupView(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rich_edit_text, this, true);

        // Created without a Looper, so it uses the constructing thread's looper. The listener
        // calls below run on that thread instead of the thread the editor calls back on.
        mHandler = new Handler();

        setupEditor();
    }

    private void setupEditor() {
        mEditor = findViewById(R.id.editor);

        mEditor.setEditorFontColor(0xFF0A090C);
        mEditor.setPadding(16,16,16,16);

        mEditor.setStateChangeListener(new RichWebView.OnStateChangeListener() {
            @Override
            public void onStateChanged(String text, List<RichWebView.Type> types, RichWebView.StateType sType,int color, int size) {
                // The arguments are captured and handled later on the handler's thread.
                mHandler.post(() -> handleStateChange(text, types, sType,color, size));
            }

            @Override
            public void onColorChanged(int color, int fontSize) {
                // The listener is checked when the callback arrives, so changes with no listener
                // set are dropped instead of queued.
                if(activatedActionsListener != null){
                    mHandler.post(() -> {
                        activatedActionsListener.activateFontColorAndSize(color, fontSize);
                    });
                }
            }

            @Override
            public void selectionStart(boolean value) {
                isSelectionActive = value;
            }
        });
    }
    public void setEnable(boolean value){
        mEditor.setEnable(value);
    }

    private void handleStateChange(String text, List<RichWebView.Type> types, RichWebView.StateType sType, int color, int size) {

        // Only ENABLE states are handled. Bold and italic are each reported every time, true or
        // false, so a button turns off when its style is absent.
        if (sType == RichWebView.StateType.ENABLE && activatedActionsListener != null) {

            //Make bold button activated when bold text
            if (types.contains(RichWebView.Type.BOLD)) {
                activatedActionsListener.activatedAction(TextStyleActions.BOLD,true);
            } else {
                activatedActionsListener.activatedAction(TextStyleActions.BOLD,false);
            }

            //Make Italic button activated when text if italic
            if (types.contains(RichWebView.Type.ITALIC)) {
                activatedActionsListener.activatedAction(TextStyleActions.ITALIC,true);
            } else {
                activatedActionsListener.activatedAction(TextStyleActions.ITALIC,false);
            }

            activatedActionsListener.activateFontColorAndSize(color,size);
        }
    }

    /**
     * Actions other than BOLD and ITALIC fall through and do nothing.
     */
    public void setupAction(TextStyleActions action) {
        switch (action) {
            case BOLD:
                mEditor.setBold();
                break;
            case ITALIC:
                mEditor.setItalic();
                break;
        }
    }

    public void setFocus() {
        mEditor.setFocusOfEditor();
    }

    public void setFontSizeAction(TextFontSizeAction actionSetSize) {
        // SMALL maps to level 2, MEDIUM to 4 and LARGE to 6; any other size leaves the editor
        // unchanged.
        switch (actionSetSize.getSize()) {
            case SMALL:
                mEditor.setFontSizeLevel(2);
                break;
            case MEDIUM:
                mEditor.setFontSizeLevel(4);
                break;
            case LARGE:
                mEditor.setFontSizeLevel(6);
                break;
        }
    }

    //Interface to notify controller about activated state of bold and italic styles and font color and size
    public interface ActivatedActionsListener {
        void activatedAction(TextStyleActions action, boolean isActive);

        void activateFontColorAndSize(int color, int size);
    }

    /**
     * Gives callers direct access to the wrapped editor, bypassing the forwarding methods above.
     */
    public RichWebView getmEditor() {
        return mEditor;
    }
}
