/*
 * Exposes the "voltmx.phone" namespace to scripts. execute dispatches on the method name to SMS,
 * dialing, email, media picker, calendar, vibration, SMS auto-read and app-hash operations. It
 * mostly translates script values (LuaNil becomes null, LuaTables become arrays) and hands them to
 * KonyMain, CalendarEvents, SmsAutoRead or the system Vibrator. Results go back as a one-element
 * Object array holding a number, table or value, or as null when the method yields nothing. The
 * media picker call is asynchronous: it returns a status table at once, and the picked item
 * reaches the script later through a PickerResultCallback.
 */
package com.solvavo.js.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.sms.SmsAutoRead;
import com.solvavo.api.util.CalendarEvents;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * This API gives access to device's phone services capabilities.
 */
public final class PhoneLib extends JSLibrary {
	@Override
	public final String getNameSpace() {
		return "voltmx.phone";
	}
	
	@Override
	public final Object[] execute(final String methodName, Object[] parameters) {
		Object retVal[] = null;
		switch (methodName.intern()) {
			case "sendSMS":
				retVal = sendSMS(parameters);
			    break;
			case "dial": {
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.dial ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Calling the number : "+parameters[0]);
				// The result starts at -1 and becomes 0 only when KonyMain.dial reports success; a
				// nil or null number is passed on as null.
				Object[] returnValues = {Double.valueOf(-1)};
				if (KonyMain.dial((parameters[0] != null && parameters[0] != LuaNil.nil) ? parameters[0].toString() : null)) {
					returnValues[0] = Double.valueOf(0);
				}
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.dial ");
				retVal = returnValues;
			    break;
			}
			case "openEmail":
				retVal = openEmail(parameters);
				break;
			case "openMediaGallery":
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.openmediagallery ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Openign the gallery : "+parameters[0]);
				// The callback stays null when the first argument is nil; the picker still opens,
				// but no result is posted back.
				Function callback = null;
				if(parameters != null && parameters[0] != LuaNil.nil)
					callback = (Function)parameters[0];
				LuaTable returnTable = new LuaTable(2,0);
                // Defaults
                String contentType = "image/*,video/*";
                // Allow Multi mode support is needed to allow multiple file selection
                boolean allowMultiSelection = false;
                if(parameters != null && parameters.length > 1 && parameters[1] != LuaNil.nil ) {
                  LuaTable options = ((LuaTable) parameters[1]);

                  Object in = options.getTable("mimetype");
                  if (in != LuaNil.nil) {
                    contentType = in.toString();
                  }

                  // Type 0 converts the value to a boolean, with false as the default.
                  allowMultiSelection = (boolean) CommonUtil.convertToTypeOrDefault(options.getTable("allowMultiSelection"), 0, false);
                }
				KonyMain actContext = KonyMain.getActivityContext();
				// Without a current activity the picker cannot be shown, so status -1 with error
				// code 102 is returned instead.
				if(actContext != null) {
				  actContext.openMediaPicker(new PickerResultCallback(this,callback), contentType, allowMultiSelection);
				  // Status 0 only means the picker was launched; the chosen media arrives later
				  // through PickerResultCallback.
				  returnTable.setTable("status",Double.valueOf(0));
				} else {
					returnTable.setTable("status", Double.valueOf(-1));
					returnTable.setTable("errorcode", Double.valueOf(102));
					returnTable.setTable("errormsg", "photo picker not available");		
				}
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.openmediagallery ");
				retVal = new Object[]{returnTable};
				break;
			case "addCalendarEvent":
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.addcalendarevent ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Adding calendar event : "+parameters);
				// CalendarEvents receives the raw parameter array and does its own argument
				// parsing; nothing is returned to the script.
				CalendarEvents.addEvent(parameters);
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.addcalendarevent ");
				break;
			case "removeCalendarEvent":
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.removeCalendarevent ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Removing calendar event : "+parameters);
				CalendarEvents.removeEvent(parameters);
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.removeCalendarevent ");
				break;
			case "findCalendarEvents":
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.findCalendarevent ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Finding calendar events : "+parameters);
				Object returnEvents = CalendarEvents.findEvents(parameters);
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.findCalendarevent ");
				retVal = new Object[]{returnEvents};
				break;
			case "startVibration": {
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.startViberation ");
				// -1 tells the vibration APIs not to repeat; 0 repeats the whole pattern from its
				// first timing.
				int repeatIndex = -1;
				if (parameters != null && parameters.length > 0) {
					// a non-empty table of vibration events is required, anything else is ignored
					if (parameters[0] instanceof LuaTable && 0 != ((LuaTable) parameters[0]).list.size()) {
						if ((parameters.length > 1) && (parameters[1] != LuaNil.nil)) {
							// A second argument that converts to true turns on repetition.
							Object rIdx = CommonUtil.convertToType(parameters[1], 0);
							if(null != rIdx && (boolean)rIdx) {
								repeatIndex = 0;
							}
						}
						// populate the inputs for the vibration.
						LuaTable vibrationEvents = (LuaTable) parameters[0];
						// Each event adds two timings and two amplitudes, so both arrays are twice
						// the event count. E.g. events {delay:100,duration:200,amplitude:128} and
						// {duration:50} give timings [100,200,0,50] and amplitudes [0,128,0,-1].
						int inputSize = vibrationEvents.list.size();
						Double nullInputFallbackValue = Double.valueOf(0);
						List<Long> delayDuration = new Vector<>();
						List<Integer> amplitude = new Vector<>();
						for (int index = 0; index < inputSize; index++) {
							LuaTable event = (LuaTable) vibrationEvents.list.get(index);

							// populate the delay and duration value.
							double obj = nullInputFallbackValue;
							Object time = CommonUtil.convertToType(event.getTable("delay"), 1);
							if(null != time) {
								obj = (double) time;
								if(obj < 0) {
									obj = nullInputFallbackValue;
								}
							}
							delayDuration.add(Long.valueOf((long)obj));

							obj = nullInputFallbackValue;
							time = CommonUtil.convertToType(event.getTable("duration"), 1);
							if(null != time) {
								obj = (double) time;
								if(obj < 0) {
									obj = nullInputFallbackValue;
								}
							}
							delayDuration.add(Long.valueOf((long)obj));

							// populate the amplitude information.
							int amplitudeValue = -1;
							time = CommonUtil.convertToType(event.getTable("amplitude"), 1);
							if(null != time) {
								amplitudeValue = ((Double)time).intValue();
								if(amplitudeValue < 0 || amplitudeValue > 255) {
									amplitudeValue = -1;
								}
							}
							// The delay slot always gets amplitude 0 (motor off) and the duration
							// slot gets the requested amplitude. This keeps amplitudes aligned
							// index by index with timings, as createWaveform requires.
							amplitude.add(0);
							amplitude.add(amplitudeValue);
						}

						// Copies the boxed lists into the primitive arrays the Vibrator APIs need;
						// null entries become 0 ms and the default amplitude.
						Long[] delayDurationLong = new Long[delayDuration.size()];
						delayDuration.toArray(delayDurationLong);
						long delayDurationTimings[] = new long[delayDurationLong.length];
						int delayDurationIndex = 0;
						for (Long timing : delayDurationLong) {
							delayDurationTimings[delayDurationIndex++] = (null != timing)?timing.longValue():0L;
						}

						Integer[] amplitudeInteger = new Integer[amplitude.size()];
						amplitude.toArray(amplitudeInteger);
						int[] amplitudeValue = new int[amplitudeInteger.length];
						int amplitudeIndex = 0;
						for (Integer value : amplitudeInteger) {
							amplitudeValue[amplitudeIndex++] = (null != value)?value.intValue():-1;
						}

						Vibrator v = (Vibrator) KonyMain.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
						if (null != v) {
							if (v.hasVibrator()) {
								// Differentiate the usage based on API
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									v.vibrate((v.hasAmplitudeControl())?VibrationEffect.createWaveform(delayDurationTimings, amplitudeValue, repeatIndex):VibrationEffect.createWaveform(delayDurationTimings, repeatIndex));
								} else {
									v.vibrate(delayDurationTimings, repeatIndex); // Deprecated in API 26
								}
							}
						}
					}
				} else {
					// Reached only when parameters is null or empty; a first argument that is not
					// a non-empty table skips both branches, so nothing vibrates.
					Vibrator v = (Vibrator) KonyMain.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
					if (null != v) {
						if (v.hasVibrator()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// Plays a single 100 ms pulse at default strength, or the
								// equivalent [0,100] waveform (no delay, 100 ms on) when amplitude
								// cannot be controlled; repeatIndex is still -1 here, so it plays
								// once.
								v.vibrate(
                      (v.hasAmplitudeControl()) ?
                          VibrationEffect
                              .createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE) :
                          VibrationEffect.createWaveform(new long[]{0, 100}, repeatIndex));
							} else {
								v.vibrate(100); // Deprecated in API 26
							}
						}
					}
				}
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.startViberation ");
				break;
			}
			case "cancelVibration": {
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.cancelVibration ");
				Vibrator v = (Vibrator) KonyMain.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (null != v) {
					// Stops any vibration, including a repeating pattern started with repeatIndex
					// 0.
					v.cancel();
				}
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.cancelVibration ");
				break;
			}
			case "hasVibratorSupport": {
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.hasVibratorSupport ");
				Vibrator v = (Vibrator) KonyMain.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
				// Returns a Boolean, unlike the numeric status values of the other methods.
				Object hasVibrator[] = {v.hasVibrator()};
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.hasVibratorSupport ");
				retVal = hasVibrator;
				break;
			}
			case "getRemoveEventOptions":
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.getRemoveEventOptions ");
				KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Finding calendar events removing options : "+parameters);
				Object result = CalendarEvents.getRemoveEventOptions(parameters);
				KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.getRemoveEventOptions ");
				retVal = new Object[]{result};
				break;
            case "clearSMSListeners":
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.clearSMSListeners ");
                // clearSMSListeners, retrieveSMS and generateAppHashKey all go through the same
                // SmsAutoRead singleton, which receives the raw script parameters.
                SmsAutoRead smsAutoReadInstance = SmsAutoRead.getInstance();
                smsAutoReadInstance.clearSMSListeners(parameters);
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.clearSMSListeners ");
                break;
            case "retrieveSMS":
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.retrieveSMS ");
                SmsAutoRead smsAutoReadInstance2 = SmsAutoRead.getInstance();
                smsAutoReadInstance2.retrieveSMS(parameters);
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.retrieveSMS ");
                break;
            case "generateAppHashKey":
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.generateAppHashKey ");
                SmsAutoRead smsAutoReadInstance3 = SmsAutoRead.getInstance();
                // generate appHash
                String returnHashKey = smsAutoReadInstance3.generateAppHashKey();
                KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.generateAppHashKey ");
                retVal = new Object[]{returnHashKey};
                break;
		}
		return retVal;
	}

	/**
	 * Sends an SMS through the messaging application.
	 * 
	 * @param parameters phone number and message text
	 * @return 0 on success, -1 otherwise
	 */
	private static Object[] sendSMS(final Object[] parameters) {
		// Both the number and the text must be present as arguments; nil maps to null, and the
		// result is 0 only when KonyMain.sendSMS returns true.
		Object retVal[] = null;
		try {
			KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.sendSMS ");
			Double result = Double.valueOf(-1);
			String phoneNumber = (parameters[0] != LuaNil.nil) ? parameters[0].toString() : null;
			String text = (parameters[1] != LuaNil.nil) ? parameters[1].toString() : null;
			if(KonyMain.sendSMS(phoneNumber,text))
				result = Double.valueOf(0);
			KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.sendSMS ");
			retVal = new Object[]{result};
		} catch (ActivityNotFoundException e) {
			KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "SMS Service not found" + e.getMessage());
			// A missing messaging application reaches the script as a LuaError with code 1109
			// rather than as a -1 result.
			throw new LuaError("voltmx.phone.sendSMS()." + "Unable to invoke Messaging application" + e.getMessage(), 1109);
		}
		return retVal;
	}

	/**
	 * Builds an email from positional arguments: 0 recipients, 1 cc, 2 bcc (tables of strings), 3
	 * subject, 4 body, 5 HTML flag, 6 attachment table and 8 quirky-mode flag; index 7 is not
	 * read. Returns a table with status 0, or status -1 with error code 102 when
	 * KonyMain.openEmailClient fails.
	 */
	private static Object[] openEmail(final Object[] parameters) {
		KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "ENTRY voltmx.phone.openEmail ");
		KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Opening email client : "+parameters);
		Object[] retVal = new Object[1];
		LuaTable returnTable = new LuaTable(2,0);
		String[] toList = null;
		if(parameters[0] != LuaNil.nil) {
			// Copies the table's list into a String array sized by arraySize, so the entries must
			// be strings for toArray to accept them.
			toList = new String[((LuaTable) parameters[0]).arraySize()];
			((LuaTable) parameters[0]).list.toArray(toList);
		}
		String[] ccList = null;
		String[] bccList = null;
		String subject = null;
		String message = null;
		boolean isHtml = false;
		String mimeType = null;
		boolean quirkyMode = false;
		
		if(parameters.length > 1 && parameters[1] != LuaNil.nil) {
			ccList = new String[((LuaTable) parameters[1]).arraySize()];
			((LuaTable) parameters[1]).list.toArray(ccList);
		}
		
		if(parameters.length > 2 && parameters[2] != LuaNil.nil) {
			bccList = new String[((LuaTable) parameters[2]).arraySize()];
			((LuaTable) parameters[2]).list.toArray(bccList);
		}
		
		if(parameters.length > 3 && parameters[3] != LuaNil.nil) {
			subject = parameters[3].toString();
		}
		
		if(parameters.length > 4 && parameters[4] != LuaNil.nil) {
			message = parameters[4].toString();
		}
		
		if(parameters.length > 5 && parameters[5] != LuaNil.nil) {
			isHtml = (Boolean) parameters[5];
		} 
		
		Uri[] urlList = null;

		// New Attachments support through this API.
		if (parameters.length > 6 && parameters[6] != LuaNil.nil) {
			LuaTable attachmentTable = (LuaTable) parameters[6];
			// There is one Uri slot per attachment; each entry is a table with mimetype, filename
			// and attachment keys.
			urlList = new Uri[attachmentTable.arraySize()];
			for (int i = 0; i < attachmentTable.arraySize(); i++) {
				LuaTable fileInformation = (LuaTable) attachmentTable.list.get(i);
				// mimeType is overwritten on each iteration, so the last attachment's mimetype is
				// the one passed to the email client.
				mimeType = fileInformation.getTable("mimetype").toString();
				fileInformation.getTable("filename"); // Not used for now
				Object attachment = fileInformation.getTable("attachment");
				// content types: 1003 holds a Uri, 1000 and 1002 hold a File
				if (attachment instanceof RawBytes && ((RawBytes)attachment).getContentType() == 1003) {
					RawBytes mediaContent  = (RawBytes)attachment;
					urlList[i] = (Uri) mediaContent.getRawContent();
				} else if (attachment instanceof RawBytes && ((((RawBytes)attachment)).getContentType()== 1000 || ((RawBytes)attachment).getContentType()== 1002)) {
                    try {
                        File baseFile = (File) ((RawBytes) attachment).getRawContent();
						// The FileProvider authority is the app package name; if the lookup
						// throws, the error is logged and that slot stays null.
						urlList[i] = FileProvider.getUriForFile(KonyMain.getAppContext(), KonyMain.getAppContext().getPackageName(), baseFile);
                    } catch (Exception genericException) {
						KonyApplication.getKonyLoggerInstance().log(0, "PhoneLib", "Error in attachment for openEmail--" + genericException.getMessage());
                    }
                } else {
					// Any other attachment value is treated as a URI string.
					urlList[i] = Uri.parse(attachment.toString());
				}
			}
		}
		if (parameters.length > 8 && parameters[8] != LuaNil.nil) {
			// quirkyMode stays false when toBoolean cannot convert the flag and returns null.
			Object quirky = CommonUtil.toBoolean(parameters[8]);
			if(quirky != null){
				quirkyMode = (Boolean) quirky;
			}
		}
		if(KonyMain.openEmailClient(toList, ccList, bccList, subject, message, isHtml, urlList, mimeType, quirkyMode)){
			returnTable.setTable("status",Double.valueOf(0));
		}else {
			returnTable.setTable("status", Double.valueOf(-1));
			returnTable.setTable("errorcode", Double.valueOf(102));
			returnTable.setTable("errormsg", "Email client not available/not configured");		
		}
		KonyApplication.getKonyLoggerInstance().log(1, "PhoneLib", "EXIT voltmx.phone.openEmail ");
		retVal[0] = returnTable;
		return retVal;
	}
}
