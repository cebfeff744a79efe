/*
 * Remembers and reopens a "last read" internal link for each component instance, using a table
 * whose name comes from the instance id. onCreate reads the newest row, URL-decodes its link,
 * hands it to CustomWebClient and finishes; with no row it finishes straight away.
 * executeInComponent starts a background task for the "lastread" method. That task URL-encodes the
 * link from the bundle, may append a selector, and then adds a row or overwrites the newest one.
 * Both paths call initDB, which rebuilds the static table name from whatever instanceId holds at
 * that moment.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA09 extends Activity {

	/**
	 * Compared case-insensitively against the "method" and "type" extras in doInBackground.
	 */
	public static final String METHOD_LAST_READ = "lastread";
	public static final String TYPE_LAST_READ_ADD="add";
	public static final String TYPE_LAST_READ_OVERRIDE="override";

	private ComponentData componentData;
	private Context mContext;

	private DBProcessor dbProcessor;
	private String instanceId;
	
	/**
	 * Static and recomputed by every initDB call from the current instanceId.
	 */
	private static String MA09_TABLE_NAME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null){
			finish();
			return;
		}

		if (PapyrusConst.CURRENT_COMPONENT_DATA == null)
			return;

		mContext = this;
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		this.instanceId = componentData.getInstanceID();
		dbProcessor=initDB(mContext);

		// The newest link is the row with the highest Id.
		Cursor cursor=dbProcessor.executeQuery("select * from '"+MA09_TABLE_NAME+"' ORDER BY Id DESC LIMIT 1");
		if(cursor!=null&&cursor.moveToFirst()){
			String url=cursor.getString(cursor.getColumnIndex("PapertrellInternalLink"));

			try {
				// Reverses the URLEncoder step in doInBackground, for example turning "%3A" back
				// into ":".
				String decodedUrl= URLDecoder.decode(url, "utf-8");
				CustomWebClient.getInstance().processUrl(mContext,decodedUrl, null, null);
				// The activity finishes only after a successful decode; an
				// UnsupportedEncodingException leaves it open.
				finish();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			finish();
		}
	}

	public void executeInComponent(Context context,String instId, Bundle bundle, WebView webview) {

		// Utils.doExecuteOnExecutor decides whether the task goes to the thread pool, where
		// several tasks may run in parallel, or to the default executor.
		if(Utils.doExecuteOnExecutor()){
			new ExecuteInComponentAsync(context, instId,bundle)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
		}else{
			new ExecuteInComponentAsync(context, instId, bundle).execute();
		}
	}

	public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {
		private Context contextToExecute;
		private Bundle bundleExtras;

		public ExecuteInComponentAsync(Context contextToExecute, String instanceId,Bundle bundle) {
			this.contextToExecute = contextToExecute;
			// Writes the outer instanceId so the initDB call in doInBackground builds the table
			// name for this instance.
			MA09.this.instanceId = instanceId;
			this.bundleExtras=bundle;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result); 
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {	
			try {
					
				dbProcessor=initDB(contextToExecute);
				// Expects a map under "hashMapExtra"; when it has no "method", the method is empty
				// and nothing is written.
				HashMap<String, Object> hashmapExtras=(HashMap<String, Object>) bundleExtras.get("hashMapExtra");
				String method=hashmapExtras.containsKey("method")?hashmapExtras.get("method").toString():"";

				if(method.equalsIgnoreCase(METHOD_LAST_READ)){
					
					String type=hashmapExtras.containsKey("type")?hashmapExtras.get("type").toString():"";
					String selector=hashmapExtras.containsKey("selector")?hashmapExtras.get("selector").toString():"";
					String internalLink=bundleExtras.getString("contextKey");
					// Encoding turns ":" into "%3A" and "/" into "%2F" but leaves letters alone,
					// so a link starting with "papertrell" still starts with it after encoding.
					String encodedString=URLEncoder.encode(internalLink, "utf-8");
					
					if(encodedString.startsWith("papertrell")&&selector!=null&&!selector.isEmpty()){
						// the selector is not URL-encoded, so its quotes are escaped for the SQL literal
						encodedString=encodedString+"&selector="+selector.replace("'", "''");
					}
					
					String query=null;
					// A type other than add or override leaves query null, so nothing is written.
					if(type.equalsIgnoreCase(TYPE_LAST_READ_ADD)){
						query="INSERT INTO '"+MA09_TABLE_NAME+"'(PapertrellInternalLink) VALUES('"+encodedString+"')";
					}else if(type.equalsIgnoreCase(TYPE_LAST_READ_OVERRIDE)){
						
						/*Find Row*/
						String selectQuery="select Id from '"+MA09_TABLE_NAME+"' ORDER BY Id DESC  LIMIT 1";
						Cursor cursor=dbProcessor.executeQuery(selectQuery);
						int Id=-1;
						if(cursor!=null && cursor.moveToFirst()){
							Id=cursor.getInt(cursor.getColumnIndex("Id"));
						}
						
						// Override on an empty table falls back to inserting the first row.
						if(Id==-1){
							query="INSERT INTO '"+MA09_TABLE_NAME+"'(PapertrellInternalLink) VALUES('"+encodedString+"')";
						}else{
							query="UPDATE '"+MA09_TABLE_NAME+"' SET PapertrellInternalLink='"+encodedString+"' WHERE Id="+Id+"";
						}
						
					}
					
					if(query!=null){
						// Returns the write's result at once; the close below runs only when no
						// write was attempted or an exception was thrown.
						return dbProcessor.executeDBManagement(query);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(dbProcessor!=null){
				dbProcessor.closeDB();
				dbProcessor=null;
			}
			return null;
		}
	}
	
	
	private DBProcessor initDB(Context context){
		// A local that shadows the field; callers assign the returned processor themselves.
		DBProcessor dbProcessor = new DBProcessor(context,1);
	 	MA09_TABLE_NAME="MA09_"+(instanceId!=null?TextUtils.replaceWith(instanceId, "-", ""):"");
		
		// An INTEGER PRIMARY KEY column is SQLite's rowid, so inserts without an Id get a new key
		// normally one above the largest, which ORDER BY Id DESC relies on.
		String create="CREATE TABLE  IF NOT EXISTS '"+MA09_TABLE_NAME+"'(" +
				"'Id' INTEGER PRIMARY KEY  NOT NULL UNIQUE ," +
				"'PapertrellInternalLink' TEXT NOT NULL)";
		
		String createVersionTable=Utils.getSettingsTableQuery(); 
		dbProcessor.executeDBManagement(create);
		dbProcessor.executeDBManagement(createVersionTable);
		return dbProcessor;
	}
}
