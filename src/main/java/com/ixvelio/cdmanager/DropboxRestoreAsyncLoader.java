/*
 * Restores the app's SQLite data from Dropbox on one background thread. Two tab-separated table
 * exports are downloaded and reloaded, then each book row's image is fetched and stored. All
 * writes run in one transaction that commits only after every stage succeeds, so a failed stage is
 * rolled back. doExecute returns the stage number it stopped at, 99 on success, or null on an
 * exception, and onExecuteFinished turns that into a result dialog. Progress goes to the caller's
 * ProgressDialog, and the screen orientation is locked while the restore runs.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxRestoreAsyncLoader {
    /**
     * Prefixes for the two temp files: one receives each download, the other the converted copy of
     * a bsw image.
     */
    private final String TMP_PREFIX_01 = "mng01";
    private final String TMP_PREFIX_02 = "mng02";

    /**
     * Exports are tab-separated even though their names end in .csv.
     */
    private final String CSV_SEP = "\t";
    private final String CSV_EXT = ".csv";

    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    private final String IMG_EXT = "png";
    /**
     * Images are tried as png, then bsw (converted before decoding), then jpg.
     */
    private final String IMG_EXT2 = "bsw";
    private final String IMG_EXT3 = "jpg";

    /**
     * Status doExecute returns once the transaction has committed; any other number is the stage
     * that stopped the restore.
     */
    private final Integer SUCCESS_NUM = 99;

    /**
     * Character code 1 in exported text is turned back into a newline by convertForRestore.
     */
    private final char REPLACE_CR = (char)1;

    private Context context;
    private DbHelper helper = null;
    private ProgressDialog pdialog;
    private clsOrientationUtil clsOri;
    private clsDropboxUtl utl;

    /**
     * A single worker thread for the loader's one restore; it is shut down once that is submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DropboxRestoreAsyncLoader(Context ctx, DbHelper h, ProgressDialog pd, clsOrientationUtil clsOriAct,
                              clsDropboxUtl clsDropbox) {
        context = ctx;
        helper = h;
        pdialog = pd;
        clsOri = clsOriAct;
        utl = clsDropbox;
    }

    /**
     * The executor is shut down right after submitting, so the queued restore still runs but a
     * second call to execute on this instance is rejected.
     */
    public void execute(String srcFolder) {
        clsOri.lockOrientation();

        pdialog.show();

        CompletableFuture.supplyAsync(() -> doExecute(srcFolder), executor).thenAccept(this::onExecuteFinished);
        executor.shutdown();
    }

    private Integer doExecute(String srcFolder) {
        // Locking on the context serializes restores started with the same context.
        synchronized (context) {
            File downloadFile = null;
            File tmpFile = null;

            try {
                // Both temp files are reused for every download in this run, each download
                // overwriting the last.
                downloadFile = File.createTempFile(TMP_PREFIX_01, null);
                tmpFile = File.createTempFile(TMP_PREFIX_02, null);

                // Deleted when the restore ends (finally below); deleteOnExit is only a fallback.
                downloadFile.deleteOnExit();
                tmpFile.deleteOnExit();

                SQLiteDatabase db = null;
                try {
                    // If the database cannot be opened, the status is null, shown as "Err.
                    // 00null".
                    db = helper.getReadableDatabase();
                } catch (Exception e) {
                    return null;
                }

                try {
                    db.beginTransaction();

                    // The chosen folder's path, for example "/sub"; the root is "".
                    String folderPath = (!Objects.equals(srcFolder, "")) ? File.separator + srcFolder : "";
                    ArrayList<clsDropboxUtl.DropboxEntry> fileList =
                            utl.getList(folderPath);

                    // Stages 2 and 3 report progress as 2 and 3 out of 100; stage 4 resets the
                    // maximum to the number of books.
                    pdialog.setMax(100);
                    pdialog.setProgress(0);

                    int step = 0;
                    // Stages run in order and stop at the first one that sets procFinish; step
                    // then holds that stage's number. For example, a missing folder export returns
                    // 3 and the finally block rolls back the book table already reloaded in stage
                    // 2.
                    for (int n = 1; n <= 5; n++) {

                        step = n;
                        boolean procFinish = false;
                        switch (n) {
                            case 1:
                                // A folder listing with fewer than three entries stops the restore
                                // with status 1.
                                if (fileList.size() < 3) {
                                    procFinish = true;
                                }
                                break;
                            case 2:
                                // A missing or failed book export stops with status 2; a
                                // successful one has already replaced the table's rows inside the
                                // transaction.
                                if (getFileInfoInList(fileList, helper.tblBook.TableName() + CSV_EXT) == null)
                                    procFinish = true;
                                else {
                                    procFinish = !restoreCsv(db, srcFolder, helper.tblBook, downloadFile);
                                }
                                pdialog.setProgress(n);
                                break;
                            case 3:
                                if (getFileInfoInList(fileList, helper.tblFolder.TableName() + CSV_EXT) == null)
                                    procFinish = true;
                                else {
                                    procFinish = !restoreCsv(db, srcFolder, helper.tblFolder, downloadFile);
                                }
                                pdialog.setProgress(n);
                                break;
                            case 4:
                                // The image folder inside the chosen folder, for example "/sub/image".
                                procFinish = !restoreImage(db, folderPath + File.separator + IMAGE_FOLDER,
                                        downloadFile, tmpFile);   // true=success、false=error
                                break;
                            case 5:
                                // トランザクション成功
                                db.setTransactionSuccessful();
                                db.endTransaction();

                                step = SUCCESS_NUM;
                                procFinish = true;
                                break;
                            default:
                        }

                        if (procFinish) break;
                    }

                    return step;
                } catch (Exception e) {
                    Log.e("DropboxRestore", "例外発生: " + e.getMessage(), e);
                    return null;
                } finally {
                    // roll back a restore that stopped before committing
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e("DropboxRestore", "例外発生: " + e.getMessage(), e);
                return null;
            } finally {
                // Temp files are removed whatever the outcome.
                delete(downloadFile);
                delete(tmpFile);
            }
        }
    }

    /**
     * Any status other than 99 is shown as a failure with the code appended: stage 2 gives "Err.
     * 002", and an exception gives "Err. 00null".
     */
    private void onExecuteFinished(Integer statusCode) {
        pdialog.dismiss();

        if (statusCode != null && statusCode.equals(SUCCESS_NUM)) {
            alert(this.context.getResources().getString(R.string.msg_restore_result_success));
        }
        else {
            String msg = this.context.getResources().getString(R.string.msg_restore_result_fail_dropbox);
            String status = statusCode != null ? statusCode.toString() : "null";
            showErrorDialog(msg + "\n\nErr. 00" + status);
        }

        clsOri.unlockOrientation();
    }

    /**
     * Replaces one table from its export. It downloads the file into downloadFile and reads the
     * first line as column names. It then deletes all existing rows and inserts one row per
     * following line. It returns false on a download failure, a header without _id, a failed
     * insert or any exception, and the caller then rolls back.
     */
    private Boolean restoreCsv(SQLiteDatabase db, String srcFolder,
                               DbTblBase tbl, File downloadFile) {

        HashMap<String, Integer> csvCols = new HashMap<String, Integer>();

        boolean bRet = true;

        // For srcFolder "sub" and table t this is "/sub/t.csv"; an empty srcFolder gives "/t.csv".
        String remotePath = File.separator
                + ((!Objects.equals(srcFolder, "")) ? srcFolder + File.separator : "")
                + tbl.TableName() + CSV_EXT;

        try (FileOutputStream outputStream = new FileOutputStream(downloadFile)) {
            utl.dbxClient.files().download(remotePath).download(outputStream);
        } catch (NetworkIOException e) {
            return false;
        } catch (DbxException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(downloadFile);
        } catch (Exception e) {
            return false;
        }
        try {
            List<String> cols = tbl.getUsingColumns();

            InputStreamReader is = new InputStreamReader(fileStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(is);

            // １行読込
            String buf;
            int cnt = 0;
            // The loop also ends as soon as an insert has failed.
            while ((buf = reader.readLine()) != null && bRet) {
                // split drops trailing empty fields, so a row ending in empty columns is shorter
                // than the header; the bounds check below leaves those columns out of the insert.
                String[] arr = buf.split(CSV_SEP);
                if (cnt == 0) {
                    int i = 0;
                    for (String s : arr) {
                        csvCols.put(s, i);
                        i++;
                    }

                    // The table is emptied only after the header passes this check, so an export
                    // without _id changes nothing.
                    if (csvCols.containsKey("_id")) {
                        db.delete(tbl.TableName(), "", null);
                    } else {
                        bRet = false;
                        break;
                    }
                } else {
                    ContentValues insertValues = new ContentValues();
                    // Only columns from getUsingColumns that also appear in the header are copied.
                    // With header "_id\tname" and line "5\tA", _id=5 and name="A" are inserted,
                    // and any extra header column is ignored.
                    for (String col : cols) {
                        if (csvCols.containsKey(col)) {
                            int idx = csvCols.get(col);
                            if (idx >= 0 && idx < arr.length) {
                                insertValues.put(col, convertForRestore(arr[idx]));
                            }
                        }
                    }
                    Long lRet = db.insert(tbl.TableName(), null, insertValues);
                    // insert returns -1 on failure; 0 is treated as a failure too.
                    if (lRet <= 0) {
                        bRet = false;
                    }
                }
                cnt += 1;
            }
        } catch (Exception e) {
            bRet = false;
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
            }
        }

        return bRet;
    }

    /**
     * Linear search by exact file name; returns the first match, or null if none.
     */
    private clsDropboxUtl.DropboxEntry getFileInfoInList(ArrayList<clsDropboxUtl.DropboxEntry> list, String name){
        for(clsDropboxUtl.DropboxEntry item : list) {
            if (item.name.equals(name)){
                return item;
            }
        }

        return null;
    }


    /**
     * Walks every book row in _id order and fetches its image from srcFolder. The progress maximum
     * is the row count, raised to 1 for an empty table. It returns false on a download failure or
     * an unexpected error; a row with no matching image file is left as it is.
     */
    private Boolean restoreImage(SQLiteDatabase db, String srcFolder,
                                 File downloadFile, File tmpFile) {
        boolean bRet = true;

        try {
            ArrayList<clsDropboxUtl.DropboxEntry> fileList = utl.getList(srcFolder);

            Cursor c;
            int pos = 0;
            int max;
            int ret;

            // Max 取得のため、一度全件アクセス
            c = db.rawQuery("SELECT count(*) FROM " + DbTblDatBook.TBL_NAME, null);
            c.moveToFirst();
            max = c.getInt(0);
            c.close();

            max = (max == 0) ? 1 : max;
            pdialog.setMax(max);

            c = db.rawQuery("SELECT _id"
                    + " FROM " + DbTblDatBook.TBL_NAME
                    + " ORDER BY _id"
                    , null);

            while (c.moveToNext() && bRet) {
                pos += 1;
                pdialog.setProgress(pos);

                Long id = c.getLong(0);
                // For _id 7 the tries are "7.png", then "7.bsw", then "7.jpg". A result of 1 moves
                // on to the next form, and a negative one stops the loop.
                ret = loadImg(db, downloadFile, tmpFile, fileList, srcFolder, id, IMG_EXT, false);
                if (ret == 1) {
                    ret = loadImg(db, downloadFile, tmpFile, fileList, srcFolder, id, IMG_EXT2, true);
                    if (ret == 1) {
                        ret = loadImg(db, downloadFile, tmpFile, fileList, srcFolder, id, IMG_EXT3, false);
                        if (ret == -1) {
                            bRet = false;
                        }
                    } else if (ret < 0) {
                        bRet = false;
                    }
                } else if (ret < 0) {
                    bRet = false;
                }
            }
            c.close();
        } catch (Exception e) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Downloads one image, decodes it and stores it, re-encoded as PNG, in the row's img column.
     * It returns -1 when the download or any step throws, 1 when the name is not in the listing or
     * the bytes do not decode, and 0 after the update.
     */
    private int loadImg(SQLiteDatabase db, File downloadFile, File tmpFile, ArrayList<clsDropboxUtl.DropboxEntry> list
            , String srcFolder, Long id, String ext, Boolean fConvert) {
        int ret = -1;
        InputStream in = null;
        FileOutputStream outputStream = null;
        try {
            String filenm = id.toString() + IMG_PERIOD + ext;
            String remotePath = srcFolder + File.separator + filenm;

            // 1 = not found or not loaded, 0 = loaded
            int result = 1;
            clsDropboxUtl.DropboxEntry fileInfo = getFileInfoInList(list, filenm);
            if (fileInfo != null) {
                try {
                    outputStream = new FileOutputStream(downloadFile);
                    utl.dbxClient.files().download(remotePath).download(outputStream);
                } catch (NetworkIOException e) {
                    return ret;
                } catch (DbxException ex) {
                    ex.printStackTrace();
                    return ret;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return ret;
                } catch (IOException e) {
                    e.printStackTrace();
                    return ret;
                }

                File useFile;
                // Images marked fConvert go through convertFile, which drops the first byte before
                // decoding.
                if (fConvert) {
                    convertFile(downloadFile, tmpFile);
                    useFile = tmpFile;
                } else {
                    useFile = downloadFile;
                }

                in = new FileInputStream(useFile);

                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("img", getByteArrayFromBitmap(b));

                    int lRet = db.update(DbTblDatBook.TBL_NAME, insertValues, "_id=" + id.toString(), null);
                    if (lRet >= 0)
                        result = 0;
                }
            }
            ret = result;
        } catch (Exception e) {
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }

        return ret;
    }

    /**
     * Copies fSrc to fDst without its first byte: the first read of up to 1024 bytes is written
     * from offset 1, and the rest is copied unchanged. A 1500-byte file yields 1499 bytes, and an
     * empty source yields an empty file. Errors are only reported by toast, so the caller decodes
     * whatever fDst then holds.
     */
    private void convertFile(File fSrc, File fDst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fSrc);

            if (!fDst.exists()) {
                fDst.createNewFile();
            }
            out = new FileOutputStream(fDst);

            byte[] buf = new byte[1024];
            int sz = in.read(buf, 0, 1024);
            if (sz != -1) {
                out.write(buf, 1, sz - 1);
                while ((sz = in.read(buf, 0, 1024)) != -1) {
                    out.write(buf, 0, sz);
                }
            }
            out.flush();

        } catch (Exception e) {
            // Runs on the worker thread, so the toast is posted to the main thread.
            Handler hn = new Handler(Looper.getMainLooper());
            hn.post(() -> Toast.makeText(context, "FileOutput エラー\n" + e.toString(), Toast.LENGTH_SHORT).show());
        } finally {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * replaceAll takes a regex, and character code 1 has no special meaning in one, so it matches
     * literally.
     */
    private String convertForRestore(String src) {
        return src.replaceAll(String.valueOf(REPLACE_CR), "\n");
    }

    /**
     * PNG is lossless, so the quality value 100 does not change the output.
     */
    public byte[] getByteArrayFromBitmap(Bitmap src) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * Deletes each listed entry under srcFolder and stops at the first failure. srcFolder and the
     * name are joined directly, so srcFolder must end with a separator. Progress counts up from
     * max, and an empty list returns false.
     */
    private Boolean deleteFiles(ArrayList<clsDropboxUtl.DropboxEntry> list, String srcFolder, int max) {
        Boolean bRet = false;

        for (clsDropboxUtl.DropboxEntry entry : list) {
            max += 1;
            pdialog.setProgress(max);

            String remotePath = srcFolder + entry.name;
            bRet = utl.deleteFile(remotePath);
            if (bRet == false) {
                break;
            }
        }

        return bRet;
    }

    // 指定したテンポラリファイルを削除する
    private Boolean delete(File tmpFile) {
        Boolean bRet = false;

        // Returns true when there is no file to delete; otherwise true only if delete succeeded
        // and a fresh existence check agrees.
        if (tmpFile != null && tmpFile.exists()) {
            bRet = tmpFile.delete();
            if (bRet) {
                File f = new File(tmpFile.getPath());
                bRet = !f.exists();
            }

        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Posted to the main looper so it can be called from any thread; this dialog cannot be
     * cancelled.
     */
    private void showErrorDialog(String msg) {
        Handler hn = new Handler(Looper.getMainLooper());
        hn.post(() -> new AlertDialog.Builder(context)
                .setIcon(R.mipmap.caution)
                .setTitle(R.string.title_restore)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.msg_ok, null)
                .show()
        );

    }

    /**
     * Success dialog posted the same way; unlike the error dialog it has no icon and can be
     * cancelled.
     */
    private void alert(String msg) {
        Handler hn = new Handler(Looper.getMainLooper());
        hn.post(() -> new AlertDialog.Builder(context)
                .setTitle(R.string.title_restore)
                .setMessage(msg)
                .setPositiveButton(R.string.msg_ok, null)
                .show()
        );
    }

}
