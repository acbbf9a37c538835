/*
 * Holds one scheduled notification and converts it to and from the JSON string kept in the
 * SharedPreferences backup. toJsonString writes each declared field by reflection under its field
 * name, and initializeWithJson reads those names back as literal keys, so the two must change
 * together. Fire times are epoch milliseconds and the interval is in milliseconds, matching
 * System.currentTimeMillis.
 */
package com.lorbeza.ludianet.notification.local;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData {
    private String _title;
    private String _subTitle;
	private String _ticker;
	private int _alarmId;
	private long _fireTime;
	private long _repeatInterval;
	private boolean _soundEnabled;
	private String _soundfileName;

    public String getTitle() { return _title; }
    public void setTitle(String title) { _title = title; }

    public String getSubTitle() { return _subTitle; }
    public void setSubTitle(String subTitle) { _subTitle = subTitle; }

    public String getTicker() { return _ticker; }
    public void setTicker(String ticker) { _ticker = ticker; }

	public int getAlarmId() { return _alarmId; }
	public void setAlarmId(int alarmId) { _alarmId = alarmId; }

	public long getFireTime() { return _fireTime; }
	public void setFireTime(long fireTime) { _fireTime = fireTime; }

	public long getRepeatInterval() { return _repeatInterval; }
	public void setRepeatInterval(long repeatInterval) { _repeatInterval = repeatInterval; }

	public boolean isSoundEnabled() { return _soundEnabled; }
	public void setSoundEnabled(boolean soundEnabled) { _soundEnabled = soundEnabled; }

	public String getSoundfileName() { return _soundfileName; }
	public void setSoundfileName(String soundfileName) { _soundfileName = soundfileName; }

    public final boolean initializeWithJson(String jsonString) {
        try {
            // Malformed text, including an empty string, throws here before any field is assigned,
            // so the method returns false and the old values remain.
            JSONObject data = new JSONObject(jsonString);
            if (data == null) return true;

            // Keys match the field names written by toJsonString.
            // Use optXXX methods to avoid JSONException
            _title = data.optString("_title");
            _subTitle = data.optString("_subTitle");
            _ticker = data.optString("_ticker");
            // Missing keys yield empty strings, 0 or false, so a null field written earlier comes
            // back as an empty string.
            _alarmId = data.optInt("_alarmId");
            _fireTime = data.optLong("_fireTime");
            _repeatInterval = data.optLong("_repeatInterval");
            _soundEnabled = data.optBoolean("_soundEnabled");
            _soundfileName = data.optString("_soundfileName");
        }
        catch (JSONException e) {
            return false;
        }

        return true;
    }

	public final String toJsonString() {
    	JSONObject jsonObject = new JSONObject();
        Field[] allFields = this.getClass().getDeclaredFields();

        try {
            for (Field field : allFields) {
                // put with a null value removes the key, so null strings are not written.
                jsonObject.put(field.getName(), field.get(this));
            }
        } catch (Exception e) {
            // On a reflection error, the fields written so far are still returned.
            System.out.println(e);
        }

        return jsonObject.toString();
	}

	public final boolean isExpired()
    {
        // The comparison is strict, so a fire time equal to now has not yet expired.
        return _fireTime < System.currentTimeMillis();
    }

	public final boolean isRepeating() {
        return this._repeatInterval > 0;
    }

	public final void updateFireTimeToNextRepeat() {
        if (isRepeating() && isExpired()) {
			long currentTime = System.currentTimeMillis();
			// Example: fire time 1000, interval 600, now 2500 gives 1500 / 600 + 1 = 3, so the new
			// time is 2800. The result always lands strictly after now.
			long missedIntervals = ((currentTime - this._fireTime) / this._repeatInterval) + 1;
			this._fireTime += this._repeatInterval * missedIntervals;
        }
    }
}
