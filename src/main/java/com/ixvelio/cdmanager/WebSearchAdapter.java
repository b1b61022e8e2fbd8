/*
 * Backs the web search result list. Callers add results with addElement, and getView formats each
 * WebElement's field map into a numbered row: title, artist and label, a detail block of price,
 * sale date, size label and caption, a registered marker and the import mode. Each bind starts a
 * WebSearchImageAsyncLoader for the row's thumbnail, with the image URL stored as the ImageView's
 * tag, so a recycled row ignores results meant for its previous item. loadBookElement and
 * createBookElement read a single stored book from the local database into an Element, and
 * setColorName sets an optional text colour scheme applied as rows are drawn.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Web検索結果の表示用のカスタムのアダプタークラス
 *
 */
public class WebSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Results in the order added; position+1 is shown as the row number.
	 */
	private ArrayList<WebElement> items;

	private Context context;
	public DbHelper helper;

	/**
	 * Size labels from resources, indexed by the integer in each result's "size" field.
	 */
	TypedArray sizeArray;

	public WebSearchAdapter(
			Context context,
			DbHelper helperArg,
			LayoutInflater inflaterArg)
	{
		this.context = context;
		helper = helperArg;
		inflater = inflaterArg;

		items = new ArrayList<WebElement>();

		sizeArray = context.getResources().obtainTypedArray(R.array.size_items);

		cColor = new clsColor();
	}

	@Override
	public int getCount() 
	{
		return items.size(); 
	}
	
	@Override
	public Object getItem(int position) 
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/** 各データの表示 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		//受け取ったデータを元にLayoutにデータを設定する
		WebElement l_Element = (WebElement) getItem(position);
		ViewHolder holder;
		View view = convertView; //コンバートビューを再利用する

		// A new row is inflated only when there is no convertView, and the holder is attached as
		// its tag for reuse.
		if (view == null) {
			holder = new ViewHolder();
			// apply layout
			view = inflater.inflate(R.layout.view_item_web_search, null, false);
			// set view holder for optimization

			holder.waitbar = (ProgressBar) view.findViewById(R.id.WaitBar);
			holder.img = (ImageView) view.findViewById(R.id.ImageThumb);
			holder.title = (TextView) view.findViewById(R.id.bookName);
			holder.etcInfo = (TextView) view.findViewById(R.id.etcInfo);
			holder.etcExp = (TextView) view.findViewById(R.id.etcExp);

			holder.sort_number = (TextView) view.findViewById(R.id.sort_number);
			holder.status = (ImageView) view.findViewById(R.id.status);
			holder.inmode = (TextView) view.findViewById(R.id.inmode);
			holder.btn_shop = (ImageButton) view.findViewById(R.id.btn_shop);

			// also store that view holder with that view for avoiding repeated lookup
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Row numbers are 1-based, e.g. position 0 shows "1".
		int pos = position + 1;
		String posStr = String.valueOf(pos);
		holder.sort_number.setText(posStr);

		LinkedHashMap<String, Object> data = l_Element.getData();
		// The "title" entry must be present, because toString is called on it directly.
		holder.title.setText(data.get("title").toString());

		StringBuilder sb = new StringBuilder();
		// Artist and label are joined by a full-width space; a missing entry is appended by
		// StringBuilder as "null".
		sb.append(data.get("artist")).append("　").append(data.get("label"));
		holder.etcInfo.setText(sb.toString());

		//詳細情報の作成
		sb.setLength(0);    // StringBuilder初期化
		// price arrives as a string. An empty string skips the price; otherwise it is parsed and
		// grouped, e.g. "2500" becomes "2,500" in an English locale.
		String pricest = (String)data.get("price");
		if (pricest.length() > 0) {
			NumberFormat numformat = NumberFormat.getNumberInstance();
			int priceint = Integer.parseInt(pricest);
			String pri2 = numformat.format(priceint);
			sb.append(view.getResources().getString(R.string.txt_websearch_price)).append(pri2);
		}
		sb.append("　").append((String)data.get("sales_date"));

		String sizeStr;
		String size = (String) data.get("size");
		// size must be a numeric string that indexes sizeArray, e.g. "0" picks the first label,
		// and an empty label adds nothing.
		int sizeInt = Integer.parseInt(size);
		sizeStr = sizeArray.getString(sizeInt);
		if (sizeStr.length() > 0) {
			sb.append("　").append(sizeStr);
		}
		// The caption goes on its own line below the price, date and size.
		sb.append("\n").append(data.get("itemCaption"));
		holder.etcExp.setText(sb.toString());

		//登録済みステータスを表示する
		Boolean isRegd = l_Element.getIsRegisterd();
		// Shows the registered marker only for items flagged as registered.
		if (isRegd){
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
		holder.inmode.setText(l_Element.getInmode());


		// Each bind resets the row to its loading state with the placeholder image, since a
		// recycled row may still show another item's thumbnail.
		holder.waitbar.setVisibility(View.VISIBLE);
		holder.img.setVisibility(View.GONE);
		holder.img.setImageDrawable(context.getResources().getDrawable(R.mipmap.noimage));
		try {
			String image_url = (String) data.get("img_url");    //画像表示先のURLを取得

			// The URL must be set as the tag before the loader is built, because the loader copies
			// the tag at construction and compares it when done; a null URL makes that copy throw,
			// which ends in the catch below.
			holder.img.setTag(image_url);

			WebSearchImageAsyncLoader loader = new WebSearchImageAsyncLoader(this, holder.img, holder.waitbar);
			loader.execute(image_url);

		} catch (Exception e){
			// If the loader cannot start, the spinner is replaced by the placeholder image.
			holder.waitbar.setVisibility(View.GONE);
			holder.img.setVisibility(View.VISIBLE);
		}

		//ボタンはタグを持たせる
		holder.btn_shop.setTag(l_Element);

		if (colorData != null) {
			changeColor(view);
		}
		holder.waitbar.setTag(l_Element);
		return view;
	}

	//////////////////////////
    // Holderクラス定義
    /////////////////////////
    static class ViewHolder {
        TextView sort_number;
        ProgressBar waitbar;
        ImageView img;
        TextView title;
        TextView etcInfo;
        TextView etcExp;
        ImageView status; //登録済みアイテム、登録済みのもの
        TextView inmode;
        ImageButton btn_shop;
        String url;
    }

	//////////////////////////
	//   Color監視関係
	//////////////////////////
	private String colorName;
	/**
	 * Null until setColorName is called; while null, rows keep the layout's colours.
	 */
	private clsColorData colorData = null;
	private clsColor cColor;
	/**
	 * Looks up the named scheme and redraws the list.
	 */
	public void setColorName(String cName){
		colorName = cName;
		if (cColor != null) {
			colorData = cColor.getColorData(colorName);
		}
		notifyDataSetChanged();
	}

	//行ビューの文字色を変更する
	public void changeColor(View view){

		// Only the four listed text views get the scheme's text colour; inmode and the images keep
		// their layout styling.
		Resources res = view.getResources();

		int colText = res.getColor(colorData.list_text);
		int[] list_tview = {
				R.id.bookName,
				R.id.sort_number,
				R.id.etcInfo,
				R.id.etcExp,
		};
		for (int cid : list_tview) {
			TextView tv = view.findViewById(cid);
			tv.setTextColor(colText);
		}
	}


	/**
	 * アダプタの持つデータを消去する
	 */
	public void ClearData() {
		// Does not notify the list, so the rows on screen change only after a later
		// notifyDataSetChanged.
		items.clear();
	}


	//////////////////////////////////////////
	//  データの読み込み
	//////////////////////////////////////////
	/**
	 * 指定されたIDの書籍データを読み込んで返す
	 *
	 * @param dataBase 使用するデータベース
	 * @param bookId   書籍のID
	 */
	public Element loadBookElement(SQLiteDatabase dataBase, Long bookId) {
		// Returns null when no row has the id or the query fails, since errors are swallowed; the
		// database belongs to the caller and is not closed here.
		Element dat = null;
		// The id is written into the SQL text, so a null bookId gives "_id=null", which matches no
		// row.
		String execSql = helper.tblBook.getSelectSQL() + " WHERE _id=" + bookId +
				" ORDER BY title";
		LinkedHashMap<String, Integer> colMap = helper.tblBook.getColumns();

		try {
			Cursor cursor = dataBase.rawQuery(execSql, null);
			// If several rows matched, the last one read is returned.
			while (cursor.moveToNext()) {
				dat = createBookElement(cursor, colMap);
			}
			cursor.close();

		} catch (Exception e) {
			//エラー表示させない
		}
		return dat;
	}

	private Element createBookElement(Cursor cursor, LinkedHashMap<String, Integer> colMap) {
		// Reads the current cursor row into a TYPE_BOOK Element; a null or empty image blob leaves
		// the bitmap null.
		long id = cursor.getLong(colMap.get("_id"));
		long parentId = cursor.getLong(colMap.get("parent_id"));
		String title = cursor.getString(colMap.get("title"));
		String c_dtm = cursor.getString(colMap.get("c_dtm"));
		byte[] blob = cursor.getBlob(colMap.get("img"));
		Bitmap bmp = null;
		if (blob != null) {
			if (blob.length != 0) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length, option);
			}
		}

		Element.BookData book = new Element.BookData();
		book.img = bmp;
		book.title_kana = cursor.getString(colMap.get("title_kana"));
		book.genre_pname = cursor.getString(colMap.get("genre_pname"));
		book.genre_cname = cursor.getString(colMap.get("genre_cname"));
		book.jan = cursor.getString(colMap.get("jan"));
		book.artist = cursor.getString(colMap.get("artist"));
		book.artist_kana = cursor.getString(colMap.get("artist_kana"));
		book.label = cursor.getString(colMap.get("label"));
		book.size = cursor.getInt(colMap.get("size"));
		book.maker_code = cursor.getString(colMap.get("maker_code"));
		book.sales_date = cursor.getString(colMap.get("sales_date"));
		book.price = cursor.getInt(colMap.get("price"));
		book.url = cursor.getString(colMap.get("aff_url"));
		book.inmode = cursor.getString(colMap.get("inmode"));

		Element dat = new Element(Element.TYPE_BOOK, id, parentId, title, 0, c_dtm, 0, book);
		return dat;
	}

    public void addElement(LinkedHashMap<String, Object> elementt, Boolean registered, String inmode){
        WebElement el = new WebElement(elementt, registered, inmode);
        // Appends without notifying the list; the rows on screen change only after a later
        // notification.
        items.add(el);
    }

    //処理なし
    public void changeIsRegisterd(int pos, Boolean regValue){
	}

	////////////////////////////////////////////////////////
	//  画像取得用のクラス
	class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The ImageView to fill, its progress bar, and the URL tag the view held when the task was
		 * made.
		 */
		private ImageView img;
		private ProgressBar waitbar;
		private String tag;

		public ImageGetTask(ImageView imgv, ProgressBar wait){
			img = imgv;
			waitbar = wait;
			// The tag is read here, so the ImageView must already carry its URL tag.
			tag = img.getTag().toString();

		}

		////////////////////////////////////////////////////////
		//  AsyncTask用のオーバーライドしたロジック メソッド群
		////////////////////////////////////////////////////////
		// 待ち時間のかかる処理を実装します
		@Override
		protected Bitmap doInBackground(String... values) {
			//ここではUI処理を行ってはいけない

			Bitmap result = null;

			//ここはロックして一つずつ処理する
			synchronized (context) {
				// Runs under a lock on the adapter's context, so tasks sharing that context work
				// one at a time. The cache is consulted first and a fresh download is cached for
				// later binds, while URL or I/O failures leave the result null.
				try {
					//まずはImageCacheから画像を取得してみる
					Bitmap bmp = ImageCache.getImage(values[0]);

					//まだロードされていなかった場合
					if (bmp == null){
						URL img_url = new URL(values[0]);

						//取得した画像はキャッシュにセット
						result = BitmapFactory.decodeStream(img_url.openStream());
						ImageCache.setImage(values[0], result);
					} else {
						result = bmp;   //すでに取得済みの場合
					}
				} catch (MalformedURLException e) {
					//取得失敗時はnullを返す
				} catch (IOException e) {
					//取得失敗時はnullを返す
				}
			}
			return result;
		}

		// doInBackground のあとに呼び出されるメソッド
		//特徴的なのが doInBackground 内で関数の戻り値を返しているのに
		//そのメソッドの引数としてすぐ後の onPostExecute に渡されることです。
		//onPostExecuteの引数がdoInBackgroundからの戻り値であることが暗黙的に保 証されています。
		@Override
		protected void onPostExecute(Bitmap result) {

			//ここから下の処理はUIの処置を行う
			if (tag.equals(img.getTag())) {
				//アイテムにセットするImageViewとこのスレッドで受け持っているImageViewが
				//同じかどうかのタグのチェックだけは行う
				if (result != null) {
                    //画像が取得できた場合は、画像を表示
					img.setImageBitmap(result);
				} else {
                    //Web取得失敗の場合はNoImage
					img.setImageDrawable(context.getResources().getDrawable(R.drawable.book_search_x));
				}
				//プログレスバーは非表示にする
				waitbar.setVisibility(View.GONE);
				//画像データは表示
				img.setVisibility(View.VISIBLE);
			}
		}
	}
}
