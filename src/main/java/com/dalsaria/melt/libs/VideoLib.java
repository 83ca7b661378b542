/*
 * Works with a video file on disk: it grabs a still frame near the start as a Bitmap, and it reads
 * the whole file into a byte array.
 */
package com.dalsaria.melt.libs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class VideoLib {
	public static Bitmap createThumbnail(File inFile) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(inFile.getAbsolutePath());
        // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start.
        return media.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
	}

	public static byte[] videoToBytes(File inVideo) throws IOException, FileNotFoundException {
        // Sized from the file length, so the whole video is held in memory at once.
        byte[] videoBytes = new byte[(int) inVideo.length()];
        InputStream inputStream = new FileInputStream(inVideo);
        // One read may stop short of the length, so the array is filled in full.
        new DataInputStream(inputStream).readFully(videoBytes);
        inputStream.close();
        return videoBytes;
	}
}
