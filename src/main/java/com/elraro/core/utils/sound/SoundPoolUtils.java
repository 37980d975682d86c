/*
 * Lazily created singleton that preloads the click sound into a SoundPool on the ring stream and
 * plays sounds by app-level id. The first getInstance call creates and initializes the instance
 * and keeps the Context it was given. Later calls return that instance and ignore their argument.
 */
package com.elraro.core.utils.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.elraro.ppqp.R;

import java.util.HashMap;

/**
 * SoundPool工具类
 *
 *
 */
public class SoundPoolUtils {
    public static final int SOUND_BUTTON_CLICK = 1; // 按钮事件点击Id

    private static SoundPoolUtils poolUtils = null;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    private AudioManager audioManager = null;
    private Context context = null;
    private int streamVolume = 0;     // 当前音量

    private void addSound() {
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.clear();
        // Maps the constant SOUND_BUTTON_CLICK to the sample id returned by load; playSound looks
        // ids up through this map.
        soundPoolMap.put(SOUND_BUTTON_CLICK, soundPool.load(context, R.raw.click, 1));
    }

    public static SoundPoolUtils getInstance(Context context) {
        if (poolUtils == null) {
            poolUtils = new SoundPoolUtils();
            poolUtils.initSounds(context);
        }
        return poolUtils;
    }

    /**
     * 初始化声音文件
     */
    private void initSounds(Context context) {
        this.context = context;
        soundPool = new SoundPool(4, AudioManager.STREAM_RING, 0);
        addSound();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume is read only once here, at initialization.
        streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * 播放声音文件
     */
    public void playSound(int SoundID) {
        // Stored volume divided by the current maximum, e.g. 5 of 7 gives about 0.71 for both
        // channels.
        float volume = (float) streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Priority 1, no loop (0), normal playback rate 1f.
        soundPool.play(soundPoolMap.get(SoundID), volume, volume, 1, 0, 1f);
    }
}
