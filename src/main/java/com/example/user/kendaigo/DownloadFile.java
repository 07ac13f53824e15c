package com.example.user.kendaigo;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, String> {

    private CallBackTask callback;

    @Override
    protected String doInBackground(String... Url) {
        try{
            URL urlObj = new URL(Url[0]);
            URLConnection uc = urlObj.openConnection();
            uc.connect();

            // 全体のサイズ(バイト単位)
            int contentLength = uc.getContentLength();

            File file = new File(Url[1]);
            long sizeOfPastFile = 0;
            if (file.exists())
                sizeOfPastFile = file.length();
            // 既存ファイルとダウンロードするファイルのサイズが異なれば新しくダウンロード
            if (sizeOfPastFile != contentLength) {

                // openStream makes a second connection; the first one only supplied the length.
                try (InputStream in = new BufferedInputStream(urlObj.openStream());
                     OutputStream out = new FileOutputStream(Url[1])) {

                    byte data[] = new byte[1024];
                    int count;

                    while ((count = in.read(data)) != -1) {
                        out.write(data, 0, count);
                    }

                    out.flush();
                }

                // Archives unpack into the file's directory, e.g. "/data/m/a.objz" into "/data/m",
                // and are then deleted. An unzip error makes the download fail.
                if (Url[1].matches(".*objz$")) {
                    try {
                        ZipManager.unzip(Url[1], Url[1].replaceFirst("/[^/]+objz$", ""));
                        File zipFile = new File(Url[1]);
                        if(zipFile.exists()){
                            zipFile.delete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (Url[1].matches(".*daez$")) {
                    try {
                        ZipManager.unzip(Url[1], Url[1].replaceFirst("/[^/]+daez$", ""));
                        File zipFile = new File(Url[1]);
                        if(zipFile.exists()){
                            zipFile.delete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }catch (Exception e) {
            // A null result tells the callback that the download failed.
            return null;
        }

        return Url[0];
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String Url) {
        super.onPostExecute(Url);
        // setOnCallBack must be called before the result arrives: the URL, or null on failure.
        callback.CallBack(Url);
    }

    public void setOnCallBack(CallBackTask _cb) {
        callback = _cb;
    }

    public static class CallBackTask {
        /**
         * The default does nothing; subclasses override it to receive the URL, or null on failure.
         */
        public void CallBack(String result){}
    }
}
