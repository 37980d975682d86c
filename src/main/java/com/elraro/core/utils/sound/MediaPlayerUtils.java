package com.elraro.core.utils.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 媒体播放器
 *
 *
 */
public class MediaPlayerUtils {
    private static MediaPlayer mediaPlayer = null;
    private static int maxVolume = 0;          // 设备最大音量
    private static int currentVolume = 0;      // 设备当前音量
    private static AudioManager audioManager=null; // 音乐管理器

    /**
     * 获取当前设备的音量值,手机音量可设为0，所以设置为最低为30%
     *
     * @param context
     * @return
     */
    private static int getMaxVolume(Context context) {
        // 当前的音量
        if (audioManager==null){
            audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Reads the system stream, the one playback uses.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // 设备支持的最大音量
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        // Cleared after each call, so the service is looked up again every time.
        audioManager=null;
        // 设置最低音量为手机最大音量的30%
        if (currentVolume < Math.ceil(maxVolume * 0.3)) {
            currentVolume = (int) (maxVolume * 0.3);
        }
        return currentVolume;
    }

    /**
     * 播放声音
     */
    public static void playSound(Context context, int soundId) {
        mediaPlayer = MediaPlayer.create(context, soundId);// 读取音源
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);      // 播放系统音量
        int devMaxVolume = getMaxVolume(context);
        // The returned value is a device volume step; setVolume takes it as a 0 to 1 gain.
        mediaPlayer.setVolume((float) devMaxVolume / maxVolume, (float) devMaxVolume / maxVolume);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {  // 播放完成事件
                // The finished player is released; a new playSound call replaces the static
                // reference regardless of whether playback finished.
                mp.release();
                mediaPlayer = null;
            }
        });
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * 路径
     * @param context
     * @param strSound
     */
    public static void playSound(Context context, String strSound){
        String filename = strSound;
        // The name before the first dot; with no dot the whole name.
        if (strSound.indexOf(".") > 0) {
            filename = strSound.substring(0, strSound.indexOf("."));
        }
        int soundID = context.getResources().getIdentifier(filename, "raw",context.getPackageName());
        playSound(context,soundID);
    }
}
