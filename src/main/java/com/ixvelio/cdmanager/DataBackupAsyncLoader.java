/*
 * Backs up the app's SQLite data to a folder as a background task. Two tables become tab-separated
 * UTF-8 text files, and each book row's image blob becomes a PNG, or a "bsw" copy prefixed with
 * one '0' byte, in an image subfolder. doInBackground runs numbered steps and stops at the first
 * one that fails, returning that step number, or SUCCESS_NUM when every step passes. onPostExecute
 * turns that number into a success alert or an error dialog. Image backup is incremental: existing
 * files are listed with their sizes, rows whose re-encoded size matches are not rewritten, and
 * files left unmatched are deleted.
 */
package com.ixvelio.cdmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/******************************************************************************************
 * 	データのバックアップ
 * 		スレッドにて実行
 ******************************************************************************************/
public class DataBackupAsyncLoader extends AsyncTask<String, Integer, Integer> {

	/**
	 * Also serves as the lock object in doInBackground, and supplies preferences, resources,
	 * dialogs, toasts and media scanning.
	 */
	private Context context;
	/**
	 * Counts image rows processed; backupImage sets its max to the book row count, and
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog pdialog;
	private DbHelper helper;

	// セパレータ
	private final String CSV_SEP = "\t";
	private final String CSV_EXT = ".csv";

	// イメージフォルダ
	private final String IMAGE_FOLDER = "image";

	// イメージファイル名用
	private final String IMG_PERIOD = ".";
	/**
	 * The extension every image is first written with, even when the preference selects the
	 * converted form.
	 */
	private final String IMG_EXT = "png";
	/**
	 * Final extension for converted images; the backup folder is compared and pruned against this
	 * extension when conversion is on.
	 */
	private final String IMG_EXT2 = "bsw";

	private clsOrientationUtil clsOri;
	/**
	 * Larger than any step number (1 to 6), so onPostExecute can tell a full run from the number
	 * of a failed step.
	 */
	private final Integer SUCCESS_NUM = 99;

	/**
	 * Replaces newlines inside values so that each database row stays on a single line of the text
	 * file.
	 */
	private char REPLACE_CR = 0x01;

	// イニシャライズ
	public DataBackupAsyncLoader(Context context, DbHelper helper, ProgressDialog pdialog
								, clsOrientationUtil clsOri)
	{
		this.context = context;
		this.pdialog = pdialog;
		this.helper = helper;
		this.clsOri = clsOri;
	}

	// 処理前の準備
	@Override
	protected void onPreExecute() {
		// Kept locked until onPostExecute unlocks it.
		clsOri.lockOrientation();
	}

	// 処理
	@Override
	public Integer doInBackground(String... str) {

		Integer retcd = 0;
		// Serializes this work with any other code that synchronizes on the same Context object.
		synchronized (context) {	//排他的ロック
			try {
				String backupPath = str[0];
				Boolean ret = false;
				publishProgress(0);
				// Step counter. After step 6 sets rtn to 99, retcd becomes 99 and rtn++ gives 100,
				// which ends the loop. A false result breaks out with retcd holding the step that
				// failed.
				for (Integer rtn = 1; rtn <= 6; ) {
					switch (rtn) {
						case 1: {	// バックアップフォルダの作成
							ret = createFolder(backupPath);
							break;
						}
						case 2: {	// tblBook バックアップ
							ret = backupCsv(backupPath, helper.tblBook);
							break;
						}
						case 3: {	// tblFolder バックアップ
							ret = backupCsv(backupPath, helper.tblFolder);
							break;
						}
						case 5: {	// 画像バックアップ
							// Step 5 appends the image subfolder to backupPath, so the CSV steps
							// must run first to write into the base folder.
							backupPath += IMAGE_FOLDER + File.separator;
							createFolder(backupPath);
							ret = backupImage(backupPath);
							break;
						}
						case 6: {	// 正常終了
							rtn = SUCCESS_NUM;
							break;
						}
					}
					// Records the current step before the failure check, so a break leaves the
					// failing step's number in retcd.
					retcd = rtn;
					if (!ret) { break; }
					rtn++;
				}

				Log.d("ListViewTest", "完了");
			} catch (Exception e) {
				Log.d("ListViewTest", "タスクで例外発生：" + e.toString());
				// Any exception yields null instead of a step number.
				return null;
			}
			return retcd;
		}
	}

	// 処理の進捗
	@Override
	protected void onProgressUpdate(Integer... progress) {
		pdialog.setProgress(progress[0]);
	}

	// 処理の事後処理（処理の終了後）
	@Override
	protected void onPostExecute(Integer result) {
		pdialog.dismiss();

		if (result == SUCCESS_NUM) {
			alert(context.getResources().getString(R.string.msg_backup_result_success));
		} else {
			// The step number is appended to the message; a failure in step 3 shows "Err. 003".
			String msg = context.getResources().getString(R.string.msg_backup_result_fail)
					+ "\n\nErr. 00" + String.valueOf(result);
			(new AlertDialog.Builder(context))
					.setIcon(R.mipmap.caution)
					.setTitle(R.string.title_backup)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.msg_ok, null)
					.show();
		}
		clsOri.unlockOrientation();
	}

	// ================================================================================
	// CSV 文字列データのバックアップ
	// ================================================================================
	private Boolean backupCsv(String backupPath, DbTblBase tbase) {
		Boolean result = true;
		// Example: backupPath "/x/" and table "tblBook" give "/x/tblBook.csv".
		String backupFileName = backupPath + tbase.TableName() + CSV_EXT;

		SQLiteDatabase db;
		FileOutputStream fos;
		Cursor cur = null;

		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return false;
		}
		try {
			// Append is false, so an earlier backup file is overwritten.
			fos = new FileOutputStream(backupFileName, false);
		} catch (Exception e2) {
			db.close();
			return false;
		}

		try {
			// バックアップ対象カラムを取得
			List<String> colNames = tbase.getUsingColumns();
			// Only the image column is dropped; images are backed up separately by backupImage.
			colNames.remove("img");	//画像は無視

			OutputStreamWriter	 oswriter = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter		bw = new BufferedWriter(oswriter);
			String				sql;
			int i;

			// 見出し行出力
			for (String str : colNames) {
				// Every name, including the last, is followed by a tab, and data rows use the same
				// layout.
				bw.write(str + CSV_SEP);
			}
			bw.write("\n");

			// 対象カラムを取得するSQL文発行
			sql = "SELECT ";
			for (i = 0; i < colNames.size(); i ++) {
				sql += colNames.get(i);
				if (i < colNames.size() - 1) {
					sql += ",";
				}
			}
			// Cursor columns follow colNames order, so each value lines up under its header. Rows
			// are sorted by _id.
			sql += " FROM " + tbase.TableName() + " ORDER BY _id";
			cur = db.rawQuery(sql, null);

			//データをCSVに出力
			while(cur.moveToNext()) {
				for (i = 0; i < cur.getColumnCount(); i ++) {
					// NULL values are written as empty strings, and newlines inside a value become
					// REPLACE_CR.
					bw.write(convertForBackup(cur.getString(i)) + CSV_SEP);
				}
				bw.write("\n");
			}
			bw.flush();

		} catch (Exception e) {
			result = false;
			showToast("エラー(backupCsv):\n" + e.toString());
		} finally {
			// Closes the cursor, file and database whether or not writing succeeded.
			if (cur != null) { cur.close(); }
			try { fos.close(); } catch (Exception e) { }
			db.close();
		}

		return result;
	}

	// 保存先フォルダの作成（ Boolean 戻り）
	private Boolean createFolder(String path) {

		Boolean ret = true;
		File folder = new File(path);
		try {
			// A folder that already exists counts as success. mkdirs also creates any missing
			// parent folders.
			if (!folder.exists()) {
				ret = folder.mkdirs();
			}
		} catch (SecurityException e) {
			ret = false;
		}
		return ret;
	}

	// ================================================================================
	// BLOBデータを差分バックアップ（画像ファイル化）
	// ================================================================================
	private Boolean backupImage(String backupPath) {
		// Only the value "1" turns conversion on; "0", the default, and any other value keep plain
		// PNG output.
		String pName = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("ini_value_backup_ext", "0");
		Boolean convertFile = false;
		String tmpExt = IMG_EXT;
		switch(pName) {
			case "1": {
				convertFile = true;
				tmpExt = IMG_EXT2;
				break;
			}
		}
		final String IMG_TYPE = tmpExt;

		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return false;
		}

		Boolean result = true;
		Cursor cur = null;
		try {
			byte[]	b;
			int count = 0;
			String fName;

			// 総件数の取得
			cur = db.rawQuery("SELECT count(*) FROM " + DbTblDatBook.TBL_NAME, null);
			cur.moveToFirst();
			int max = cur.getInt(0);
			cur.close();

			// Keeps the dialog max above zero when the table is empty.
			if (max == 0) { max = 1; }
			pdialog.setMax(max);

			cur = db.rawQuery("SELECT _id, img FROM " + DbTblDatBook.TBL_NAME
					+ " ORDER BY _id" ,null);

			// With no book rows, every file in the image folder is deleted, and step 5 fails if
			// any deletion fails.
			if (cur.getCount() == 0 && !deleteFilesInFolder(backupPath)) { //全件削除時＝バックアップ先ファイルが残ってる場合は削除
				cur.close();
				return false;
			}

		    // Files left in this map after a loop that ran to the end have no matching row with an
		    // image, so they are deleted at the end.
		    Map<String, Long> arryFiles = getFile(backupPath, IMG_TYPE);	//ファイル名(_id.拡張子)とファイルサイズのマップインスタンスを取得

		    //-----------------------------------------------------
		    // メイン処理
		    // １．データベースの_idと拡張子を条件に出力ファイル名を取得（5.へ）
		    // ２．１件毎ファイル出力＋出力ファイル名のリスト保持
		    // ３．１画像毎にファイル名保持、（４．へ）
		    // ４．１のリスト＋３のリストの差分を取得（５．へ）
		    // ５．４で作成したリストに対して出力ファイルのイメージファイルを削除
		    //-----------------------------------------------------
			while(cur.moveToNext() && result == true) {
				// Progress counts every row, including rows without an image.
				count++;
				publishProgress(count);
				Long id = cur.getLong(0);
				b = cur.getBlob(1);

				// blobが存在すれば出力
				if (b != null && b.length > 1) {
					// blobデータをbitmapに変換
					BitmapFactory.Options option = new BitmapFactory.Options();
					// Decodes the stored bytes so they can be re-encoded as PNG at quality 100.
					Bitmap btmWork = BitmapFactory.decodeByteArray(b, 0, b.length, option);

					// fName is the full path of the .png written first. webFile is the bare name
					// under the final extension, used as the key into arryFiles.
					fName = backupPath + id + IMG_PERIOD + IMG_EXT;
					String webFile = id + IMG_PERIOD + IMG_TYPE;	// フォルダなしのファイル名
					FileOutputStream ostream = null;
					try {
						ByteArrayOutputStream compressStream = new ByteArrayOutputStream();

						//-----------------------------------------------------
						// fStatus 作成
						// ０：webFile のファイルが無い（新規出力対象）
						// １：ファイルは存在するが差分あり
						// ２：ファイルが存在し同一サイズで差分なし
						//-----------------------------------------------------
						int fStatus = 0;
						// Only size is compared, not content. For example, an existing "7.bsw" of
						// 12,346 bytes matches a 12,345-byte PNG plus the 1 prefix byte, so it is
						// left alone (fStatus 2).
						if (arryFiles.containsKey(webFile)) {
							fStatus = 1;
							Long sizeFSrc = arryFiles.get(webFile);
							btmWork.compress(Bitmap.CompressFormat.PNG, 100, compressStream);	// PNG、品質100で固定
							Long sizeFile = (long)compressStream.toByteArray().length;	//圧縮後のデータサイズで判断
							if (convertFile) {
								sizeFile += 1;	//先頭に１バイトの「0」が付加されるため
							}
							if (sizeFSrc.equals(sizeFile)) {
								fStatus = 2;
							}
						}
						if (fStatus < 2) {
							// 通常ファイル出力
							ostream = new FileOutputStream(fName);
							if (fStatus == 0) {
								btmWork.compress(Bitmap.CompressFormat.PNG, 100, ostream);	// PNG、品質100で固定
							} else {
								// For fStatus 1, the PNG bytes already produced for the size check
								// are reused instead of compressing again.
								ostream.write(compressStream.toByteArray(), 0, compressStream.toByteArray().length);
							}
							ostream.flush();
							ostream.close();

							// 変換の場合は、変換後のファイルを出力
							if (convertFile) {
								// Writes webFile with the '0' prefix and deletes the intermediate
								// .png.
								convertFile(fName, backupPath + webFile);
							}
						}
						// Removing the key marks this file as matched, so the final cleanup keeps
						// it.
						arryFiles.remove(webFile);	//ファイル出力済みデータを削除
					} catch (Exception e) {
						result = false;
						showToast("エラー (backupImage):\n" + e.toString());
					} finally {
						// 例外時も出力ストリームを閉じる
						if (ostream != null) { try { ostream.close(); } catch (Exception e) { } }
					}

					//-----------------------------------------------------
					// ギャラリー読込
					//-----------------------------------------------------
				    try {
				        File f = new File(fName);
				        // Asks the media scanner to index the written path as a PNG; the
				        // completion callback does nothing.
				        MediaScannerConnection.scanFile(
				            context,
				            new String[] { f.getPath() },
				            new String[] { "image/png" },
				            new MediaScannerConnection.OnScanCompletedListener() {
				                public void onScanCompleted(String path, Uri uri) {
				                    // 追加に成功
				                }
				            });
				    } catch (Exception e) {
						result = false;
						showToast("Broadcast エラー\n" + e.toString());
				    }
				}
			}
			cur.close();

			//-----------------------------------------------------
			// ファイル削除
			//-----------------------------------------------------
			if (result && arryFiles.size() > 0) {
				// Deletes files whose names matched no image row. This runs only if every row
				// succeeded.
				deleteFiles(arryFiles, backupPath);
			}
			return result;
		} catch (Exception e) {
			showToast("エラー(backupImage2):\n" + e.toString());
			return false;
		} finally {
			if (cur != null) { cur.close(); }
			db.close();
		}
	}


	// ================================================================================
	// 先頭に「0」を付加したファイルへ変換（変換元ファイルは削除）
	// ================================================================================
	private void convertFile(String inFile, String outFile) {
		InputStream	fis = null;
		FileOutputStream	fos = null;
		try {
			// Copies inFile into outFile after one leading byte, then deletes inFile. Errors are
			// shown as a toast and not returned to the caller.
			fis = new FileInputStream(inFile);	// 変換実行元ファイル
			File f_o = new File(outFile);
			if (!f_o.exists()) {
				f_o.createNewFile();
			}
			fos = new FileOutputStream(f_o);	// 変換後出力先
			byte[]	cb;

			// The byte 0x30 is ASCII '0', which accounts for the +1 size in backupImage's
			// comparison.
			cb = new byte[]{0x30};	// 先頭文字を半角で「0」とする
			fos.write(cb, 0, cb.length);
			cb = new byte[1024];	// 1024バイトずつ読み込む
			int len;

			while ((len = fis.read(cb, 0, 1024)) != -1) {
				fos.write(cb, 0, len);
			}
			fos.flush();
			fos.close();
			fis.close();

			File f = new File(inFile);
			// Runs only after both streams have closed without an exception.
			f.delete();
		} catch (Exception e) {
			showToast("FileOutput エラー\n" + e.toString());
		} finally {
			// 例外時もストリームを閉じる
			if (fos != null) { try { fos.close(); } catch (Exception e) { } }
			if (fis != null) { try { fis.close(); } catch (Exception e) { } }
		}
	}

	// ================================================================================
	// バックアップ用の文字列変換「改行」⇒「REPLACE_CR」文字
	// ================================================================================
	private String convertForBackup(String str) {
		// A NULL column is written as an empty value, which the restore reads back as "".
		if (str == null) { return ""; }
		// Each "\n" becomes the single character held in REPLACE_CR. A "\r" is left unchanged.
		return	str.replaceAll("\n", String.valueOf(REPLACE_CR));
	}

	// バックグランド処理から呼ばれるため、トーストはメインスレッドで表示する
	private void showToast(final String message) {
		// Toasts must be shown on the UI thread, and this method is called from doInBackground.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// バックアップファイルの既存ファイルを取得
	private Map<String, Long> getFile(String strDirPath, String ext){

		Map<String, Long> arryFiles = new HashMap<>();
		File file = new File(strDirPath);
		File[] files = file.listFiles();

		// Builds a map from file name to size in bytes for files in the folder.
		for(File f : files) {
			String fName = f.getName();

			// 拡張子チェック
			Boolean condExt = true;
			// When an extension is given, files with a different extension, compared without
			// regard to case, are deleted and left out of the map. Names without a dot are kept.
			if (ext != "") {
				int pos = fName.lastIndexOf(".");
				if (pos != -1) {
					String ex = fName.substring(pos + 1);
					if (!ext.equalsIgnoreCase(ex)) {
						try {
							condExt = false;
							f.delete();	//不要ファイルの削除
						} catch (Exception ee) {
							// 何もしない
						}
					}
				}
			}

			if (condExt) {
				arryFiles.put(fName, f.length());
			}
		}
		return arryFiles;
	}

	// ================================================================================
	// フォルダの削除（ Boolean 戻り）
	//	フォルダ内ファイルのみ削除、フォルダそのものは削除しない
	// ================================================================================
	private Boolean deleteFilesInFolder(String path) {

		Boolean ret = true;
		String strDirPath = path;
		File file = new File(strDirPath);
		File[] files = file.listFiles();

		// Builds each path by joining the folder and the name, which relies on path ending with a
		// separator.
		for(int i = 0; i < files.length; i++){
			String strFilePath = strDirPath + files[i].getName();
			File delfile = new File(strFilePath);
			// Stops at the first file that cannot be deleted and reports false.
			if(!delfile.delete()){ ret = false; break; }	// 途中で処理ができなければ停止
		}
		return ret;
	}

	// ================================================================================
	// ファイルを一括削除
	// ================================================================================
	private void deleteFiles(Map<String, Long> files, String strDirPath){

		Iterator it = files.entrySet().iterator();

		while(it.hasNext()){
			Map.Entry entry = (Map.Entry) it.next();
			String strFilePath = strDirPath + entry.getKey();
			File delfile = new File(strFilePath);
			try {
				// Deletion failures are ignored, so a file that cannot be removed simply stays.
				if(delfile.exists()){
					delfile.delete();
				}
			} catch (SecurityException e) {
				// 何もしない
			}
		}
	}

	// ================================================================================
	// AlertDiarog の表示
	// ================================================================================
	private void alert(String message) {
		// A single neutral OK button closes the success message.
		String ok = context.getResources().getString(R.string.msg_ok);
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setMessage(message);
		dlg.setNeutralButton(ok, null);
		dlg.create().show();
	}

}
