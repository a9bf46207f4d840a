/*
 * Receives bitmaps from CodecHelper and forwards each one unchanged to the service's
 * saveBitmapCapture.
 */
package com.obralix.recorder.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.obralix.recorder.capture.CodecHelper;

class ServiceBitmapCallback implements CodecHelper.BitmapCallback {
    final MyService service;

    ServiceBitmapCallback(MyService service, Context context) {
        this.service = service;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        service.saveBitmapCapture(bitmap);
    }
}
