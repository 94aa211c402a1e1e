/*
 * Tests SetRingtoneService by calling onHandleIntent directly on a Robolectric-built instance and
 * recording, in order, the last segment of each local broadcast action it sends. An asset track
 * and a cached URL track each become the default sound for ringtone, notification and alarm, with
 * their bytes written to a content resolver output stream; a live stream yields only an error
 * broadcast.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final List<String> received = new ArrayList<String>();

    /**
     * Idling the main looper afterwards lets LocalBroadcastManager deliver the broadcasts it posts
     * there, so received is filled before the caller asserts.
     */
    private void set(SetRingtoneService service, AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", "Audio316200/playlist_4");
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SetRingtoneService create() {
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, e.g. "...SetRingtoneService.ERROR"
                // becomes "ERROR".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return service;
    }

    @Test
    public void anAssetOrACachedTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        SetRingtoneService service = create();
        String url = "http://127.0.0.1:9/tone.mp3";
        // An empty file placed at the URL's cache path; the web track is taken from it, which is
        // why it adds no bytes to copy.
        File cached = new File(AudioCacheMap.EMPTY.getFilePath(url));
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();

        AudioItem asset = new AudioItem("Tone", "", "tone.mp3", AudioItem.TrackType.ASSET);
        AudioItem web = new AudioItem("Web tone", "", url, AudioItem.TrackType.URL);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Ids 1, 2 and 3 are expected in turn, one per type, while all three register the same
            // copy stream.
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            shadowOf(service.getContentResolver()).registerOutputStream(uri, copy);
            set(service, i == 1 ? web : asset, types[i]);
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(service, types[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", received.toString());
        // the two assets were copied whole, the empty cached file added nothing
        assertEquals(2 * service.getAssets().open("Audio316200/playlist_4/tone.mp3").available(), copy.size());
    }

    @Test
    public void aLiveStreamIsReportedAsAnError() {
        // A stream gets no sound set: only ERROR is broadcast.
        SetRingtoneService service = create();
        set(service, new AudioItem("Live", "", "http://127.0.0.1:9/live", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", received.toString());
    }
}
