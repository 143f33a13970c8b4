/*
 * One shared text-to-speech engine for navigation prompts: init creates the engine, onInit picks
 * Chinese once the engine is ready, and playText and onGetNavigationText queue texts on it.
 */
package com.velverio.jcsr.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;

import java.util.Locale;

/**
 * Speaks the navigation texts through Android's text-to-speech.
 */
public class TTSController implements AMapNaviListener, TextToSpeech.OnInitListener {
	private static TTSController instance;
	private final Context context;
	private TextToSpeech tts;

	private TTSController(Context context) {
		this.context = context;
	}

	public static synchronized TTSController getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold an Activity alive.
			instance = new TTSController(context.getApplicationContext());
		}
		return instance;
	}

	public void init() {
		if (tts == null) {
			tts = new TextToSpeech(context, this);
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			tts.setLanguage(Locale.CHINESE);
		}
	}

	public void playText(String text) {
		if (tts != null) {
			// QUEUE_ADD plays texts one after another rather than cutting off the current one;
			// before init, the text is dropped.
			tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
		}
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		playText(text);
	}
}
