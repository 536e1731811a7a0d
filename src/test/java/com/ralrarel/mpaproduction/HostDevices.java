package com.ralrarel.mpaproduction;

import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host device's part under Robolectric: a back camera (source 0) and a front camera (source 1), an audio
 * decoder for the MediaPlayer, which plays a source for the length it is told: a WAV file plays for the length
 * its header gives; any other source can't be opened; and the sizes of this machine's file system for the app's
 * folders.
 */
final class HostDevices {
    private HostDevices() {
    }

    static void install() {
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                String name = (String) field.get(source);
                byte[] bytes = Files.readAllBytes(new File(name.startsWith("file:") ? Uri.parse(name).getPath() : name)
                        .toPath());
                ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                int byteRate = 0;
                for (int at = 12; at + 8 <= bytes.length; at += 8 + wav.getInt(at + 4)) {
                    String chunk = new String(bytes, at, 4, StandardCharsets.US_ASCII);
                    if (chunk.equals("fmt ")) {
                        byteRate = wav.getInt(at + 16);
                    } else if (chunk.equals("data") && byteRate > 0) {
                        return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(at + 4) * 1000L / byteRate), 0);
                    }
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Can't open " + source + ": " + e, e);
            }
            throw new IllegalArgumentException("Not a WAV file: " + source);
        });
        Context app = RuntimeEnvironment.getApplication();
        for (File folder : new File[]{app.getDataDir(), Environment.getExternalStorageDirectory()}) {
            folder.mkdirs();
            ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (folder.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (folder.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
    }
}
