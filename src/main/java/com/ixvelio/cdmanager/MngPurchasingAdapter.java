/*
 * Shows purchase totals per year or per month from the book table as list rows, each with a date
 * label, a formatted total followed by the unit text in tani, and a progress bar scaled against
 * the largest total. loadData picks the year or month query, and either query rebuilds folderData
 * and maxCount and then notifies the list. The extra WHERE text and bind parameters are kept so
 * reloadData can rerun the query with another view or sum mode. Month mode uses the year from
 * setYear to label months that have no rows, so setYear should be called before loading months.
 */
package com.ixvelio.cdmanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 管理画面リストViewの「購入状況」用アダプター
 *
 */
public class MngPurchasingAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Rows shown by the list. Each load clears it and fills it again, and getView reads it by
	 * position.
	 */
	private ArrayList<ElementMng> folderData;
	public DbHelper helper;
	private Context context;
	/**
	 * Extra WHERE text and bind parameters from the last load, reused by reloadData.
	 */
	private String lastExecSql;
	private String[] lastParam;
	/**
	 * Largest pcount of the last load, used as 100% for the progress bars.
	 */
	private int maxCount = 0;
	private String tani = "";
	private int targetYear;
	
	public MngPurchasingAdapter(Context context, DbHelper helper,
			LayoutInflater inflater) {
		this.context = context;
		this.helper = helper;
		this.inflater = inflater;
		this.folderData = new ArrayList<ElementMng>();
	}

	public ArrayList<ElementMng> getFolderData() {
		return folderData;
	}

	public Activity getActivity(){
		return (Activity)context;
	}
	
	@Override
	public int getCount() {
		return folderData.size();
	}

	/**
	 * Returns 1 in place of 0, so the division in getView never divides by zero before any data is
	 * loaded.
	 */
	public int getmaxCount() {
		int i;
		if(maxCount == 0){
			i = 1;
		}else{
			i = maxCount;
		}
		return i;
	}
	
	public String getTani(){
		return tani;
	}
	
	public void setTani(String text){
		tani = text;
	}
	
	public int getYear(){
		return targetYear;
	}
	
	public void setYear(int year){
		targetYear = year;
	}
	
	@Override
	public Object getItem(int position) {
		return folderData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ElementMng elementMng = (ElementMng)getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_item_mng_purchasing, null, false);
			holder.dateInfo = (TextView)convertView.findViewById(R.id.dateInfo);
			holder.countInfo = (TextView)convertView.findViewById(R.id.countInfo);
			holder.pbar =(ProgressBar)convertView.findViewById(R.id.pbar);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.dateInfo.setText(elementMng.getDateInfo());
		// Uses the default locale's number format, so 12345 shows with grouping, e.g. "12,345"
		// where the locale groups with commas.
		String str = NumberFormat.getNumberInstance().format(elementMng.getPcount());
		holder.countInfo.setText(str + " " + tani);
		holder.pbar.setMax(100);
		// Percentage of the largest total, e.g. pcount 3 with maxCount 12 gives 3*100/12 = 25.
		// Integer division truncates, so 5 of 12 gives 41.
		int i = elementMng.getPcount() * 100 / getmaxCount();
		holder.pbar.setProgress(i);
		return convertView;
	}

	private String createDispStr(String yomi, String str) {
		if(yomi.equals("")){
			return "";
		}else{
			return yomi + str;
		}
	}
	
	static class ViewHolder {
		TextView dateInfo;
		TextView countInfo;
		ProgressBar pbar;
	}
	
	/**
	 * Returns the number of rows the query produced. A view mode that is neither year nor month
	 * returns 0 and leaves the list untouched.
	 */
	public int loadData(MngPurchasingActivity.VIEWMODE viewmode, MngPurchasingActivity.SUMMODE summode, String execSql, String[] param){
		int i = 0;
		switch(viewmode){
		case year:
			i = loadYearData(summode, execSql, param);
			break;
		case month:
			i = loadMonthData(summode, execSql, param);
			break;
		default:
			break;
		}
		return i;
	}
	
	/**
	 * Groups by the first four characters of bdate, so "2015/10/21" falls under "2015" with the
	 * label "2015年". Years come newest first. pcount is count(*) for suu or sum(price) for
	 * kingaku.
	 */
	public int loadYearData(MngPurchasingActivity.SUMMODE summode, String execSql, String[] param){
		StringBuilder sb = new StringBuilder("SELECT  ");
		sb.append("substr(bdate, 1, 4) as datestr ");
		sb.append(",substr(bdate, 1, 4) || '年' as dateinfo");
		SQLiteDatabase db;
		Cursor cursor;
		ElementMng em;
		String datestr, dateinfo;
		int pcount;
		int i = 0;
		
		lastExecSql = execSql;
		lastParam = param;
		// The list is emptied before the database is opened, so if opening fails the method
		// returns 0 with an empty list and no change notice.
		folderData.clear();

		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return i;
		}

		switch(summode){
		case suu:
			sb.append(" ,count(*) as pcount");
			break;
		case kingaku:
			sb.append(" ,sum(price) as pcount");
			break;
		default:
			break;
		}
		sb.append(" FROM " + helper.tblBook.TableName());
		// execSql is pasted right after bdate<>'' with no separator, so it must be empty or begin
		// with a connective such as " AND ...". Its placeholders are bound from param.
		sb.append(" WHERE bdate<>''" + execSql);
		sb.append(" GROUP BY substr(bdate, 1, 4) ORDER BY substr(bdate, 1, 4) DESC");
		
		// Starting at 1 keeps the divisor positive even when every total is 0 or no rows come
		// back.
		maxCount = 1;
		try {
			cursor = db.rawQuery(sb.toString(), param);
			while (cursor.moveToNext()) {
				datestr = cursor.getString(0);
				dateinfo = cursor.getString(1);
				pcount = cursor.getInt(2);
				if(maxCount < pcount){
					maxCount = pcount;
				}
				i++;
				em = new ElementMng(datestr, dateinfo, pcount);
				folderData.add(em);
			}
			cursor.close();
			notifyDataSetChanged();
		} catch (Exception e) {
			// Any query or cursor error is shown to the user as a toast, and the database is still
			// closed by the finally block.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}finally {
			db.close();
		}

		return i;
	}

	/**
	 * Groups by the first seven characters of bdate, e.g. "2015/03", and reads the month number
	 * from characters 6–7. Months with no rows are added with a total of 0, so the list always has
	 * 12 entries once the query succeeds.
	 */
	public int loadMonthData(MngPurchasingActivity.SUMMODE summode, String execSql, String[] param){
		StringBuilder sb = new StringBuilder("SELECT  ");
		sb.append("substr(bdate, 1, 7) as datestr ");
		sb.append(",substr(bdate, 1, 4) || '年' || substr(bdate, 6, 2) || '月' as dateinfo");
		sb.append(",substr(bdate, 6, 2) as month");
		SQLiteDatabase db;
		Cursor cursor = null;
		// One slot per month, index 0 for January through 11 for December.
		ElementMng[] emArray = new ElementMng[12];
		ElementMng em;
		String datestr, dateinfo;
		int month;
		int pcount;
		String nendo;
		String key;
		
		int i = 0;
		
		lastExecSql = execSql;
		lastParam = param;
		folderData.clear();

		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return i;
		}

		switch(summode){
		case suu:
			sb.append(" ,count(*) as pcount");
			break;
		case kingaku:
			sb.append(" ,sum(price) as pcount");
			break;
		default:
			break;
		}
		sb.append(" FROM " + helper.tblBook.TableName());
		sb.append(" WHERE bdate<>''" + execSql);
		sb.append(" GROUP BY substr(bdate, 1, 7) ORDER BY substr(bdate, 1, 7) DESC");
		
		maxCount = 1;
		try {
			cursor = db.rawQuery(sb.toString(), param);
			while (cursor.moveToNext()) {
				datestr = cursor.getString(0);
				dateinfo = cursor.getString(1);
				month = Integer.parseInt(cursor.getString(2));
				pcount = cursor.getInt(3);
				if(maxCount < pcount){
					maxCount = pcount;
				}
				i++;
				// Month "03" goes to index 2. Slots left null are filled in after the cursor is
				// read.
				emArray[month - 1] = new ElementMng(datestr, dateinfo, pcount);
			}
			
			// データのない月を件数0で補って12か月分並べる
			nendo = String.format(Locale.JAPAN, "%04d", getYear());
			// Walks from December down to January, the same newest-first order as the year view.
			for(int j = 11; j >= 0; j--){
				em = emArray[j];
				if(em == null){
					// A missing month j=2 with year 2015 becomes "2015/03" and "2015年03月" with a
					// count of 0.
					key = String.format(Locale.JAPAN, "%02d", j + 1);
					datestr = nendo + "/" + key;
					dateinfo = nendo + "年" + key + "月";
					em = new ElementMng(datestr, dateinfo, 0);
				}
				folderData.add(em);
			}
			notifyDataSetChanged();

		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		}finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		
		// This is the number of query rows, not the 12 entries added to the list.
		return i;
	}
	
	/**
	 * Reruns the last query with the stored WHERE text and parameters, so only the view and sum
	 * modes change.
	 */
	public int reloadData(MngPurchasingActivity.VIEWMODE viewmode, MngPurchasingActivity.SUMMODE summode){
		int i = 0;
		i = loadData(viewmode, summode, lastExecSql, lastParam);
		notifyDataSetChanged();
		return i;
	}
}
