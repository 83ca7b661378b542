/*
 * One queued outgoing live send: the media and caption to upload, plus filenames filled in from
 * upload responses.
 */
package com.dalsaria.melt.services;

import android.graphics.Bitmap;

import com.dalsaria.melt.models.User;

import java.io.File;

class LiveServiceRequest {
	public String mode;
	public String caption;
	public String imageFilename;
	public String videoFilename;
	public Bitmap imageBitmap;
	public File videoFile;
	public User friend;
}
