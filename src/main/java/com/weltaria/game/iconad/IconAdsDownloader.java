/*
 * Downloads a list of images one after another with Volley and saves each as a PNG file.
 * downloadAll runs one DownloadTask on the app's shared thread pool, or does nothing when there is
 * no pool. Each entry is a pair of save path and URL. The next entry is requested only from the
 * success or error callback of the previous one, so a task has one request in flight and a failed
 * download moves on to the next entry.
 */
package com.weltaria.game.iconad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

public class IconAdsDownloader {

    private Context context;

    public IconAdsDownloader(Context c){
        this.context = c;
    }

    public void downloadAll(List<String[]> urls){
        ExecutorService threadPool = UserApp.curApp().getThreadPool();
        // TimerTask serves only as a Runnable here; it is never scheduled on a Timer.
        TimerTask task = new DownloadTask(urls);
        if(threadPool!=null) {
            threadPool.execute(task);
        }
    }

    private class DownloadTask extends TimerTask {
        private List<String[]> urls;
        /**
         * Position of the entry being fetched; only the callbacks advance it.
         */
        private int index;

        public DownloadTask(List<String[]> urls){
            this.urls = urls;
            this.index = 0;
        }

        @Override
        public void run() {
            downloadAt(urls.get(index));
        }

        private void downloadAt(String[] item){
            // An entry lacking either a path or a URL ends the chain, because no callback will run
            // to advance index.
            if(item==null || item.length <2)
                return;
            final String savePath = item[0];
            final String url = item[1];

            log("开始下载："+url);
            try {
                Response.Listener listener = new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        onImageLoaded((Bitmap)response);
                    }
                    @SuppressLint("NewApi")
                    public void onImageLoaded(Bitmap response){
                        log("下载成功："+url+",即将保存到:"+savePath);
                        saveBitmap(response, savePath);
                        // Chaining stops after the last entry; e.g. with 3 entries the indexes
                        // fetched are 0, 1 and 2.
                        if(index < urls.size()- 1) {
                            index++;
                            downloadAt(urls.get(index));
                        }
                    }
                };
                Response.ErrorListener errListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("下载失败："+url);
                        if(index < urls.size()- 1){
                            index++;
                            downloadAt(urls.get(index));
                        }
                    }
                };
                // Passing 0 for the maximum width and height requests the image at its decoded
                // size.
                ImageRequest imageRequest = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER,
                        Bitmap.Config.ARGB_8888, errListener);
                // The first timeout is 5 seconds, with up to 3 retries; the backoff multiplier of
                // 1.0 keeps each retry at 5 seconds.
                imageRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
                VolleySingleton.getInstance(context).addToRequestQueue(imageRequest);
            } catch (Exception e) {e.printStackTrace();}
        }

        private void saveBitmap(Bitmap bm, String savePath){
            try {
                File file = new File(savePath);
                // Parent folders are created first, so a save path whose folders do not exist yet
                // can still be written.
                if(!file.exists()){
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.flush();
                out.close();
                log("保存成功："+savePath);
            } catch (IOException e) {
                log("保存失败："+savePath);
                e.printStackTrace();
            }
        }
    }
    // 日志输出已关闭
    private final static void log(String msg) {
    }
}
