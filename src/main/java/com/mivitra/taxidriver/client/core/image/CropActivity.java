package com.mivitra.taxidriver.client.core.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.mivitra.taxidriver.library.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image at the intent's data Uri to the centred region of the aspect ratio given by the
 * "aspectX" and "aspectY" extras, scales it to "outputX" by "outputY" pixels, and returns it as
 * JPEG bytes in the result's "data" extra. An image that cannot be read gives RESULT_CANCELED.
 */
public class CropActivity extends Activity {

    private static final String TAG = "CropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        int outputX = intent.getIntExtra("outputX", 96);
        int outputY = intent.getIntExtra("outputY", 96);

        Bitmap source = decode(intent.getData(), outputX, outputY);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The largest region of the wanted aspect ratio, centred in the picture.
        int width = source.getWidth();
        int height = source.getHeight();
        if ((long) width * aspectY > (long) height * aspectX) {
            width = (int) ((long) height * aspectX / aspectY);
        } else {
            height = (int) ((long) width * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
        Intent data = new Intent();
        data.putExtra("data", out.toByteArray());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the picture, skipping rows and columns while it stays at least as large as the output.
     */
    private Bitmap decode(Uri uri, int outputX, int outputY) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= outputX
                    && options.outHeight / (sampleSize * 2) >= outputY) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }
}
