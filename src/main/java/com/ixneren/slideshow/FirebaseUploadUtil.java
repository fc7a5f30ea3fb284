/*
 * Compresses a bitmap to JPEG at quality 65 and uploads the bytes to Firebase Storage under
 * "stats/" plus the given name in the given bucket. It sets an image content type and any custom
 * metadata pairs. The upload runs asynchronously: the method returns once the task has started,
 * and the result reaches only the listeners attached to it.
 */
package com.ixneren.slideshow;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.ixneren.common.Pair;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class FirebaseUploadUtil {
	
	private static final String logTag = "FirebaseUploadUtil";

	static void uploadSample(String bucketUrl, Bitmap bitmap, final String name, List<Pair<String, String>> metadata) {

		// The whole encoded image is held in memory as one byte array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 65, baos);
		byte[] data = baos.toByteArray();

		FirebaseStorage storage = FirebaseStorage.getInstance(bucketUrl);

		// Slashes in name create nested paths below "stats".
		StorageReference spaceRef = storage.getReference().child("stats/" + name);

		StorageMetadata.Builder mdBuilder = new StorageMetadata.Builder();
		mdBuilder.setContentType("image/jpg");
		// A null list adds no custom metadata.
		if (metadata != null) {
			for (Pair<String, String> pair : metadata) {
				mdBuilder.setCustomMetadata(pair.getFirst(), pair.getSecond());
			}
		}
		
		// putBytes starts the upload in the background and returns the task right away.
		UploadTask uploadTask = spaceRef.putBytes(data, mdBuilder.build());

		uploadTask.addOnFailureListener(new OnFailureListener() {

			@Override
			public void onFailure(Exception e) {
				new StringBuilder().append("Failed to upload sample to: ").append(name);
			}
		}).addOnSuccessListener(new OnSuccessListener <UploadTask.TaskSnapshot>() {
			@Override
			public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
				new StringBuilder().append("Uploaded sample to: ").append(name);
			}
		});

	}
}
