/*
 * Downloads a bitmap over a URL connection and shows it in an ImageView. execute(imageView)
 * reaches doInBackground, which passes the view on to downloadBitmap. That method reads the URL
 * from the view's tag and keeps the view in a field, so onPostExecute can set the result on the UI
 * thread. fetchBitmap is a separate blocking static helper for a plain URL string.
 */
package com.calsatra.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoadTask extends AsyncTask {
    ImageView imageView;

    // 이미지 다운로드(ImageView)
    private Bitmap downloadBitmap(ImageView im) {
        if (im == null) {
            return null;
        }
        // Kept in the field because onPostExecute receives only the bitmap, not the view.
        imageView = im;

        Bitmap bitmap = null;
        try {
            String url = (String) im.getTag();
            URLConnection urlConn = new URL(url).openConnection();
            urlConn.connect();
            InputStream inputStream = urlConn.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            inputStream.close();

        } catch (IOException e) {
        }
        // An IOException leaves bitmap null, and setBitmap then sets null on the view.
        return bitmap;
    }

    // 이미지 다운로드(URL)
    public static Bitmap fetchBitmap(String url) {
        // Runs on the calling thread; returns null when the connection fails or the stream does
        // not decode.
        Bitmap bitmap = null;
        try {
            URL objUrl = new URL(url);
            URLConnection connect = objUrl.openConnection();
            connect.setDoInput(true);
            connect.connect();
            InputStream is = connect.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    protected Bitmap loadInBackground(ImageView... imView) {
        return downloadBitmap(imView[0]);
    }

    protected void setBitmap(Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // execute(view) hands the view in an Object[].
        return loadInBackground((ImageView) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        setBitmap((Bitmap) result);
    }
}
