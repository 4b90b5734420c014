/*
 * Lists Photo entries, each pairing a HiringRequest with an optional image file, showing the
 * request title and either a thumbnail or a grey placeholder. Tapping an image creates a new jpg
 * file for that position and launches a camera app to write into it through a FileProvider URI.
 * The capture result comes back to the hosting activity, and refresh redraws the list once a photo
 * has been taken. Thumbnails are decoded from the file each time a row is bound, scaled so the
 * longer side is at most 600 pixels.
 */
package com.braladex.taxi.activity;

import core.App;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ui.DrawableUtil;

import com.braladex.taxi.R;

import util.AlertUtils;

import hiring.HiringRequest;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends BaseAdapter {
    static class PhotoViewHolder {
        TextView caption;
        ImageView image;
    }
    Activity activity;
    private ArrayList<Photo> photos;

    public PhotoAdapter(Activity activity, ArrayList<Photo> photos) {
        this.photos = photos;
        this.activity = activity;
    }

    /**
     * Decodes in two passes. The first reads only the image bounds. The second decodes with
     * inSampleSize set to the integer ratio, and a Matrix then brings the result to the exact
     * size. Example: a 4000x3000 file with maxSize 600 gives a ratio of 6, which the decoder
     * rounds down to a power of two, 4, giving 1000x750; the matrix then scales by 0.6 to 600x450.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int maxSize) {

        BitmapFactory.Options optsSize = new BitmapFactory.Options();
        optsSize.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, optsSize);
        int max = Math.max(optsSize.outWidth, optsSize.outHeight);
        final BitmapFactory.Options optsDraw = new BitmapFactory.Options();
        int scaleRatio = max / maxSize;
        if (scaleRatio > 1)
            optsDraw.inSampleSize = scaleRatio;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, optsDraw);
        if (bitmap == null)
            return null;
        // After the second pass outWidth and outHeight hold the sampled size, not the file's
        // original size.
        max = Math.max(optsDraw.outWidth, optsDraw.outHeight);
        float scale = 1;
        if (max > maxSize) {
            scale = (float) maxSize / max;
        }
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, optsDraw.outWidth, optsDraw.outHeight, m, false);

    }

    /**
     * The photo whose capture is pending; refresh only redraws once this has been set by a tap.
     */
    private Photo selectedPhoto;

    private void openCamera(int position) {
        try {
            Photo photo = photos.get(position);
            selectedPhoto = photo;

            // Every tap creates a fresh file and replaces the one the photo held before.
            photo.file = photo.createPhotoFile(position);
            if (selectedPhoto.file == null)
                return;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority is the package name plus ".provider"; getUriForFile throws when no
            // FileProvider with that authority is configured, and the catch below logs the error.
            Uri outputFileUri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".provider",
                    selectedPhoto.file);
            List<ResolveInfo> resInfoList =
                    activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The capture intent is implicit, so write and read access to the URI is granted to
            // each package that can handle it.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, outputFileUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            // The outcome is delivered to the activity's onActivityResult under request code
            // 32769.
            activity.startActivityForResult(intent, 32769);
        } catch (Exception e) {
            AlertUtils.logException(e);

        }
    }

    public void refresh(boolean success) {
        if (success && selectedPhoto != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the photo's HiringRequest rather than the Photo itself.
        return photos.get(position).request;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photo photo = photos.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.photo_item, null);
            PhotoViewHolder holder = new PhotoViewHolder();
            holder.caption = convertView.findViewById(R.id.photo_caption);
            holder.image = convertView.findViewById(R.id.photo_image);
            // The listener is attached once per inflated view; the position it opens comes from
            // the tag reset on every bind.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera((Integer) v.getTag());
                }
            });
            convertView.setTag(holder);
        }
        PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();
        holder.caption.setText(photo.request.title);
        holder.image.setTag(position);
        // A decode failure, whether a null bitmap or an exception, falls through to the
        // placeholder.
        if (photo.hasFile()) {
            try {
                Bitmap bitmap = decodeScaledBitmap(String.valueOf(photo.file), 600);
                if (bitmap != null) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.image.setImageBitmap(bitmap);
                    return convertView;
                }
            } catch (Exception ex) {
                AlertUtils.logException(ex);
            }
        }

        // CENTER keeps the placeholder at its own size, while a real thumbnail uses FIT_CENTER.
        holder.image.setScaleType(ImageView.ScaleType.CENTER);
        holder.image.setImageDrawable(DrawableUtil.getTintedDrawable(R.drawable.photo_placeholder, Color.GRAY));
        return convertView;
    }

    public static class Photo implements Serializable {
        public HiringRequest request;
        public File file;

        public Photo(HiringRequest request) {
            this.request = request;
        }

        /**
         * Deletes every file in the app's external pictures folder whose name starts with
         * "hiring_request_", which includes the names createPhotoFile produces; errors such as an
         * unavailable folder are logged, not thrown.
         */
        public static void deleteOldPhotos() {
            try {
                File storageDir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                for (File f : storageDir.listFiles()) {
                    if (f.getName().startsWith("hiring_request_")) {
                        f.delete();
                    }
                }
            } catch (Exception ex) {
                AlertUtils.logError(ex.getMessage());
            }
        }

        public File createPhotoFile(int position) {
            // createTempFile inserts a unique number between prefix and suffix, giving names such
            // as hiring_request__2_<number>.jpg for position 2.
            String baseName = "hiring_request__" + position + "_";
            File f = null;
            File storageDir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            try {
                f = File.createTempFile(baseName, ".jpg", storageDir);
            } catch (IOException ex) {
                // The fallback has a fixed name per position in the external storage root, so
                // repeated captures there reuse one file.
                f = new File(Environment.getExternalStorageDirectory(), baseName + ".jpg");
            }
            return f;
        }

        /**
         * True only when a file has been assigned and exists on disk.
         */
        public boolean hasFile() {
            return file != null && file.exists();
        }

    }


}
