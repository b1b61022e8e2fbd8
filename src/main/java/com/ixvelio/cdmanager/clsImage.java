/*
 * Loads and reshapes bitmaps for display. The three readSmallImage variants take a file path, a
 * byte array or a content Uri. Each reads only the image bounds first, then decodes with a sample
 * size derived from maxImageSize, then passes the result to the three-argument changeBitmapScale,
 * which fits the longer side to maxImageSize and rotates, or to changeBitmapRotate alone. They
 * return null when the bounds cannot be read. getByteArrayFromBitmap encodes a bitmap as PNG
 * bytes.
 */
package com.ixvelio.cdmanager;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class clsImage {

    /**
     * Bitmap型の画像を、リサイズする
     * 最大辺が指定したサイズとする
     * @param bm     Bitmap型
     * @param reSize int リサイズしたい数値(ピクセル)
     * @return 画像
     */
    public Bitmap changeBitmapScale(Bitmap bm, int reSize) {
        //リサイズ
        float fScaleWidth = 1;      //スケール比(width)
        float fScaleHeight = 1;     //スケール比(height)

        // Each ratio is reSize divided by a side; a zero side keeps ratio 1. For 800×400 with
        // reSize 200 the ratios are 0.25 and 0.5.
        if (bm.getWidth() > 0){
            fScaleWidth = (float)reSize / (float)bm.getWidth();
        }

        if (bm.getHeight() > 0){
            fScaleHeight = (float)reSize / (float)bm.getHeight();
        }

        // If either ratio is exactly 1, meaning one side already equals reSize, the bitmap is
        // returned unchanged. For example, 200×100 with reSize 200 is not scaled.
        if (fScaleWidth == 1 || fScaleHeight == 1){
            //リサイズしない
        }else{
            //画像が縦長の場合
            if (fScaleWidth > fScaleHeight) {
                //幅と高さを合わせる
                fScaleWidth = fScaleHeight;
            }
            //画像が横長の場合
            else{
                //幅と高さを合わせる
                fScaleHeight = fScaleWidth;
            }

            // matrix for scaling
            Matrix matrix = new Matrix();
            matrix.postScale(fScaleWidth, fScaleHeight);
            // resized bitmap
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix,  true);
        }
        return bm;
    }

    /**
     * Bitmap型の画像を、リサイズ、回転する
     * 最大辺が指定したサイズとする
     * @param bm     Bitmap型
     * @param reSize int リサイズしたい数値(ピクセル)
     * @return 画像
     */
    public Bitmap changeBitmapScale(Bitmap bm, int reSize, int rotate){

        // A bitmap with a zero side is returned as is, and rotation is skipped too.
        float fScaleWidth = 1;
        float fScaleHeight = 1;

        //画像サイズ初期値(0)の場合は何もしない
        if (bm.getWidth() != 0 && bm.getHeight() != 0) {
            //リサイズ、回転の設定
            fScaleWidth = ((float) reSize / bm.getWidth());
            // The smaller ratio fits the longer side: 3000×2000 to 1000 gives ratios 0.333 and
            // 0.5, so the image becomes 1000×667. As in the two-argument version, scaling is
            // skipped when either ratio is exactly 1.
            fScaleHeight = ((float) reSize / bm.getHeight());

            //短い辺に合わせる
            float fScale = Math.min(fScaleWidth, fScaleHeight);

            //どちらかのスケール比が1の場合はリサイズを行わない
            if (fScaleWidth != 1 && fScaleHeight != 1) {
                // matrix for scaling
                Matrix matrix = new Matrix();
                //短い辺に合わせる
                matrix.postScale(fScale, fScale);

                // reSized bitmap
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            }

            // Rotation is applied after scaling. Turning by 90 swaps width and height but keeps
            // the longer side at reSize.
            if (rotate != 0) {
                // 回転を適用
                Matrix rotateMatrix = new Matrix();
                rotateMatrix.postRotate(rotate);

                // Filtering is off in this overload, for both scaling and rotation.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotateMatrix, false);
            }
        }

        return bm;
    }

    /**
     * Bitmap型の画像を、回転する
     * @param bm     Bitmap型
     * @param rotate int(度)
     * @return 画像
     */
    public Bitmap changeBitmapRotate(Bitmap bm, int rotate){
        //処理なし
        if (bm.getWidth() == 0 || bm.getHeight() == 0){
            // For a zero-sized bitmap or zero degrees the same object comes back, so callers
            // cannot assume they received a new bitmap.
            return bm;
        }
        if (rotate == 0){
            return bm;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);

        bm = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,false);

        return bm;
    }

    /**
     * Bitmap型の画像をPNG形式のbyte[]に変換する
     * @param bm Bitmap型
     * @return byte[] PNG形式のbyte[]画像
     */
    public byte[] getByteArrayFromBitmap(Bitmap bm){
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bs);
        return bs.toByteArray();
    } //getByteArrayFromBitmap

    /**
     * 画像をコントロールに最適なサイズに読み込む
     * @param ImagePath    String 画像のPATH
     * @param maxImageSize 最大画像サイズ(横・縦で大きい側をいれる)
     * @return bitmap
     */
    public Bitmap readSmallImage(String ImagePath, int maxImageSize, int rotate){
        Bitmap rtnBitmap = null;

        Bitmap bmpOrigin = null;

        //1.画像の情報のみを読み込み、実際に読み込むサイズを計算する
            //画像のもつ情報を取得
            Options originOptions = new Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
            // and outHeight.
            originOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(ImagePath, originOptions);
            //画像サイズ初期値(0)の場合は何もしない
            if (originOptions.outHeight == 0 || originOptions.outWidth == 0){
                // A missing or undecodable file leaves both sizes at 0, so null is returned before
                // any pixel decode.
                return rtnBitmap;
            }

            //サンプリングするサイズを求める
            float resizeScale = 1;
            int iSamplingSize = 1;
            if (originOptions.outWidth > maxImageSize || originOptions.outHeight > maxImageSize){
                // Inside this branch one side exceeds the maximum, so the ratio is above 2 and the
                // sample size becomes its integer part minus one. Example: 4000×3000 with a
                // maximum of 1000 gives max(5, 4) = 5 and a sample size of 4, so the decode yields
                // 1000×750, which the scale step then leaves unchanged because one ratio is
                // exactly 1. For 1500×1000 the result is max(2.5, 2) = 2.5 and a sample size of 1,
                // so the full image is decoded and later scaled to 1000×667.
                float iResizeRatio = Math.max(((float) originOptions.outWidth / (float)maxImageSize) + 1, ((float) originOptions.outHeight / (float)maxImageSize)+1);
                resizeScale = iResizeRatio;
                iSamplingSize = (int) iResizeRatio;
                if (iResizeRatio < 1){
                    iSamplingSize = 1;
                    resizeScale = 1;
                } else if (iResizeRatio >= 2){
                    iSamplingSize = iSamplingSize - 1;
                }
            }

        //2.計算したサイズで、画像を読み込む
            originOptions.inJustDecodeBounds = false;
            // BitmapFactory rounds a sample size that is not a power of two down to one, so a
            // value of 3 decodes like 2.
            originOptions.inSampleSize = iSamplingSize;
            bmpOrigin = BitmapFactory.decodeFile(ImagePath, originOptions);
            //サンプリングされた画像をリサイズ、回転する
            if (resizeScale > 1){
                //リサイズ回転が必要な場合、ここのみ処理の実行
                rtnBitmap = changeBitmapScale(bmpOrigin, maxImageSize, rotate);
            }else {
                if (rotate != 0){
                    //回転のみ行う処理
                    rtnBitmap = changeBitmapRotate(bmpOrigin, rotate);
                }else {
                    //リサイズも回転もいらない場合
                    rtnBitmap = bmpOrigin;
                }
            }

        return rtnBitmap;
    }

    /**
     * 画像をコントロールに最適なサイズに読み込む
     * @param imageBytes   byte[] 画像のbyte[]
     * @param maxImageSize 最大画像サイズ(横・縦で大きい側をいれる)
     * @return bitmap
     */
    public Bitmap readSmallImageFromByteArray(byte[] imageBytes, int maxImageSize, int rotate){
        Bitmap rtnBitmap = null;

        //1.画像の情報のみを読み込み、実際に読み込むサイズを計算する
        //画像のもつ情報を取得
        Options originOptions = new Options();
        originOptions.inJustDecodeBounds = true;

        // The same two steps as readSmallImage: a bounds-only pass over the bytes, then a sampled
        // decode of the same array.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, originOptions);
        //画像サイズ初期値(0)の場合は何もしない
        if (originOptions.outHeight == 0 || originOptions.outWidth == 0){
            return rtnBitmap;
        }

        //サンプリングするサイズを求める
        float resizeScale = 1;
        int iSamplingSize = 1;
        if (originOptions.outWidth > maxImageSize || originOptions.outHeight > maxImageSize){
            float iResizeRatio = Math.max(((float) originOptions.outWidth / (float)maxImageSize) + 1, ((float) originOptions.outHeight / (float)maxImageSize)+1);
            resizeScale = iResizeRatio;
            iSamplingSize = (int) iResizeRatio;
            if (iResizeRatio < 1){
                iSamplingSize = 1;
                resizeScale = 1;
            } else if (iResizeRatio >= 2){
                iSamplingSize = iSamplingSize - 1;
            }
        }

        //2.計算したサイズで、画像を読み込む
        originOptions.inJustDecodeBounds = false;
        originOptions.inSampleSize = iSamplingSize;
        // A failed decode here leaves null; with a nonzero rotation or a resize it is passed on to
        // the scale or rotate step.
        rtnBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, originOptions);

        //サンプリングされた画像をリサイズ、回転する
        if (resizeScale > 1){
            //リサイズ回転が必要な場合、ここのみ処理の実行
            rtnBitmap = changeBitmapScale(rtnBitmap, maxImageSize, rotate);
        }else {
            if (rotate != 0){
                //回転のみ行う処理
                rtnBitmap = changeBitmapRotate(rtnBitmap, rotate);
            }
        }

        return rtnBitmap;
    }

    //Uriから画像を読み込む
    public Bitmap readSmallImageFromUri(Uri returnUri, int maxImageSize, int rotate, ContentResolver cr){
        Bitmap rtnBitmap = null;

        //1.画像の情報のみを読み込み、実際に読み込むサイズを計算する
        //画像のもつ情報を取得
        Options originOptions = new Options();
        originOptions.inJustDecodeBounds = true;

        // Any failure to open or read the Uri, such as a missing file or a denied permission, is
        // ignored; the sizes stay 0 and null is returned below.
        try {
            InputStream in = cr.openInputStream(returnUri);
            BitmapFactory.decodeStream(in, null, originOptions);
            in.close();
        } catch (Exception e) {
            //読み込みに失敗した場合はサイズ0のまま
        }
        //画像サイズ初期値(0)の場合は何もしない
        if (originOptions.outHeight == 0 || originOptions.outWidth == 0){
            return rtnBitmap;
        }

        //サンプリングするサイズを求める
        float resizeScale = 1;
        int iSamplingSize = 1;
        if (originOptions.outWidth > maxImageSize || originOptions.outHeight > maxImageSize){
            float iResizeRatio = Math.max(((float) originOptions.outWidth / (float)maxImageSize) + 1, ((float) originOptions.outHeight / (float)maxImageSize)+1);
            resizeScale = iResizeRatio;
            iSamplingSize = (int) iResizeRatio;
            if (iResizeRatio < 1){
                iSamplingSize = 1;
                resizeScale = 1;
            } else if (iResizeRatio >= 2){
                iSamplingSize = iSamplingSize - 1;
            }
        }

        //2.計算したサイズで、画像を読み込む
        originOptions.inJustDecodeBounds = false;
        originOptions.inSampleSize = iSamplingSize;

        //Bitmapのロード
        InputStream in = null;
        // The bounds pass used up its stream, so a fresh stream is opened for the real decode, and
        // finally closes it even when decoding throws.
        try {
            in = cr.openInputStream(returnUri);
            rtnBitmap = BitmapFactory.decodeStream(in, null, originOptions);
        }catch(Exception e){
            //読み込みに失敗した場合はnullのまま
        } finally {
            try {
                if (in != null) { in.close(); }
            } catch (Exception e) {
            }
        }
        //読み込めなかった場合は何もしない
        if (rtnBitmap == null){
            // A decode failure returns null before the scale or rotate step can run.
            return rtnBitmap;
        }

        //サンプリングされた画像をリサイズ、回転する
        if (resizeScale > 1) {
            //リサイズ回転が必要な場合、ここのみ処理の実行
            rtnBitmap = changeBitmapScale(rtnBitmap, maxImageSize, rotate);
        } else {
            if (rotate != 0) {
                //回転のみ行う処理
                rtnBitmap = changeBitmapRotate(rtnBitmap, rotate);
            }
        }

        return rtnBitmap;
    }

}
