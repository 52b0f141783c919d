/*
 * Turns rendering failures into ErrorInfo records and delivers them. handleError classifies a
 * Throwable by its type into an ErrorType and ErrorExtra, and newErrorFromSource does the same
 * from the kind of MetaData involved. report then logs each record and passes it to the static
 * listener. The static fields are shared by every caller, so listenerRef must be set before any
 * error is reported.
 */
package com.torletro.cesar.renderengine;

import android.util.Log;

import com.torletro.cesar.playback.Player;
import com.torletro.cesar.errors.CauseWrapperException;
import com.torletro.cesar.errors.DetailedWrapperException;
import com.torletro.cesar.errors.GenericException;
import com.torletro.cesar.errors.GlErrorException;
import com.torletro.cesar.errors.NamedException;
import com.torletro.cesar.errors.NotFoundException;
import com.torletro.cesar.errors.StateException;
import com.torletro.cesar.timeline.FlaggedMeta;
import com.torletro.cesar.timeline.ImageMeta;
import com.torletro.cesar.timeline.MetaData;
import com.torletro.cesar.timeline.MultiPathMeta;
import com.torletro.cesar.timeline.PlainMeta;
import com.torletro.cesar.timeline.PlainTitle;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ErrorHandler {
	private static final String TAG = "ErrorHandler";
	
	/**
	 * Only used in report as a liveness check: errors are forwarded only while this Player has not
	 * been collected.
	 */
	public static WeakReference<Player> listenerRef;
	/**
	 * Receives each reported ErrorInfo through onRenderStatus; if left null, errors are only
	 * logged.
	 */
	public static Player.OnRenderStatusListener listener;
	public static Player.OnErrorListener sink;
	
	/**
	 * One failure as an immutable record; detail holds a source path, a lookup key or a name
	 * depending on how it was built, and is empty otherwise.
	 */
	public static final class ErrorInfo {
		public final ErrorType type;
		
		public final ErrorExtra extra;
		
		public final String message;
		
		public final String detail;
		
		public final Throwable cause;
		
		private ErrorInfo(ErrorType errType, ErrorExtra extra1, String message, String detail, Throwable cause) {
			this.type = errType;
			this.extra = extra1;
			this.message = message;
			this.detail = detail;
			this.cause = cause;
		}
		
		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			// Puts type, extra, detail and the cause's text on separate lines; message is left
			// out, and in handleError it equals cause.toString(), so it would only repeat.
			sb.append(type).append('\n').append(extra).append('\n').append(detail).append('\n').append(cause.toString());
			return sb.toString();
		}
	}

	/**
	 * Builds an ErrorInfo with an empty detail, for errors not tied to a path, key or name.
	 */
	public static ErrorInfo newError(ErrorType errType, ErrorExtra extra, String msg, Throwable cause) {
		return buildError(errType, extra, msg, "", cause);
	}
	
	private static ErrorInfo buildError(ErrorType errType, ErrorExtra extra, String msg, String detail, Throwable cause) {
		return new ErrorInfo(errType, extra, msg, detail, cause);
	}
	
	/**
	 * Picks the ErrorExtra from the runtime class of source, and the first match wins; a source
	 * matching none keeps EXTRA_NONE. Source must be non-null because its path becomes the detail.
	 */
	static ErrorInfo newErrorFromSource(ErrorType errType, String msg, MetaData source, Throwable cause) {
		ErrorExtra extra = ErrorExtra.EXTRA_NONE;
		if (source instanceof FlaggedMeta)
			extra = ErrorExtra.EXTRA_AUDIO;
		else if (source instanceof PlainTitle)
			extra = ErrorExtra.EXTRA_VIDEO;
		else if (source instanceof MultiPathMeta)
			extra = ErrorExtra.EXTRA_IMAGE;
		else if (source instanceof ImageMeta)
			extra = ErrorExtra.EXTRA_COLOR_PATTERN;
		else if (source instanceof PlainMeta)
			extra = ErrorExtra.EXTRA_DRAWABLE;
		return buildError(errType, extra, msg, source.getPath(), cause);
	}
	
	/**
	 * Logs every error, but forwards it only while the Player behind listenerRef is still
	 * reachable and a listener is set; listenerRef itself must be assigned before the first call.
	 */
	public static void report(ErrorInfo info) {
		Log.e(TAG, info.toString());
		Player player = listenerRef.get();
		if (player != null && listener != null)
			listener.onRenderStatus(info);
	}
	
	public static void handleError(Throwable m) {
		// Checks run in order and the first matching type wins, so a subclass must be tested
		// before its parent to get its own ErrorType. Each branch logs a warning, and report then
		// logs the record again as an error.
		if (m instanceof GenericException) {
			Log.w(TAG, "No supported encoder error!", m);
			report(newError(ErrorType.MEDIA_ERROR_NO_ENCODER, ErrorExtra.EXTRA_NONE, m.toString(), m));
		} else if (m instanceof CauseWrapperException) {
			Log.w(TAG, "UnknownPrepareVideoException!", m);
			report(newError(ErrorType.MEDIA_ERROR_PREPARE, ErrorExtra.EXTRA_VIDEO, m.toString(), m));
		} else if (m instanceof DetailedWrapperException) {
			Log.w(TAG, "UnknownPrepareAudioException!", m);
			report(newError(ErrorType.MEDIA_ERROR_PREPARE, ErrorExtra.EXTRA_AUDIO, m.toString(), m));
		} else if (m instanceof IOException) {
			Log.w(TAG, "", m);
			report(newError(ErrorType.MEDIA_ERROR_IO, ErrorExtra.EXTRA_NONE, m.toString(), m));
		} else if (m instanceof NotFoundException) {
			Log.w(TAG, "", m);
			// The exception's key field becomes the detail.
			report(buildError(ErrorType.MEDIA_NOT_FOUND, ErrorExtra.EXTRA_NONE, m.toString(), ((NotFoundException) m).key, m));
		} else if (m instanceof NamedException) {
			Log.w(TAG, "Failed to handle video cut.", m);
			// The exception's name field goes into detail, and the error is tagged as video.
			report(buildError(ErrorType.MEDIA_ERROR_UNSUPPORTED, ErrorExtra.EXTRA_VIDEO, m.toString(), ((NamedException) m).name, m));
		} else if (m instanceof StateException) {
			Log.w(TAG, "Decoder illegal state exception!", m);
			report(newError(ErrorType.MEDIA_ERROR_DECODER, ErrorExtra.EXTRA_NONE, m.toString(), m));
		} else if (m instanceof GlErrorException) {
			Log.w(TAG, "OpenGL ES has error", m);
			report(newError(ErrorType.MEDIA_ERROR_OPEN_GL, ErrorExtra.EXTRA_NONE, m.toString(), m));
		} else {
			Log.w(TAG, "", m);
			report(newError(ErrorType.MEDIA_ERROR_UNKNOWN, ErrorExtra.EXTRA_NONE, m.toString(), m));
		}
	}
	
    /**
     * Each constant carries a public int code; the codes are not in declaration order and some are
     * negative.
     */
    public static enum ErrorType {
        MEDIA_ERROR_UNKNOWN        (1),
        MEDIA_ERROR_IO             (-1004),
        MEDIA_ERROR_OPEN_GL 	   (-1005),
        MEDIA_ERROR_UNSUPPORTED  (-1010),
        MEDIA_ERROR_NO_ENCODER     (-1011),
        MEDIA_ERROR_DECODER        (-1012),
        MEDIA_ERROR_PREPARE        (-1013),
        MEDIA_ERROR_MALFORMED        (-1007),
        
        MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK (200),
        MEDIA_ERROR_SERVER_DIED    (100),
        MEDIA_ERROR_TIMED_OUT      (-110),
        MEDIA_NOT_FOUND					(-9001),
        STORAGE_FULL					(-8001);
        
        public final int code;
        ErrorType(int code) {
            this.code = code;
        }
    }
    
    /**
     * Tags the kind of media an error relates to; its code is private to the enum.
     */
    public static enum ErrorExtra {

    	EXTRA_NONE(0),
        EXTRA_VIDEO(1),
        EXTRA_AUDIO(2),
        EXTRA_IMAGE(3),
        EXTRA_SEEK(4),
        EXTRA_COLOR_PATTERN(5),
        EXTRA_DRAWABLE(6);
        
        private final int code;

        ErrorExtra(int code) {
            this.code = code;
        }

    }
}
