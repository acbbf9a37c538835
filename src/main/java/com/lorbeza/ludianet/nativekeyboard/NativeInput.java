/*
 * Places native Android EditText fields over the Unity view and drives them with JSON messages.
 * processMessage parses each message: "Create" builds a NativeInput for the sender id and stores
 * it in a shared static SparseArray, and every other request is routed to the stored instance for
 * that id. Each instance owns one EditText in the keyboard's main layout and reports text changes,
 * end of editing and the Send action back through its NativeKeyboard, tagged with its sender id.
 * Create must succeed before SetText, GetText or isFocused are called, and they must not follow
 * Dispose, since those three read _text directly.
 */
package com.lorbeza.ludianet.nativekeyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbeza.ludianet.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeInput implements IKeyboardCallback {
    private EditText _text;
    private RelativeLayout _layout;
    private int _id;
    /**
     * Set only when the Create message has ignoreSubmit true; nothing resets it.
     */
    private boolean _ignoreSubmit;
    /**
     * Maps sender id to instance; built on the first processMessage call, filled on Create, and
     * Dispose leaves the entry in place.
     */
    private static SparseArray<NativeInput> inputMap = null;

    private NativeKeyboard _keyboardRef;

    /**
     * Request names Unity sends in the "msg" field.
     */
    private static String MSG_CREATE = "Create";
    private static String MSG_DISPOSE = "Dispose";
    private static String MSG_SET_TEXT = "SetText";
    private static String MSG_GET_TEXT = "GetText";
    private static String MSG_SET_RECT = "SetRect";
    private static String MSG_SET_FOCUS = "SetFocus";
    private static String MSG_SET_VISIBLE = "SetVisible";

    /**
     * Event names sent back to Unity in the "msg" field.
     */
    private static String MSG_TEXT_CHANGE = "TextChange";
    private static String MSG_TEXT_END_EDIT = "TextEndEdit";
    private static String MSG_DONE = "Done";

    public NativeInput(RelativeLayout layout, NativeKeyboard keyboard) {
        _layout = layout;
        _text = null;
        _keyboardRef = keyboard;
        _ignoreSubmit = false;
    }

    /**
     * A malformed message or one without "msg" throws inside the try and is dropped silently; a
     * second Create for an id replaces the mapped instance.
     */
    public static void processMessage(int nSenderId, String strJson, NativeKeyboard keyboard) {
        if (inputMap == null)
            inputMap = new SparseArray<NativeInput>();

        try {
            JSONObject jsonMsg = new JSONObject(strJson);
            String msg = jsonMsg.getString("msg");
            if (msg.equals(MSG_CREATE)) {
                NativeInput input = new NativeInput(keyboard.MainLayout, keyboard);
                // Create catches its own JSON errors, so the instance is stored even when building
                // the EditText failed partway.
                input.Create(nSenderId, jsonMsg);
                inputMap.append(nSenderId, input);
            } else {
                NativeInput input = inputMap.get(nSenderId);
                if (input != null)
                    input.processMessageInternal(jsonMsg);
                else
                    Log.e(NativeKeyboard.LOG_TAG, "NativeInput not found");
            }
        } catch (JSONException e) {}
    }

    // Dispatches a JSON message from Unity to the matching operation
    private JSONObject processMessageInternal(JSONObject jsonMsg) {
        // Only GetText puts anything in the result; unknown names and the other requests return an
        // empty object, and processMessage does not read it.
        JSONObject jsonRet = new JSONObject();
        try {
            String msg = jsonMsg.getString("msg");
            if (msg.equals(MSG_DISPOSE))
                this.Dispose();
            else if (msg.equals(MSG_SET_TEXT)) {
                String text = jsonMsg.getString("text");
                this.SetText(text);
            }
            else if (msg.equals(MSG_GET_TEXT)) {
                String text = this.GetText();
                jsonRet.put("text", text);
            }
            else if (msg.equals(MSG_SET_RECT))
                this.SetRect(jsonMsg);
            else if (msg.equals(MSG_SET_FOCUS)) {
                boolean isFocus = jsonMsg.getBoolean("isFocus");
                this.SetFocus(isFocus);
            }
            else if (msg.equals(MSG_SET_VISIBLE)) {
                boolean isVisible = jsonMsg.getBoolean("isVisible");
                this.SetVisible(isVisible);
            }

        } catch (JSONException e) {}
        return jsonRet;
    }

    // Tags the message with this input's id and sends it to Unity
    public void SendJsonToUnity(JSONObject jsonToUnity) {
        try {
            // Overwrites any "senderId" the caller set, so Unity can tell which field sent the
            // event.
            jsonToUnity.put("senderId", _id);
        } catch (JSONException e) {}

        _keyboardRef.sendUnityMessage(jsonToUnity);
    }

    public void Create(int senderId, JSONObject jsonObj) {

        // The cast requires UnityActivity to be a GameActivity; registering makes this instance
        // the one GameActivity pauses, replacing any earlier registration.
        GameActivity activity = (GameActivity) _keyboardRef.UnityActivity;
        if(activity != null)
            activity.setKeyboardCallback(this);

        _id = senderId;

        try {
            // These keys must be present: a missing one throws and Create stops before any view is
            // built.
            jsonObj.getString("placeHolder");
            jsonObj.getString("font");
            jsonObj.getDouble("fontSize");

            // Position and size arrive as fractions of the layout: x 0.25 in a 1080-pixel-wide
            // layout gives 270. A layout not yet measured reports 0 and yields a zero-sized rect.
            double x = jsonObj.getDouble("x") * _layout.getWidth();
            double y = jsonObj.getDouble("y") * _layout.getHeight();
            double width = jsonObj.getDouble("width") * _layout.getWidth();
            double height = jsonObj.getDouble("height") * _layout.getHeight();

            // Channels arrive in 0..1 and are scaled to 0..255 with truncation, so 0.5 becomes
            // 127.
            int textColor_r = (int)(255 * jsonObj.getDouble("textColor_r"));
            int textColor_g = (int)(255 * jsonObj.getDouble("textColor_g"));
            int textColor_b = (int)(255 * jsonObj.getDouble("textColor_b"));
            int textColor_a = (int)(255 * jsonObj.getDouble("textColor_a"));

            // Every background channel key is required too; a missing one ends Create here.
            int backColor_r = (int)(255 * jsonObj.getDouble("backColor_r"));
            int backColor_g = (int)(255 * jsonObj.getDouble("backColor_g"));
            int backColor_b = (int)(255 * jsonObj.getDouble("backColor_b"));
            int backColor_a = (int)(255 * jsonObj.getDouble("backColor_a"));

            _text = new EditText(_keyboardRef.UnityActivity.getApplicationContext());
            _text.setId(0);
            _text.setText("");
            _text.setHint("");

            // Only the hint takes the requested color; the typed text is set to black further
            // down.
            _text.setHintTextColor(Color.argb(textColor_a, textColor_r, textColor_g, textColor_b));

            // Worked example: x 270, y 100, width 540, height 80 gives left 270, top 100, right
            // 810, bottom 180.
            final Rect rect = new Rect((int) x, (int) y, (int) (x + width), (int) (y + height));

            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
            // The field is placed by left and top margins inside the RelativeLayout, with the
            // rect's size as its width and height.
            layout.setMargins( rect.left, rect.top, 0, 0 );
            _text.setLayoutParams(layout);
            _text.setPadding(0, 0, 0, 0);
            // A fixed 60 raw pixels, independent of screen density.
            _text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            _text.setTextColor(Color.BLACK);
            _text.setBackgroundColor(Color.WHITE);
            // Input is capped at 140 characters and passed through the emoji filter.
            _text.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(140),
                    new EmojiExcludeFilter()
            });

            boolean isMultiLine = jsonObj.getBoolean("multiline");

            _text.setTypeface(Typeface.DEFAULT);
            _text.setSingleLine(!isMultiLine);

            // These helpers read "align", "contentType", "keyboardType", "returnAction" and
            // "ignoreSubmit", all required; a throw lands in the catch with _text built but never
            // added to the layout.
            setGravity(jsonObj);
            setInputType(jsonObj);
            setEditorInfo(jsonObj);

			// Losing focus hides the field and the keyboard, then reports TextEndEdit with the
			// current text.
			_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        SetFocus(hasFocus);

                        JSONObject jsonToUnity = new JSONObject();
                        try {
                            jsonToUnity.put("msg", MSG_TEXT_END_EDIT);
                            jsonToUnity.put("text", GetText());
                        } catch (JSONException e) {}
                        SendJsonToUnity(jsonToUnity);
                    }
                }
            });
			
            // Send reports Done and clears the field; the clear fires afterTextChanged, so Unity
            // next receives a TextChange with empty text.
            _text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        JSONObject jsonToUnity = new JSONObject();
                        try {
                            jsonToUnity.put("msg", MSG_DONE);
                        } catch (JSONException e) {}
                        SendJsonToUnity(jsonToUnity);
                        _text.setText("");
                        return true;
                    }

                    // Returning true consumes the action so the EditText skips its default
                    // handling, such as moving focus on Next; with ignoreSubmit false other
                    // actions keep that handling.
                    return _ignoreSubmit;
                }
            });

            // afterTextChanged runs for every edit, including SetText calls and the clear on Send,
            // so each one reaches Unity as TextChange.
            _text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    JSONObject jsonToUnity = new JSONObject();
                    try {
                        jsonToUnity.put("msg", MSG_TEXT_CHANGE);
                        jsonToUnity.put("text", s.toString());
                    } catch (JSONException e) {}
                    SendJsonToUnity(jsonToUnity);
                }
            });

            // The new field starts hidden, unfocused and with the keyboard down until a SetFocus
            // or SetVisible request.
            _layout.addView(_text);
            showKeyboard(false);
            SetVisible(false);
            SetFocus(false);
        } catch (JSONException e) {
            // The instance is still stored by processMessage after this returns.
            Log.i(NativeKeyboard.LOG_TAG, String.format("Create error %s", e.getMessage()));
        }
    }

    /**
     * Rejects the whole inserted chunk when any character in it is a surrogate or of type
     * OTHER_SYMBOL: returning "" drops the insertion, returning null keeps it unchanged. Pasting
     * "hi" followed by an emoji drops all three visible characters, because the emoji is encoded
     * as a surrogate pair.
     */
    private class EmojiExcludeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * IME_FLAG_NO_EXTRACT_UI is always set, so the IME does not switch to its full-screen editor;
     * an unknown returnAction leaves only that flag, with the action unspecified.
     */
    private void setEditorInfo(JSONObject jsonObj) throws JSONException {
        String returnAction = jsonObj.getString("returnAction");
        boolean ignoreSubmit = jsonObj.getBoolean("ignoreSubmit");
        int inputSubmitType = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        if(returnAction.equals("Next"))
            inputSubmitType |= EditorInfo.IME_ACTION_NEXT;

        else if (returnAction.equals("Done"))
            inputSubmitType |= EditorInfo.IME_ACTION_DONE;

        else if (returnAction.equals("Search"))
            inputSubmitType |= EditorInfo.IME_ACTION_SEARCH;

        else if (returnAction.equals("Send"))
            inputSubmitType |= EditorInfo.IME_ACTION_SEND;

        else if (returnAction.equals("None"))
            inputSubmitType |= EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION;

        // ignoreSubmit adds the no-enter-action flags, keeping the action, and makes the editor
        // listener consume actions other than Send.
        if(ignoreSubmit) {
            _ignoreSubmit = true;
            inputSubmitType |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        }
        _text.setImeOptions(inputSubmitType);
    }

    /**
     * The first word picks the vertical edge (Upper, Middle, Lower) and the second the horizontal
     * one; any other name leaves NO_GRAVITY.
     */
    private void setGravity(JSONObject jsonObj) throws JSONException {
        String alignment = jsonObj.getString("align");
        int gravityType = Gravity.NO_GRAVITY;
        if (alignment.equals("UpperLeft"))
            gravityType = Gravity.LEFT | Gravity.TOP;
        else if (alignment.equals("UpperCenter"))
            gravityType = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        else if (alignment.equals("UpperRight"))
            gravityType = Gravity.RIGHT | Gravity.TOP;
        else if (alignment.equals("MiddleLeft"))
            gravityType = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        else if (alignment.equals("MiddleCenter"))
            gravityType = Gravity.CENTER;
        else if (alignment.equals("MiddleRight"))
            gravityType = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        else if(alignment.equals("LowerLeft"))
            gravityType = Gravity.LEFT | Gravity.BOTTOM;
        else if(alignment.equals("LowerCenter"))
            gravityType = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        else if(alignment.equals("LowerRight"))
            gravityType = Gravity.RIGHT | Gravity.BOTTOM;

        _text.setGravity(gravityType);
    }

    /**
     * Builds the input type from contentType, or for Custom from keyboardType and inputType;
     * "inputType" may be absent and reads as an empty string, while the other keys are required.
     */
    private void setInputType(JSONObject jsonObj) throws JSONException {
        String contentType = jsonObj.getString("contentType");
        String keyboardType = jsonObj.getString("keyboardType");
        String inputType = jsonObj.optString("inputType");
        boolean isMultiLine = jsonObj.getBoolean("multiline");

        int inputTypeIn = 0;
        // Standard and Alphanumeric produce the same flags; an unrecognised contentType leaves 0
        // here.
        if(contentType.equals("Standard"))
            inputTypeIn |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        else if(contentType.equals("Autocorrected"))
            inputTypeIn |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        else if(contentType.equals("IntegerNumber")) {
            inputTypeIn |= InputType.TYPE_CLASS_NUMBER;
        } else if(contentType.equals("DecimalNumber")) {
            inputTypeIn |= InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
        }
        else if(contentType.equals("Alphanumeric"))
            inputTypeIn |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        else if(contentType.equals("Name")) {
            inputTypeIn |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT;
        } else if(contentType.equals("EmailAddress")) {
            inputTypeIn |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
        } else if(contentType.equals("Password")) {
            inputTypeIn |= InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        } else if(contentType.equals("Pin")) {
            inputTypeIn |= InputType.TYPE_CLASS_PHONE;
        }

        else if(contentType.equals("Custom")) {
            // Custom replaces whatever was set from keyboardType, then adds inputType flags; an
            // absent inputType still adds TYPE_CLASS_TEXT, and Password replaces the variation.
            Log.e(NativeKeyboard.LOG_TAG, "Custom!");
            if(keyboardType.equals("ASCIICapable")) {
                inputTypeIn = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("NumbersAndPunctuation")) {
                inputTypeIn = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER;
            } else if(keyboardType.equals("URL")) {
                inputTypeIn = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("NumberPad")) {
                inputTypeIn = InputType.TYPE_CLASS_NUMBER;
            } else if(keyboardType.equals("PhonePad")) {
                inputTypeIn = InputType.TYPE_CLASS_PHONE;
            } else if(keyboardType.equals("NamePhonePad")) {
                inputTypeIn = InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("EmailAddress")) {
                inputTypeIn = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            } else {
                inputTypeIn = InputType.TYPE_CLASS_TEXT;
            }

            if(inputType.equals("AutoCorrect"))
                inputTypeIn |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT;
            else if(inputType.equals("Password"))
                inputTypeIn = (inputTypeIn & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            else
                inputTypeIn |= InputType.TYPE_CLASS_TEXT;
        }

        // Applies on top of every contentType, numeric ones included.
        if(isMultiLine)
            inputTypeIn |= InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        _text.setInputType(inputTypeIn);
    }

    /**
     * Removes the field from the layout; the instance stays mapped, and later requests reach it
     * with _text null.
     */
    public void Dispose() {
        _layout.removeView(_text);
        _text = null;
    }

    public void SetText(String newText) {
        _text.setText(newText);
    }

    public String GetText() {
        return _text.getText().toString();
    }

    public boolean isFocused() {
        return _text.isFocused();
    }

    /**
     * Visibility follows focus, and the soft keyboard is shown or hidden to match; nothing happens
     * after Dispose or a Create that failed before the EditText was built.
     */
    public void SetFocus(boolean isFocus) {
        if(_text != null)
        {
            SetVisible(isFocus);

            if (isFocus)
                _text.requestFocus();
            else
                _text.clearFocus();

            showKeyboard(isFocus);
        }
    }

    /**
     * Placement comes from the keyboard height and screen size, not from the message: a strip 100
     * pixels tall spanning the screen width, sitting right above the keyboard. With h 1920 and
     * keyboard 800 it spans top 1020 to bottom 1120. A keyboard height of 0 hides the field
     * instead.
     */
    public void SetRect(JSONObject jsonRect) {
        if(_text != null) {
            int heightPartition = _keyboardRef.GetKeyboardHeight();

            if(heightPartition == 0) {
                SetVisible(false);
            } else {
                int w = _keyboardRef.GetScreenWidth();
                int h = _keyboardRef.GetScreenHeight();

                final Rect rect = new Rect(0, h - heightPartition - 100, w, h - heightPartition);
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams( rect.width(), rect.height() );
                layout.setMargins( rect.left, rect.top, 0, 0 );
                _text.setLayoutParams(layout);
            }
        }
    }

    /**
     * INVISIBLE keeps the field's layout space. Showing also simulates a click and the pressed
     * state before taking focus.
     */
    public void SetVisible(boolean bVisible) {
        if(_text != null){
            _text.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);

            if (bVisible) {
                _text.performClick();
                _text.setPressed(true);
                _text.invalidate();
            }

            if (bVisible)
                _text.requestFocus();
            else
                _text.clearFocus();
        }
    }

    /**
     * SHOW_FORCED keeps the keyboard open until it is hidden explicitly; the layout is clickable
     * and focusable in touch mode only while the keyboard is shown. Hiding uses the field's window
     * token.
     */
    public void showKeyboard(boolean isShow) {
        Log.e(NativeKeyboard.LOG_TAG, "NativeInput showKeyboard");
        InputMethodManager imm = (InputMethodManager) _keyboardRef.UnityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isShow) {
            imm.showSoftInput(_text, InputMethodManager.SHOW_FORCED);
            _layout.setClickable(true);
            _layout.setFocusableInTouchMode(true);
        } else {
            imm.hideSoftInputFromWindow(_text.getWindowToken(), 0);
            _layout.setClickable(false);
            _layout.setFocusableInTouchMode(false);
        }
    }

    /**
     * Called from GameActivity.onPause for the most recently created instance; it hides and
     * unfocuses the field, which also hides the keyboard.
     */
    @Override
    public void onPause() {
        this.SetVisible(false);
        this.SetFocus(false);
    }
}
