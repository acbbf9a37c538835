/*
 * Tests NativeKeyboard, which lays EditText inputs over the Unity view, drives them from JSON-like
 * messages keyed by input id, and reports back to Unity. Those reports are read from log entries
 * under UnityPlayer.LOG_TAG. Each test builds an activity, initializes the keyboard for object
 * "Kb" and drains the looper. send delivers messages from a separate thread, as the game does.
 * create sends a Create message with chosen substitutions and returns the newest input. The tests
 * cover focus and text reporting, pausing, mapping of input types, actions and alignment, text
 * filters, bad messages and keyboard-height detection.
 */
package com.lorbeza.ludianet.nativekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lorbeza.ludianet.GameActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardTest {
    /**
     * Baseline Create message. Each create call swaps substrings such as Standard, Send or
     * UpperLeft to vary one field, and each of these appears once, so a replace touches only the
     * intended field.
     */
    private static final String CREATE = "{msg:Create,placeHolder:'',font:Arial,fontSize:12,x:0,y:0,width:1,height:0.1,"
            + "textColor_r:0,textColor_g:0,textColor_b:0,textColor_a:1,backColor_r:1,backColor_g:1,backColor_b:1,backColor_a:1,"
            + "multiline:false,align:UpperLeft,contentType:Standard,keyboardType:Default,returnAction:Send,ignoreSubmit:false}";

    private ActivityController<GameActivity> controller;
    private NativeKeyboard keyboard;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        keyboard = new NativeKeyboard(controller.get());
        // initialize posts its setup to the main looper, so idling here makes MainLayout and the
        // first ShowKeyboard report exist before any test.
        keyboard.initialize("Kb");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends as the game does: from its own thread, which waits for the UI thread. */
    private void send(final int id, final String json) throws InterruptedException {
        // The call waits for the UI thread, so this thread keeps idling the main looper in 10 ms
        // steps until the game thread ends.
        Thread game = new Thread(() -> keyboard.SendUnityMsgToPlugin(id, json));
        game.start();
        while (game.isAlive()) {
            idle();
            game.join(10);
        }
    }

    private EditText create(int id, String... replacements) throws InterruptedException {
        String json = CREATE;
        // Replacements come in pairs, search then replacement. An odd count throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < replacements.length; i += 2)
            json = json.replace(replacements[i], replacements[i + 1]);
        send(id, json);
        // Create appends its EditText to MainLayout, so the last child is the input just made.
        return (EditText) keyboard.MainLayout.getChildAt(keyboard.MainLayout.getChildCount() - 1);
    }

    private static List<String> unityHeard() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
            messages.add(item.msg);
        return messages;
    }

    /**
     * Lays the root out taller than the visible area, so the extra height counts as covered by the
     * keyboard. The log is cleared so that get(0) is the report triggered by the global-layout
     * dispatch.
     */
    private void layOutKeyboard(int screenHeight) {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View root = content.getRootView();
        root.layout(0, 0, root.getWidth(), screenHeight);
        ShadowLog.clear();
        content.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void initializeLaysLayoutOverUnityViewAndReportsKeyboard() {
        assertTrue(keyboard.MainLayout.getParent() instanceof UnityPlayer);
        // The first report from initialize says the keyboard is closed and carries a keyheight.
        assertTrue(unityHeard().get(0).startsWith("Kb.OnMsgFromPlugin({\"msg\":\"ShowKeyboard\",\"show\":false,\"keyheight\":"));
        assertTrue(keyboard.TypeFaceMap.containsKey("DejaVuSans"));
    }

    @Test
    public void inputFollowsMessagesAndReportsToUnity() throws Exception {
        EditText text = create(3);
        // A new input stays invisible until it is focused or made visible.
        assertEquals(View.INVISIBLE, text.getVisibility());
        send(3, "{msg:SetText,text:'hi'}");
        assertTrue(unityHeard().contains("Kb.OnMsgFromPlugin({\"msg\":\"TextChange\",\"text\":\"hi\",\"senderId\":3})"));
        send(3, "{msg:SetFocus,isFocus:true}");
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.isFocused());

        ShadowLog.clear();
        // The action key reports Done first, then clears the field and reports the empty
        // TextChange; the asserted list fixes that order.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("Kb.OnMsgFromPlugin({\"msg\":\"Done\",\"senderId\":3})",
                "Kb.OnMsgFromPlugin({\"msg\":\"TextChange\",\"text\":\"\",\"senderId\":3})"), unityHeard());

        send(3, "{msg:SetText,text:'bye'}");
        ShadowLog.clear();
        // Losing focus hides the input and reports TextEndEdit with the text it held.
        send(3, "{msg:SetFocus,isFocus:false}");
        assertFalse(text.isFocused());
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertEquals(List.of("Kb.OnMsgFromPlugin({\"msg\":\"TextEndEdit\",\"text\":\"bye\",\"senderId\":3})"), unityHeard());

        send(3, "{msg:SetVisible,isVisible:true}");
        assertEquals(View.VISIBLE, text.getVisibility());
        send(3, "{msg:SetVisible,isVisible:false}");
        assertEquals(View.INVISIBLE, text.getVisibility());
        send(3, "{msg:Dispose}");
        // Dispose removes the input from MainLayout, so its index becomes -1.
        assertEquals(-1, keyboard.MainLayout.indexOfChild(text));
    }

    @Test
    public void pausingHidesFocusedInput() throws Exception {
        EditText text = create(4);
        send(4, "{msg:SetFocus,isFocus:true}");
        ShadowLog.clear();
        // Pausing the activity ends editing on the focused input: it is hidden, unfocused and
        // reported with TextEndEdit carrying its empty text.
        controller.pause();
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertFalse(text.isFocused());
        assertTrue(unityHeard().contains("Kb.OnMsgFromPlugin({\"msg\":\"TextEndEdit\",\"text\":\"\",\"senderId\":4})"));
    }

    @Test
    public void createMapsTypesActionsAndAlignment() throws Exception {
        // Pin maps to the phone class and DecimalNumber to number plus decimal. multiline adds
        // sentence caps and multi-line. Custom with keyboardType URL and inputType AutoCorrect
        // combines URI, no suggestions and auto-correct. Custom with Default is plain text, and
        // Password sets a password transformation.
        assertEquals(InputType.TYPE_CLASS_PHONE, create(10, "Standard", "Pin").getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, create(11, "Standard", "DecimalNumber").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                create(12, "multiline:false", "multiline:true").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                create(13, "Standard", "Custom", "keyboardType:Default", "keyboardType:URL,inputType:AutoCorrect").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, create(14, "Standard", "Custom").getInputType());
        assertTrue(create(15, "Standard", "Custom", "keyboardType:Default", "keyboardType:URL,inputType:Password")
                .getTransformationMethod() instanceof PasswordTransformationMethod);

        // Every case keeps IME_FLAG_NO_EXTRACT_UI. The None action, or ignoreSubmit:true, adds
        // IME_FLAG_NO_ENTER_ACTION.
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT, create(20, "Send", "Next").getImeOptions());
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION,
                create(21, "Send", "None").getImeOptions());
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ENTER_ACTION,
                create(22, "Send", "Search", "ignoreSubmit:false", "ignoreSubmit:true").getImeOptions());
        // The keyboard's action key sends the action that imeOptions names.
        EditText sendField = create(23, "ignoreSubmit:false", "ignoreSubmit:true");
        ShadowLog.clear();
        // Masking with IME_MASK_ACTION extracts the Send action, and even with ignoreSubmit:true
        // pressing it still reports Done.
        sendField.onEditorAction(sendField.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(unityHeard().contains("Kb.OnMsgFromPlugin({\"msg\":\"Done\",\"senderId\":23})"));

        // Alignment names map to gravity: MiddleRight gives RIGHT with CENTER_VERTICAL, and
        // LowerCenter gives CENTER_HORIZONTAL with BOTTOM.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, create(30, "UpperLeft", "MiddleRight").getGravity());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, create(31, "UpperLeft", "LowerCenter").getGravity());
    }

    @Test
    public void filtersAndBadMessages() throws Exception {
        EditText text = create(5);
        // Text is capped at 140 characters, so 150 letters leave 140.
        send(5, "{msg:SetText,text:'" + "a".repeat(150) + "'}");
        assertEquals(140, text.length());
        // Text containing either of the characters in these two messages is dropped whole, leaving
        // the field empty rather than partly filled.
        send(5, "{msg:SetText,text:'hi \uD83D\uDE00'}");
        assertEquals("", text.getText().toString());
        send(5, "{msg:SetText,text:'\u2605'}");
        assertEquals("", text.getText().toString());
        send(5, "{msg:SetText,text:'ok'}");

        ShadowLog.clear();
        // A truncated message and one without msg change nothing and send nothing to Unity, so the
        // earlier "ok" stays.
        send(5, "{msg:SetText,text:");
        send(5, "{text:'lost'}");
        assertEquals("ok", text.getText().toString());
        assertTrue(unityHeard().isEmpty());
        // An id with no input only logs under the keyboard's own tag.
        send(99, "{msg:SetText,text:'x'}");
        assertEquals("NativeInput not found", ShadowLog.getLogsForTag(NativeKeyboard.LOG_TAG).get(0).msg);
    }

    @Test
    public void keyboardOpensPastFifteenPercentAndPlacesOrHidesInput() throws Exception {
        EditText text = create(1);
        // The visible bottom is taken before any layout, so the later root heights are measured
        // from it.
        int visibleBottom = keyboard.GetScreenHeight();
        send(1, "{msg:SetVisible,isVisible:true}");
        // With the keyboard closed, SetRect leaves a visible-requested input hidden.
        send(1, "{msg:SetRect}");
        assertEquals(View.INVISIBLE, text.getVisibility());

        // 100 of 570 px covered: over 15%, open.
        layOutKeyboard(visibleBottom + 100);
        assertTrue(unityHeard().get(0).contains("\"show\":true"));
        send(1, "{msg:SetRect}");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // With 100 px covered, the input gets top margin visibleBottom - 100 and height 100, so it
        // ends exactly where the covered area starts.
        assertEquals(visibleBottom - 100, params.topMargin);
        assertEquals(100, params.height);

        // 80 of 550 px covered: under 15%, closed.
        layOutKeyboard(visibleBottom + 80);
        assertTrue(unityHeard().get(0).contains("\"show\":false"));
    }
}
