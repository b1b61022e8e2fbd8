/*
 * Runs one Dropbox backup on a single worker thread and reports the outcome on the main thread.
 * execute locks orientation, shows the shared progress dialog and hands off to doExecute.
 * doExecute walks fixed steps: it makes sure the target folder exists and uploads the book and
 * folder tables as tab-separated files through a temp file. It then mirrors book images into the
 * image folder, uploading new or changed PNGs and deleting remote entries that no row accounted
 * for. doExecute returns 99 on completion, the failing step number on a failure, or null on an
 * exception. onExecuteFinished turns that result into a success or error dialog and unlocks
 * orientation.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxBackupAsyncLoader {

    private clsDropboxUtl utl;
    /**
     * Prefixes for the two temp files that doExecute creates for each run and deletes at its end.
     */
    private final String TMP_PREFIX_01 = "mng01";
    private final String TMP_PREFIX_02 = "mng02";
    private final String CSV_SEP = "\t";
    private final String CSV_EXT = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    private final String IMG_EXT = "png";
    private final String IMG_EXT2 = "bsw";

    /**
     * Returned by doExecute only after every step has passed; it lies outside the step numbers 1
     * to 4, so any other number shows where the run stopped.
     */
    private final Integer SUCCESS_NUM = 99;
    /**
     * Control character 1 stands in for newlines inside CSV values, so each row stays on one line.
     */
    private final char REPLACE_CR = (char) 1;

    private ProgressDialog pdialog;
    private Context context;
    private clsOrientationUtil clsOri;
    private DbHelper helper = null;

    /**
     * One thread per loader; execute shuts it down right after submitting work, so a loader serves
     * a single backup.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    public DropboxBackupAsyncLoader(Context context, DbHelper helper, ProgressDialog pdialog, clsOrientationUtil clsOri, clsDropboxUtl utl) {
        this.context = context;
        this.helper = helper;
        this.pdialog = pdialog;
        this.clsOri = clsOri;
        this.utl = utl;
    }

    /**
     * A second call on the same loader fails because the executor is already shut down. thenAccept
     * runs onExecuteFinished on the thread that completes doExecute, which is normally the worker
     * thread.
     */
    public void execute(String folder) {
        clsOri.lockOrientation();
        pdialog.show();                     // Task開始前に表示
        CompletableFuture.supplyAsync(() -> doExecute(folder), executor).thenAccept(this::onExecuteFinished);
        // One backup per loader: the worker thread ends once it is done.
        executor.shutdown();
    }

    private Integer doExecute(String folder) {
        // Locks on the context object, so two loaders built with the same activity run their
        // backups one after the other.
        synchronized (context) {
            try {
                // tempfile作成
                File tmp1 = File.createTempFile(TMP_PREFIX_01, null);
                tmp1.deleteOnExit();
                File tmp2 = File.createTempFile(TMP_PREFIX_02, null);
                tmp2.deleteOnExit();

                // フォルダ作成、テーブルバックアップ、画像バックアップ＆クラウドの不要削除　止まったら(false)それまで終わったStepを返す
                Boolean flg = true;
                // Progress is out of 100 here, so steps 1 to 3 move the bar only to 1, 2 and 3;
                // step 4 replaces the maximum with the image count.
                pdialog.setMax(100);
                pdialog.setProgress(0);
                Integer step = 0;
                Integer i = 1;
                // step holds the current step, and a failure breaks out with that number; an
                // upload failure in step 3 returns 3. Step 5 sets step to 99, so i becomes 100 and
                // the loop ends.
                while (i <= 5) {
                    step = i;
                    switch (i) {
                        case 1:
                            // create folder
                            flg = createFolder(folder);
                            pdialog.setProgress(i);
                            break;
                        case 2:
                            // DatBook
                            flg = backupCsv(folder, helper.tblBook, tmp1);
                            pdialog.setProgress(i);
                            break;
                        case 3:
                            // DatFolder
                            flg = backupCsv(folder, helper.tblFolder, tmp1);
                            pdialog.setProgress(i);
                            break;
                        case 4:
                            // image
                            folder = IMAGE_FOLDER;
                            /** image folder */
                            flg = createFolder(IMAGE_FOLDER);
                            if (flg) {
                                // Once the folder exists, the path gets a leading separator,
                                // giving /image for both the listing and the uploads.
                                folder = File.separator + IMAGE_FOLDER;
                                // Image Backup
                                flg = backupImage(folder, tmp1, tmp2);
                            }
                            break;
                        case 5:
                            step = SUCCESS_NUM;     // ← 戻り値を完了に設定
                            break;
                    }
                    if (!flg) {
                        // ここまで　戻り値として返す
                        break;
                    }
                    i = step + 1;
                }

                // 一時ファイルを削除
                flg = delete(tmp1);
                if(flg) delete(tmp2);
                Log.d("DropboxBackup", "完了");
                return step;

            } catch (Exception ex) {
                Log.d("DropboxBackup", "タスクで例外発生：" + ex.toString());
                // A null result reaches onExecuteFinished as a failure and is shown as Err.
                // 00null.
                return null;
            }
        }
    }
    /**
     * Any result other than 99 is shown with its step appended; a failure in step 4 reads Err.
     * 004. The dialogs are posted to the main looper because this method runs on the worker
     * thread.
     */
    private void onExecuteFinished(final Integer result) {
        pdialog.dismiss();
        if(Objects.equals(result, SUCCESS_NUM)) {
            alert(context.getResources().getString(R.string.msg_backup_result_success));
        } else {
            showErrorDialog(context.getResources().getString(R.string.msg_backup_result_fail_dropbox) + "\n\nErr. 00" + String.valueOf(result));
        }
        clsOri.unlockOrientation();
    }

    /*************************
     * 指定のテーブルのデータを取得してcsvを作成
     * バックアップデータはOutputStreamWriterで一時ファイルに格納
     * →Dropbox
     ************************/
    private Boolean backupCsv(String folder, DbTblBase param_tbl, File tmp1) {
        // The Dropbox path is built from the folder and the table name: an empty folder gives
        // /<table>.csv, and a folder named backup gives /backup/<table>.csv.
        String strCmd = "";
        String dat = "";
        Boolean flg = true;

        //バックアップファイル名を取得
        String bkFile = File.separator;
        if(!Objects.equals(folder, "")) {
            bkFile += folder + File.separator;
        }
        bkFile += param_tbl.TableName() + CSV_EXT;

        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception ex) {
            return false;
        }

        FileOutputStream fnt1;
        try {
            fnt1 = new FileOutputStream(tmp1);
        } catch (Exception ex) {
            db.close();
            return false;
        }

        try {
            // imgを除くカラムリストを作製
            List<String> tbl = param_tbl.getUsingColumns();
            // The image column is left out of the CSV because backupImage uploads images
            // separately.
            tbl.remove("img");
            //
            OutputStreamWriter osw = new OutputStreamWriter(fnt1, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(osw);
            // Every header name and every value is followed by a tab, so each line ends with a
            // trailing tab before its newline.
            for (String col : tbl) {
                bw.write(col + CSV_SEP);
            }
            bw.write("\n");

            // データ取得SQL作製
            strCmd = "SELECT ";
            for (int ks = 0; ks < tbl.size(); ks++) {
                dat = tbl.get(ks);
                strCmd += dat;
                if (ks < tbl.size() - 1) {
                    strCmd += ",";
                }
            }
            // Rows come out in _id order, so the same data always produces the same file.
            strCmd += " FROM " + param_tbl.TableName() + " ORDER BY _id";
            Cursor cursor = db.rawQuery(strCmd, null);

            while (cursor.moveToNext()) {
                for (int ks = 0; ks < cursor.getColumnCount(); ks++) {
                    // A null column value is written as an empty field (see convertForBackup).
                    strCmd = cursor.getString(ks);
                    strCmd = convertForBackup(strCmd);
                    bw.write(strCmd + CSV_SEP);
                }
                bw.write("\n");
            }
            cursor.close();
            bw.flush();
            bw.close();

            // ここでアップロード
            // BackupFile data
            try (InputStream inputStream = Files.newInputStream(tmp1.toPath())) {
                // Overwrite mode replaces the previous backup of this table. A NetworkIOException
                // fails the step here, and any other exception reaches the outer catch and fails
                // it too.
                utl.dbxClient.files().uploadBuilder(bkFile).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

            } catch (NetworkIOException ex) {
                flg = false;
            }

        } catch (Exception ex) {
            flg = false;
        } finally {
            // The database is closed on both the success path and the failure path.
            db.close();
        }
        return flg;
    }

    /*************************
     * フォルダ作成（すでにある場合はflg＝trueでそのまま）
     ************************/
    private Boolean createFolder(String name) {
        // Only the root listing is searched, so name must be a single top-level folder name. Any
        // root entry with an equal name counts as existing, and for a new folder the path becomes
        // /name.
        Boolean flg = true;
        if(Objects.equals(name, "")) {
            return flg;     // root folderなので不要
        }
        // フォルダ存在確認
        ArrayList<clsDropboxUtl.DropboxEntry> array = utl.getList("");
        try {
            clsDropboxUtl.DropboxEntry mfile = getFileInfoInList(array, name);
            if(mfile == null) {
                String folder = File.separator + name;
                flg = utl.createFolder(folder);
            }
        } catch (SecurityException ex) {
            flg = false;
        }
        return flg;
    }

    /*************************
     * 画像バックアップ（_id＝画像ファイル名）
     ************************/
    private Boolean backupImage(String folder, File tmp1, File tmp2) {

        // Each book row's image is uploaded as <_id>.png, so row 42 becomes /image/42.png. delList
        // starts as every entry already in the folder. Each row that reaches the upload check
        // removes its entry, and whatever is left at the end is deleted from Dropbox.
        long id;
        long cnt;
        ByteArrayOutputStream byteOutoutStream;

        Boolean compFlg;
        Boolean flg = true;

        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception ex) {
            return false;
        }

        try {
            // ファイル数をセットする
            String strCmd = "SELECT count(*) FROM " + DbTblDatBook.TBL_NAME;
            Cursor cursor = db.rawQuery(strCmd, null);
            cursor.moveToFirst();
            int iCount = cursor.getInt(0);
            cursor.close();

            // バックアップファイル名をListに
            ArrayList<clsDropboxUtl.DropboxEntry> delList = utl.getList(folder);

            // 画像を保存
            if (iCount == 0) iCount = 1;
            pdialog.setMax(iCount);
            //
            strCmd = "SELECT _id, img FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id";
            cursor = db.rawQuery(strCmd, null);
            int cursorCount = cursor.getCount();
            int workDbCnt = 0;
            // Because flg is part of the condition, the loop stops after the first row that fails.
            while (cursor.moveToNext() && flg) {
                workDbCnt = workDbCnt + 1;
                // Progress advances for every row, including rows with no image.
                pdialog.setProgress(workDbCnt);
                //取得
                id = cursor.getLong(0);
                byte[] imgData = cursor.getBlob(1);
                // Rows with no blob, or with a blob of one byte or less, are skipped without
                // touching delList, so a remote file with that id is deleted at the end.
                if (imgData == null) {
                    continue;
                }
                if (imgData.length > 1) {
                    // バイナリなので、bitmapに変換
                    BitmapFactory.Options param = new BitmapFactory.Options();
                    // decodeByteArray returns null for data it cannot decode; compress then throws
                    // on that null, which sets flg and ends the image step.
                    Bitmap bmpFile = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, param);
                    //
                    cnt = 0;
                    byteOutoutStream = null;
                    //
                    String tmpFilename = id + IMG_PERIOD + IMG_EXT;
                    try {
                        byteOutoutStream = new ByteArrayOutputStream();
                        clsDropboxUtl.DropboxEntry mEntry = getFileInfoInList(delList, tmpFilename);
                        // Byte length is the only comparison with the remote copy. The image is
                        // re-encoded as PNG at quality 100: an equal length skips the upload (cnt
                        // 2), and a different length uploads the bytes already compressed (cnt 1).
                        // cnt 0 means there is no remote file.
                        if (mEntry != null) {
                            cnt = mEntry.size;      // Fileのリストにある場合はDropBox上でのサイズ量
                            bmpFile.compress(Bitmap.CompressFormat.PNG, 100, byteOutoutStream);
                            compFlg = (cnt == byteOutoutStream.toByteArray().length);
                            if (compFlg) {
                                // すでに同じ容量のデータがある
                                cnt = 2;
                            } else {
                                // 容量が違う
                                cnt = 1;
                            }
                        }
                        if (cnt < 2) {
                            // ファイルがない（cnt=0）か容量が違うファイル（cnt=1）　1のケースは圧縮済なのでそのまま書き込み
                            FileOutputStream fnt1 = new FileOutputStream(tmp1);
                            if (cnt == 0) {
                                // Bitmapを画像として保持　ファイルにして書き込み
                                bmpFile.compress(Bitmap.CompressFormat.PNG, 100, fnt1);
                            } else {
                                // 圧縮済みデータを画像として保持してファイルにして書き込み
                                fnt1.write(byteOutoutStream.toByteArray());
                            }
                            fnt1.flush();
                            fnt1.close();

                            // ファイルOut　→Image
                            FileInputStream fIn = new FileInputStream(tmp1);
                            /** 保存名作成 */
                            String tmpFile = folder + File.separator + tmpFilename;
                            try {
                                utl.dbxClient.files().uploadBuilder(tmpFile).withMode(
                                        WriteMode.OVERWRITE).uploadAndFinish(fIn);

                            } catch (NetworkIOException ex) {
                                flg = false;
                            } finally {
                                fIn.close();
                            }
                        }
                        // 削除リストから削除
                        delList.remove(mEntry);

                    } catch (Exception ex) {
                        // Any exception in this row, including a failed local write, marks the
                        // image step as failed.
                        flg = false;
                    }
                }
            }
            cursor.close();

            // 不要ファイルの削除BackupImages
            if (flg) {
                // Remaining entries are deleted only after every row succeeded. The progress
                // maximum grows by their count, and counting continues from the last row number.
                if (delList.size() > 0) {
                    iCount = iCount + delList.size();
                    pdialog.setMax(iCount);
                    //
                    String strPath = folder + File.separator;
                    Boolean delFlg = deleteFiles(delList, strPath, workDbCnt);
                }
            }

        } catch (Exception ex) {  //ここが出るとファイルクローズされてない
            flg = false;
        } finally {
            db.close();
        }
        return flg;
    }

    /*************************
     * csv保存前にCR → REPLACE_CRに変換
     * csv取り込み後にREPLACE_CR→CR に逆変換
     ************************/
    private String convertForBackup(String value)
    {
        // Only \n is replaced. A lone \r stays in the text. A null value is written as an empty
        // field, which the restore reads back as '' (the text columns' default).
        if (value == null) return "";
        // replaceAll matches each newline, so a\nb becomes a, char 1, b.
        return value.replaceAll("\n", String.valueOf(REPLACE_CR));
    }

    /*************************
     * 画像ファイルで、他端末で削除されたファイルを消去
     ************************/
    private Boolean deleteFiles(ArrayList<clsDropboxUtl.DropboxEntry> inArrays, String delPath, int cnt) {
        String tmpPath;
        boolean tmpFlg;
        // Progress continues from cnt, the rows already counted; with cnt 10 the first deletion
        // shows 11.
        int workCnt = cnt;
        //
        Boolean ret = false;
        for (clsDropboxUtl.DropboxEntry inf : inArrays
        ) {
            workCnt = workCnt + 1;
            pdialog.setProgress(workCnt);
            tmpPath =  delPath + inf.name;
            ret = utl.deleteFile(tmpPath);
            // Stops at the first failed deletion and leaves the later files in place. The result
            // is that of the last attempt, or false for an empty list.
            if(!ret) break;
        }
        return ret;
    }

    /*************************
     * ArrayList<DropboxEntry>で指定の名前のファイル情報を取得する
     ************************/
    private clsDropboxUtl.DropboxEntry getFileInfoInList(ArrayList<clsDropboxUtl.DropboxEntry> inArrays, String searchName) {
        clsDropboxUtl.DropboxEntry ret = null;
        // Linear search for the first exact, case-sensitive name match; null when nothing matches.
        for (clsDropboxUtl.DropboxEntry inf : inArrays) {
            if(inf.name.equals(searchName)) {
                ret = inf;
                break;
            }
        }
        return ret;
    }

    /*************************
     * ファイルコピー
     *************************/
    private void convertFile(File source, File dest) {
        // Copies source into dest with one extra leading byte, the character 0, reading 1024 bytes
        // at a time. On any exception it only shows a toast, so it must run on a thread that can
        // show one.
        try {
            InputStream srcStream = new FileInputStream(source);
            FileOutputStream dstStream = new FileOutputStream(dest);

            // 文字列を先頭に追加
            byte[] predata = ("0").getBytes();
            dstStream.write(predata, 0, 1);

            byte[] data = new byte[1024];
            int readSize = 0;
            while((readSize = srcStream.read(data, 0, data.length)) != -1) {
                dstStream.write(data, 0, readSize);
            }
            dstStream.flush();
            dstStream.close();
            srcStream.close();

        } catch (Exception ex) {
            Toast.makeText(context, "FileOutput エラー\n" + ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /*************************
     * ファイル削除
     ************************/
    private Boolean delete(File tmp1) {
        // A null or missing file counts as already deleted.
        if (tmp1 == null || !tmp1.exists()) {
            return true;
        }
        // A true result from delete is confirmed by checking that the file is really gone.
        Boolean result = tmp1.delete();
        if(result) {
            // trueでも実際に消えたのを確認する
            return !tmp1.exists();
        }
        return result;
    }

    /*************************
     * エラーダイアログを表示
     ************************/
    private void showErrorDialog(String message) {
        final String mMessage = message;
        // Posted to the main looper because callers run on the worker thread; the dialog can only
        // be closed with its OK button.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dia1 = new AlertDialog.Builder(context);

                dia1.setIcon(R.mipmap.caution);
                dia1.setTitle(R.string.title_backup);
                dia1.setMessage(mMessage);
                dia1.setCancelable(false);
                dia1.setPositiveButton(R.string.msg_ok, null);
                dia1.show();
            }
        });
    }

    /*************************
     * ポップアップで通知
     ************************/
    private void alert(String message) {
        final String mMessage = message;
        // Posted to the main thread the same way as showErrorDialog, but this success dialog keeps
        // the default cancelable behaviour.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dia1 = new AlertDialog.Builder(context);
                dia1.setTitle(R.string.title_backup);
                dia1.setMessage(mMessage);
                dia1.setPositiveButton(R.string.msg_ok, null);
                dia1.show();
            }
        });
    }
}
