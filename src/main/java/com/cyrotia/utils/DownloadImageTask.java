/*
 * Downloads one image on a background thread. Back on the UI thread it shows the image in an
 * ImageView and hands it to whichever of a user, a track or a listener the constructor was given.
 * For a track the bitmap is also stored as the track's screenshot and saved under the track id
 * with a .png name.
 */
package com.cyrotia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.cyrotia.Utils;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "DownloadImageTask";
    private ImageView bmImage;
    private User user = null;
    private Track track = null;
    private Context ctx = null;
    private DownloadImageListener l = null;

    public interface DownloadImageListener {

        void OnAfterDownloaded(Bitmap bmp);
    }


    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    /**
     * The context is needed only in the track case, where onPostExecute uses it to save the file.
     */
    public DownloadImageTask(ImageView bmImage, Track track, Context ctx) {
        this.bmImage = bmImage;
        this.track = track;
        this.ctx = ctx;
    }

    public DownloadImageTask(ImageView bmImage, Track track, Context ctx, DownloadImageListener l) {
        this.bmImage = bmImage;
        this.track = track;
        this.ctx = ctx;
        this.l = l;
    }

    public DownloadImageTask(ImageView bmImage, User user) {
        this.bmImage = bmImage;
        this.user = user;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used, so calling execute with no argument throws. A network
        // failure is logged and yields null, undecodable data also yields null from decodeStream,
        // and try-with-resources closes the stream in every case.
        String url = urls[0];
        Bitmap bitmap = null;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d(TAG,"error:"+e.getMessage());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        // Runs on the UI thread. A null result clears the image and is handed unchanged to the
        // user, track and listener. A view tagged with another track (a list row bound again
        // meanwhile) keeps its image.
        if (track == null || bmImage.getTag() == track) {
            bmImage.setImageBitmap(result);

            bmImage.invalidate();
        }

        if (user != null) {
            user.setBAvatar(result);
        }

        if (track != null) {

            track.setBScreenshot(result);

            //Сохраняем на установленный носитель
            Utils.saveImageFileContent(ctx,track.getIdTrack()+".png",result);
        }

        if (l != null) {
            l.OnAfterDownloaded(result);
        }

    }
}
