/*
 * Restores the app's data from a backup folder on a background thread. It replaces the book and
 * folder tables from tab-separated UTF-8 files, then loads a picture into the img column of each
 * book row. The caller passes the folder path as the first execute argument. onPreExecute locks
 * screen rotation, doInBackground runs restoreSub inside one SQLite transaction, and onPostExecute
 * closes the progress dialog, shows a success or failure message, refreshes the folder list and
 * unlocks rotation. The transaction is marked successful only after every step passes, so a failed
 * step leaves the database as it was.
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

/**
 * The task result is 0 on success and null on any failure, and onPostExecute decides which message
 * to show only by checking for null.
 */
public class DataRestoreAsyncLoader extends AsyncTask<String, Integer, Integer> {

    /**
     * コンストラクタ
     * ※タスクを実行する前に必要な情報を設定しておく
     *
     * @param context  コンテキスト
     * @param helper   DBヘルパークラスのオブジェクト
     * @param _fadp    フォルダ一覧のアダプタ
     * @param pdialog  プログレスダイアログ
     * @param _clsUtil 画面回転制御
     */
    public DataRestoreAsyncLoader(Context context, DbHelper helper, MainFolderViewAdapter _fadp, ProgressDialog pdialog, clsOrientationUtil _clsUtil) {
        this.context = context;
        this.pdialog = pdialog;
        this.helper = helper;
        viewAdapter = _fadp;
        clsOri = _clsUtil;
    }


    // メンバ変数
    private Context             context;

    private ProgressDialog      pdialog         = null;
    private DbHelper            helper          = null;
    private MainFolderViewAdapter viewAdapter   = null;
    private clsOrientationUtil  clsOri          = null;

    // データ制御データ
    private final String CSV_SEP    = "\t";
    private final String CSV_EXT    = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_EXT    = ".png";
    /**
     * Files with this extension carry one extra leading byte, which convertFile strips into a copy
     * named with IMG_TMP before the image is decoded.
     */
    private final String IMG_EXT2   = ".bsw";
    private final String IMG_EXT3   = ".jpg";
    private final String IMG_TMP    = ".tmp";
    /**
     * Character code 1 marks each line feed inside a backed-up field, because a raw line feed
     * would end the record when the file is read with readLine; convertForRestore turns it back.
     */
    private char REPLACE_CR         = (char) 1; // LF(改行)の退避



    /**
     * バックグランド処理前
     * 画面回転をロック
     */
    @Override
    protected void onPreExecute() {
        // Paired with unlockOrientation at the end of onPostExecute, so rotation stays fixed for
        // the whole restore.
        clsOri.lockOrientation();
    }

    /**
     * 非同期実行処理
     */
    @Override
    public Integer doInBackground(String... param) {
        // Holds the context's monitor for the whole restore, so other code that synchronizes on
        // the same context waits until the restore ends.
        synchronized (context) {
        try {
            // param[0] is the backup folder, and it must end with a path separator because file
            // and folder names are appended to it directly.
            String strFolder    = param[0];

            // プログレスバー（簡易版）の準備
            publishProgress(0);
            // 復帰処理
            Boolean bResult = restoreSub(strFolder);
            Log.d("ListViewTest", "完了");
            if(bResult==false){
                // Returning null here, like the catch below, is what onPostExecute treats as
                // failure.
                return null;
            }
        }
        catch(Exception err){
            Log.d("ListViewTest", "タスクで例外発生："+ err.toString());
            return null;
        }
        }
        return  0;
    }

    /**
     * プログレスバーの状態変化を受け取り、反映
     * onProgressUpdateメソッドは、doInBackgroundメソッドで
     * publishProgressメソッドを呼び出すとそれに応答して呼び出される。
     * @param progress プログレスの値
     */
    @Override
    protected void onProgressUpdate(Integer... progress){
        //プログレス値を設定
        pdialog.setProgress(progress[0]);
    }

    /**
     * 非同期実行処理の完了後
     */
    @Override
    protected void onPostExecute(Integer result) {
        // プログレスダイアログを閉じる
        pdialog.dismiss();
        if(result!=null) {
            // メッセージ
            alert(context.getResources().getString(R.string.msg_restore_result_success));
        }
        else{
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.caution)
                    .setTitle(R.string.title_restore)
                    .setMessage(R.string.msg_restore_result_fail)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_ok, null)
                    .show();
        }

        // データ更新
        viewAdapter.changeFolderData(-1L);
        // Runs after both outcomes, because a failed restore was rolled back and a successful one
        // replaced the data.
        viewAdapter.notifyDataSetChanged();

        // 画面回転のロックの解除
        clsOri.unlockOrientation();
    }


    // -------------------------------------
    // データ復元処理
    // -------------------------------------
    private Boolean restoreSub(String strFolder) {
        SQLiteDatabase db = null;
        int idx = 0;
        Boolean bResult = false;

        //
        // DB接続
        //
        try {
            // If the database cannot be opened, the restore fails before any transaction is
            // started.
            db = helper.getWritableDatabase();
        } catch (Exception err) {
            return false;
        }

        // トランザクション開始
        db.beginTransaction();
        // Step1:CD情報
        // Step2:フォルダマスタ復元
        // Step3:イメージ
        // Step4:コミット
        idx = 0;
        try {
        // Steps run in idx order and stop at the first one that leaves bResult false; index 2 has
        // no case, so bResult keeps the value from step 1.
        while (idx <= 4) {
            switch (idx) {
                case 0: // CD情報
                    bResult = restoreCsv(db, strFolder, helper.tblBook);
                    break;
                case 1: // フォルダマスタ
                    bResult = restoreCsv(db, strFolder, helper.tblFolder);
                    break;
                case 3:  // イメージ
                    // Pictures live in an image subfolder, so for folder /b/ the path becomes
                    // /b/image/ and book 7 is looked up as /b/image/7 plus an extension.
                    strFolder += IMAGE_FOLDER + File.separator;
                    bResult = restoreImage(db, strFolder);
                    break;
                case 4:  // コミット
                    // Reached only when every earlier step succeeded; without this mark,
                    // endTransaction in the finally block rolls back all deletes, inserts and
                    // updates.
                    db.setTransactionSuccessful();
                    break;
            }
            if (bResult == false) {
                break;
            }
            idx++;
        }
        } finally {
        // マネージャのクローズ
        db.endTransaction();
        db.close();
        }

        return bResult;
    }


    // -------------------------------------
    // CSVファイルの復元処理
    // -------------------------------------
    private Boolean restoreCsv(SQLiteDatabase db, String strFolder, DbTblBase targetTbl){
        String strLin = "";
        int idx = 0;
        int i = 0;
        Boolean bResult = true;

        // For example, folder /b/ and a table named T give /b/T.csv.
        String strFile = strFolder + targetTbl.TableName() + CSV_EXT;
        String[] strColumns = null;
        ContentValues cv = null;
        // Maps each header name to its column position in the file, so columns may appear in any
        // order.
        HashMap<String, Integer> csvMoji = new HashMap<String, Integer>();
        FileInputStream input = null;

        // ファイルオープン
        try {
            // A missing or unreadable file fails the whole restore.
            input = new FileInputStream(strFile);
        } catch (Exception err) {
            return false;
        }

        //ファイル読み込み
        try {
            List<String> base = targetTbl.getUsingColumns();
            InputStreamReader isr = new InputStreamReader(input, "UTF-8");
            BufferedReader buffReader = new BufferedReader(isr);
            while ((strLin = buffReader.readLine()) != null) {
                if (bResult == false) {
                    break;
                }
                strColumns = strLin.split(CSV_SEP);          //列に分割
                // The first line is the header and every later line is one row, so a header of
                // _id, title and memo maps _id to 0, title to 1 and memo to 2.
                if (idx == 0) {                            //ヘッダ部をHashMapに格納(日本語格納可)
                    for (String str : strColumns) {
                        csvMoji.put(str, i++);
                    }
                    // IDの存在をチェック
                    if(csvMoji.containsKey("_id")==false){
                        // ID列が存在しない
                        // CSVファイルが異なる
                        bResult = false;
                        // Stopping here keeps the existing rows, because the delete below has not
                        // run yet.
                        break;
                    }

                    // CSVファイルのデータをすべて削除
                    db.delete(targetTbl.TableName(), "", null);
                }
                else {
                    // 列情報設定
                    cv = new ContentValues();
                    // Only the columns the table lists through getUsingColumns are copied. File
                    // columns not in that list are ignored, and listed columns missing from the
                    // header are left unset.
                    for(String strCol : base){
                        if(csvMoji.containsKey(strCol)){
                            // データ取得
                            i = csvMoji.get(strCol);
                            // String.split drops trailing empty fields. With the header _id,
                            // title, memo, a row of 5, A and an empty last field yields two
                            // fields, so memo (index 2) is skipped.
                            if (0 <= i && i < strColumns.length){
                                cv.put(strCol, convertForRestore(strColumns[i]));
                            }
                        }
                    }
                    // データ追加
                    if (db.insert(targetTbl.TableName(), null, cv) <= 0) {
                        bResult = false;
                        break;
                    }
                }
                idx++;
            }
        }
        catch (Exception err) {
            //エラーメッセージの表示
            bResult = false;
            // The Toast is posted to the main thread.
            showToast("エラー(restoreCsv):\n" + err.toString());
        }
        finally {
            // クローズ
            try { input.close(); } catch (Exception err) { }
        }
        return bResult;
    }

    // -------------------------------------
    // PNGイメージファイルの復元処理
    // -------------------------------------
    private Boolean restoreImage(SQLiteDatabase db, String strFolder) {
        Boolean bResult = true;
        Cursor cursor = null;
        int idx = 0;
        int cnt = 0;
        int rst = 0;

        // Gallary画面の更新
        try {
            final File file = new File(strFolder);
            // Asks the media scanner to scan the image folder path; the completion callback does
            // nothing, and the restore does not wait for it.
            MediaScannerConnection.scanFile(context, new String[] {file.getPath()},
                    new String[] {"image/png"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {}
                    });
        } catch (Exception e) {
            bResult = false;
            showToast("Broadcast エラー\n" + e.toString());
        }

        // イメージフォルダをスキャン
        try {
            // Counts the book rows to size the progress bar; the loop below then publishes 1, 2
            // and so on up to this count.
            String strSQL = "SELECT count(*) FROM " + DbTblDatBook.TBL_NAME;
            cursor = db.rawQuery(strSQL, null);
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
            cursor.close();
            if(cnt==0){cnt=1;} // 0の場合はエラーになる
            pdialog.setMax(cnt);

            // IMAGE リストア
            strSQL = "SELECT _id FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id";
            // Rows are visited in _id order, and each id names its picture file.
            cursor = db.rawQuery(strSQL, null);
            while (cursor.moveToNext()== true && bResult == true) {
                // プログレスバーの更新
                publishProgress(++idx);

                Long id = cursor.getLong(0);
                String strFolderID = strFolder + id;
                // .png
                rst = loadImg(db, strFolderID, IMG_EXT, id, false);
                if (rst == 1) {
                    // .bsw
                    rst = loadImg(db, strFolderID, IMG_EXT2, id, true);
                    if (rst == 1) {
                        // .jpg
                        rst = loadImg(db, strFolderID, IMG_EXT3, id, false);
                        if (rst == -1) {
                            bResult = false;
                        }
                    } else if (rst < 0) {
                        bResult = false;
                    }
                } else if (rst < 0) {
                    bResult = false;
                }
            }
        }
        catch(Exception err){
            // An exception here shows a Toast and fails the step, so the restore is rolled back.
            bResult = false;
            showToast("エラー(restoreImage):\n" + err.toString());
        }
        finally {
            //カーソルのクローズ
            if (cursor != null) { cursor.close(); }
        }
        return bResult;
    }

    // 「0」の場合、イメージの取込み成功
    // 「1」の場合、読込み不可のイメージ、もしくはファイルなし
    // 「-1」の場合、エラー
    private int loadImg(SQLiteDatabase db, String strFileName, String extension, Long ID, Boolean bTmp) {
        Bitmap img = null;
        int rst = 1;
        String strTmpName="";
        // For book 7 with .bsw, strFile starts as <folder>7.bsw and is redirected below to
        // <folder>7.tmp, while strTmpName keeps the .bsw path.
        String strFile = strFileName + extension;
        FileInputStream stream = null;
        // フォイル移動時には、名前の変更

        if(bTmp==true) {
            // 移動するファイル
            strTmpName = strFile;
            // 移動先は、TMPファイル
            strFile = strFileName + IMG_TMP;
        }
        try {

            // Existence is checked under the real extension, not the temporary name, so a missing
            // file returns 1 before any copy is made.
            if(new File(strFileName + extension).exists()!=true){
                return rst;
            }
            // 一時ファイル
            if(strTmpName.equals("")==false) {
                // 移動
                convertFile(strTmpName, strFile);
            }
            // For .bsw, f is the stripped temporary copy made by convertFile; for the other
            // formats it is the file itself.
            File f = new File(strFile);
            stream = new FileInputStream(f);

            // ストリームから取り出し
            img = BitmapFactory.decodeStream(stream);

            // 取り込めなかったときは、処理なし
            if (img != null) {
                ContentValues cv = new ContentValues();
                // The bitmap is re-encoded as PNG whatever its source format, so the column always
                // receives PNG bytes.
                cv.put("img", getByteArrayFromBitmap(img));
                // SQLiteにデータを更新する
                if (db.update(DbTblDatBook.TBL_NAME, cv ,"_id=" + ID, null) >= 0) {
                    // 取込み成功
                    rst = 0;
                }
            }
            // ストリームを閉じる(以降は使う事が無いので必要ない)
            stream.close();
            // The temporary copy is removed only after a successful read; an exception on the way
            // skips this delete.
            if(strTmpName.equals("")==false) {
                // 削除
                f.delete();
            }
        }
        catch(Exception err){
            showToast("エラー(restoreImage):\n" + err.toString());
            // A result of -1 makes restoreImage stop its loop, which fails the step and rolls back
            // the transaction.
            return -1;
        }
        finally {
            // 例外時もストリームを閉じる
            if (stream != null) { try { stream.close(); } catch (Exception err) { } }
        }
        return rst;
    }

    // 先頭1バイトを取り除いたファイルを作成する
    private void convertFile(String oriFileName, String targetFleName) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // Failures here are not rethrown and only show a toast; loadImg then goes on to open
            // whatever temporary file exists.
            input = new FileInputStream(oriFileName);

            File f = new File(targetFleName);
            if (!f.exists()) {
                f.createNewFile();
            }
            output = new FileOutputStream(f);       // 出力ストリーム
            byte[] buf = new byte[1024];                        // バッファ(1KB)
            int len;                                            // 入力データのバイト数

            // 先頭1バイトを除いて書き込み
            if((len = input.read(buf, 0, 1024)) != -1){
                output.write(buf, 1, len-1);
                // データ書き込み
                while( (len = input.read(buf, 0, 1024)) != -1 ){
                    output.write(buf, 0, len);
                }
            }

            output.flush();
        } catch (Exception err) {
            showToast("FileOutput エラー\n" + err.toString());
        } finally {
            if (output != null) { try { output.close(); } catch (Exception err) { } }
            if (input != null) { try { input.close(); } catch (Exception err) { } }
        }
    }

    // 文字列の復元処理（改行コードの復旧）
    private String convertForRestore(String argStr){
        // replaceAll takes a regular expression, and character code 1 has no special meaning
        // there, so each occurrence becomes a line feed.
        return argStr.replaceAll(String.valueOf(REPLACE_CR),"\n");
    }

    // バックグランド処理から呼ばれるため、トーストはメインスレッドで表示する
    private void showToast(final String message){
        // Posting to the main looper lets toasts be raised from doInBackground, which runs off the
        // UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Bitmapをバイト配列に変換する
    public byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The quality value is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * アラートダイアログを使用した、メッセージ表示処理
     * @param   message メッセージ
     */
    private void alert(String message){
        // Used only for the success message; the failure path builds its own dialog with an icon
        // and a title.
        String strOK = context.getResources().getString(R.string.msg_ok);
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(context);
        alertDlg.setMessage(message);
        alertDlg.setNeutralButton(strOK, null);
        alertDlg.create().show();
    }

}
