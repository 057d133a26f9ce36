/*
 * Named integer codes for error types, phone registration status, audio device and network events,
 * call states, call commands, audio quality grades and network test results. Values are unique
 * within each group but repeat across groups; 0, for instance, is the no-error code, the unknown
 * audio quality and the unknown network result.
 */
package com.galvevik.vera.softphone.amsip;

public class SoftphoneConstants {

	/* Errors Informations */
	public static final int ERROR_ERROR_NO = 0;
	public static final int TYPE_ERROR_PARAMETERS = 1;
	public static final int TYPE_ERROR_SERVER_NOT_FOUND = 2;
	public static final int TYPE_ERRORCONNECTION_REFUSED = 3;
	public static final int TYPE_UNKNOWN = 4;
	public static final int TYPE_ERROR_INTERNAL = 5;
	public static final int TYPE_ERROR_LOGIN_FAILED = 6;
	public static final int TYPE_ERROR_END = 7;
	public static final int TYPE_ERROR_PROTOCOL_TIMEOUT = 8;
	public static final int TYPE_NO_MEMORY = 9;
	
	/* Phone Status */
	public static final int PHONE_STATUS_REGISTERED = 1;
	public static final int PHONE_STATUS_UNREGISTERED = 2;
	public static final int PHONE_STATUS_INITIALIZED = 4;
	public static final int PHONE_STATUS_ERROR = 99;

	/* Microphone Status */
	public static final int MICROPHONE_MUTED = 301;
	public static final int MICROPHONE_ACTIF = 302;

	/* Headset Status */
	public static final int HEADSET_ON = 304;
	public static final int HEADSET_OFF = 305;
	public static final int SPEAKER_ON = 306;
	public static final int SPEAKER_OFF = 307;
	public static final int BLUETOOTH_STREAM_ON = 308;
	public static final int BLUETOOTH_STREAM_OFF = 309;
	public static final int BLUETOOTH_BUTTON_CLICK = 310;

	/* Network Status */
	public static final int NETWORK_BACK = 350;
	public static final int NETWORK_LOST = 359;

	/* Call Status */
	public static final int CALL_STATE_CREATED     = 101;
	public static final int CALL_STATE_DESTROYED   = 102;
	public static final int CALL_STATE_DIALING     = 103;
	public static final int CALL_STATE_RINGING     = 104;
	public static final int CALL_STATE_ALERTING    = 105;
	public static final int CALL_STATE_TALKING	   = 110;
	public static final int CALL_STATE_HELD        = 111;
	public static final int CALL_STATE_SECURECHANGE = 120;
	public static final int CALL_STATE_QUALITYCHANGE = 121;
	public static final int CALL_STATE_ERROR = 199;

	/*Video Call Status*/
	public static final int CALL_STATE_VIDEO_INCOMING = 130;
	public static final int CALL_STATE_VIDEO_RUN = 131;
	public static final int CALL_STATE_VIDEO_STOP = 132;

	/* Call order */
	public static final int ANSWER           = 402;
	public static final int DISCONNECT       = 401;
	public static final int DROP             = 403;
	public static final int HOLD             = 404;
	public static final int UNHOLD           = 405;
	public static final int REDIRECT         = 406;
	public static final int DTMF             = 407;
	public static final int TRANSFER         = 408;
	public static final int ANSWERVIDEO = 500;
	public static final int ADDVIDEO = 501;
	public static final int DROPVIDEO = 502;
	public static final int HOLDVIDEO = 503;
	public static final int UNHOLDVIDEO = 504;

	/**
	 * Grades 1 to 3 rise with quality (bad, medium, good), so a plain numeric comparison would
	 * place NO_DATA (128) above GOOD.
	 */
	public static final int CALL_QUALITY_AUDIO_UNKNWON = 0;
	public static final int CALL_QUALITY_AUDIO_GOOD    = 3;
	public static final int CALL_QUALITY_AUDIO_MEDIUM  = 2;
	public static final int CALL_QUALITY_AUDIO_BAD     = 1;
	public static final int CALL_QUALITY_AUDIO_NO_DATA = 128;

	/* Test network */
	public static final  int CALL_QUALITY_NET_UNKNOWN = 0;
	public static final  int CALL_QUALITY_NET_NONE = 1;
	public static final  int CALL_QUALITY_NET_UPLOAD = 2;
	public static final  int CALL_QUALITY_NET_DOWNLOAD = 4;
	public static final  int CALL_QUALITY_NET_UP_AND_DOWN = 6;

}
