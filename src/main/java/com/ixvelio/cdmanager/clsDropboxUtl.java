/*
 * Holds the app's Dropbox session: a credential kept in private SharedPreferences, a DbxClientV2
 * built from it, and blocking helpers that list, create and delete remote paths, plus checks of
 * local network state. The constructor rebuilds the client from a saved credential. login clears
 * that credential and starts the PKCE OAuth flow, and resumeCredential, called when the flow
 * returns, stores the new credential and builds the client. After each of these, setUserName
 * reports the account's email and display name to an optional listener, or two empty strings when
 * no client exists. The remote helpers use dbxClient directly and do network I/O on the calling
 * thread.
 */
package com.ixvelio.cdmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.util.ArrayList;
import java.util.Objects;

public class clsDropboxUtl {
    public interface OnUserNameChangeListener{

        void onUserNameChange(String sEmail, String sDisplayName);

    }

    /**
     * Optional; with null no name change is reported. The constructor calls setUserName before any
     * listener can be attached, so with no token that first report is lost. With a token, the
     * asynchronous callback reads this field only when the account arrives.
     */
    private OnUserNameChangeListener mOnUserNameChangeListener = null;

    clsDropboxUtl(Context context) {
        this.context = context;

        // The preference file name comes from a string resource, so every instance reads and
        // writes the same file.
        sharedPrefName = context.getResources().getString(R.string.name_dropbox_pref);
        prefs = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

        // 保存済みの認証情報があればクライアントを生成
        DbxCredential credential = loadCredential();
        if (credential != null) {
            setupDropboxClient(credential);
        }
        setUserName();
    }

    public void setOnUserNameChangeListener(OnUserNameChangeListener listener){
        this.mOnUserNameChangeListener = listener;
    }

    public void removeOnUserNameChangeListener(){
        this.mOnUserNameChangeListener = null;
    }

    // ログイン
    public void login() {

        // 一旦ログアウト(アカウント切り替えのため)
        logout();

        DbxCredential credential = loadCredential();
        if (credential == null){
            // This opens the Dropbox authorization page; the credential only becomes available
            // later through Auth.getDbxCredential in resumeCredential.
            Auth.startOAuth2PKCE(context, context.getResources().getString(R.string.dropbox_appkey), createConfig());
        }else{
            setupDropboxClient(credential);
        }

        // When the OAuth branch is taken the client is still null here, so the listener is told
        // empty strings until resumeCredential succeeds.
        setUserName();

    }

    // ログアウト
    private void logout() {

        clearCredential(context);
        dbxClient = null;

    }

    // Dropboxクライアント生成
    private void setupDropboxClient(DbxCredential credential) {

        // Replaces any previous client; earlier references to the old client stay usable by their
        // holders.
        dbxClient = new DbxClientV2(createConfig(),  credential);

    }

    // Dropboxクライアントインスタンス生成のコンフィグレーション
    private DbxRequestConfig createConfig() {

        // 'Example-Android-VersionOne/1.0'といった文字列を渡す。
        // Dropboxのサーバーが他のアプリから区別するためのもので、
        // 人間が識別するためのものではない (自由に設定可)
        String userAgent = "dropbox/" + "manager-series";
        DbxRequestConfig config = DbxRequestConfig.newBuilder(userAgent).build();
        return config;

    }

    // トークンの存在有無の問い合わせ
    public boolean tokenExists() {

        // Only tests that a client object exists; it does not check whether the token has expired
        // or been revoked.
        return (dbxClient != null);

    }

    // (再)認証した場合に呼ばれます。このメソッドはアプリのライフサイクルを考慮して書く必要があります。
    public void resumeCredential() {

        // 認証された場合resultにtokenが返る
        DbxCredential credential = Auth.getDbxCredential();
        // Without a completed authorization there is no credential, and nothing changes, so this
        // can be called on every resume.
        if (credential != null) {
            // アプリ固有のSharedPreferenceに保存
            // 保存したtokenはloadCredential()で利用できる
            saveCredential(context, credential);
            // アクセスの準備
            setupDropboxClient(credential);

            setUserName();

        }

    }

    /**
     * 保存されたクレデンシャルを呼び出す。
     * @return     保存されたクレデンシャル(存在しない場合はnull)
     */
    private DbxCredential loadCredential() {
        // A credential is rebuilt only when the access token, refresh token and app key are all
        // present. A missing expiry defaults to 0.
        String accessToken = prefs.getString(PREF_TOKEN_NAME, null);
        String refreshToken = prefs.getString(PREF_REFRESH_TOKEN, null);
        long expiredAt = prefs.getLong(PREF_EXPIRES_AT, 0);
        String appKey = prefs.getString(PREF_APP_KEY, null);
        DbxCredential credential = null;
        if (accessToken == null || refreshToken == null || appKey == null) {
            Log.d("AccessToken Status", "No token found");
        } else {
            credential = new DbxCredential(accessToken, expiredAt, refreshToken, appKey);
        }
        return credential;
    }

    // Dropboxの認証情報を保存
    private void saveCredential(Context context, DbxCredential credential)
    {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a following loadCredential already sees these values.
        prefs.edit()
                .putString(PREF_TOKEN_NAME, credential.getAccessToken())
                .putString(PREF_REFRESH_TOKEN, credential.getRefreshToken())
                .putLong(PREF_EXPIRES_AT, credential.getExpiresAt())
                .putString(PREF_APP_KEY, credential.getAppKey())
                .apply();
    }

    // Dropboxの認証情報をクリア(ログアウトに該当)
    private void clearCredential(Context context)
    {
        // Putting null for a String key removes it from SharedPreferences, so loadCredential sees
        // the token missing afterwards and returns null.
        prefs.edit()
                .putString(PREF_TOKEN_NAME, null)
                .putString(PREF_REFRESH_TOKEN, null)
                .putLong(PREF_EXPIRES_AT, 0)
                .putString(PREF_APP_KEY, null)
                .apply();
    }

    // クラスメンバー
    private String sharedPrefName;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Keys inside the preference file named by sharedPrefName; only the access-token key is
     * visible outside this class.
     */
    public static final String PREF_TOKEN_NAME = "access-token";
    private static final String PREF_REFRESH_TOKEN = "refresh-token";
    private static final String PREF_EXPIRES_AT = "expires-at";
    private static final String PREF_APP_KEY = "app-key";
    /**
     * Public and null while logged out; every remote helper below dereferences it without
     * checking.
     */
    public DbxClientV2 dbxClient;
    /**
     * A single list is reused across getList calls: each call clears and refills it, so a list
     * returned earlier is emptied or changed by the next call. After a failure it is null, and a
     * fresh list is made next time.
     */
    private ArrayList<DropboxEntry> flist;

    // Dropboxデータパラメータ
    public static class DropboxEntry{
        String name = "";
        /**
         * Set only for files; folders keep size 0.
         */
        long size = 0;
        Integer filetype = 0;
        // 0 -> ファイル
        // 1  -> フォルダ
    }

    private void setUserName(){
        if (!tokenExists()) {
            if (mOnUserNameChangeListener != null){
                mOnUserNameChangeListener.onUserNameChange("", "");
            }
        } else {

            // A new task and executor are made per call, and the task is shut down right after
            // submitting, so its thread ends once the fetch completes.
            clsDropboxUserAccountTask task =
                    new clsDropboxUserAccountTask(dbxClient, new clsDropboxUserAccountTask.TaskDelegate() {
                        @Override
                        public void onAccountReceived(FullAccount account) {
                            // Print result
                            Log.d("User data", account.getEmail());
                            Log.d("User data", account.getName().getDisplayName());
                            Log.d("User data", account.getAccountType().name());

                            // The listener may have been set or removed after the fetch started;
                            // this reads whatever is attached when the account arrives.
                            if (mOnUserNameChangeListener != null) {
                                mOnUserNameChangeListener.onUserNameChange(account.getEmail(), account.getName().getDisplayName());
                            }

                        }

                        @Override
                        public void onError(Exception error) {

                            // Failures are only logged. The listener is not told, so it keeps
                            // showing whatever name it last received.
                            Log.d("User data", "Error receiving account details.");

                        }
                    });
            // Each call makes a new task; its executor is shut down once the fetch is submitted.
            task.execute();
            task.shutdown();

        }

    }

    // Dropboxサーバーのリスト取得
    public ArrayList<DropboxEntry> getList(String path){

        // リストオブジェクトクリア
        if (flist == null){
            flist = new ArrayList<DropboxEntry>();
        }else {
            flist.clear();
        }

        ListFolderResult result = null;
        try {
            // listFolder is a blocking HTTP request, so getList has to be called off the main
            // thread.
            result = dbxClient.files().listFolder(path);
            // An empty folder skips the loop and returns the cleared, empty list.
            if ( result.getEntries().size() > 0){
                // Results come in pages: each page's entries are appended, then the cursor fetches
                // the next page until getHasMore is false. With three pages, for example, there
                // are two listFolderContinue calls.
                while (true) {
                    for (Metadata metadata : result.getEntries()) {

                        DropboxEntry entry = new DropboxEntry();
                        entry.name = metadata.getName();
                        // Only folders are told apart; every other entry is handled as a file with
                        // a byte size.
                        if (metadata instanceof FolderMetadata) {

                            // フォルダの場合
                            FolderMetadata folder = (FolderMetadata) metadata;

                            entry.filetype = 1;

                        } else {
                            //その他ファイルなど
                            FileMetadata file = (FileMetadata) metadata;

                            entry.filetype = 0;
                            entry.size = file.getSize();

                        }

                        // 定義構造にパラメータをセットしてコレクションに追加
                        flist.add(entry);
                    }

                    if (!result.getHasMore()) {
                        break;
                    }
                    result = dbxClient.files().listFolderContinue(result.getCursor());
                }
            }

        } catch (NetworkIOException nioException) {
            // ネットワークエラーが発生するとnullを返す
            flist = null;

        } catch (DbxException dbxException) {

            // 存在しないパスや認証切れなども null を返す (途中までのリストを返さない)
            flist = null;

        }

        // The result is the live flist field: filled on success, or null after any Dropbox error.
        // A partly read list is never returned.
        return flist;
    }

    /**
     * Returns true when the folder was created or the path is the root, and false on any
     * exception. The call blocks on the network.
     */
    public Boolean createFolder(String path){

        Boolean rtnStatus = true;

        // In the Dropbox API both "" and "/" denote the root, which always exists, so no request
        // is sent and the result is success.
        if (Objects.equals(path, "") || Objects.equals(path, "/")){
            // 処理せず正常終了にする
            rtnStatus = true;
        }else {
            FolderMetadata result;

            try {
                result = dbxClient.files().createFolder(path);
                if (result != null) {
                    // 正常終了
                    rtnStatus = true;
                }else {
                    // 異常終了
                    rtnStatus = false;
                }
            } catch (CreateFolderErrorException cfeException) {
                cfeException.printStackTrace();
                // フォルダが存在するなど作成に失敗した
                rtnStatus = false;
            } catch (NetworkIOException nioException) {
                nioException.printStackTrace();
                // フォルダが存在するなど作成に失敗した
                rtnStatus = false;
            } catch (DbxException dbxException) {
                dbxException.printStackTrace();
                // フォルダが存在するなど作成に失敗した
                rtnStatus = false;
            } catch (Exception e) {
                e.printStackTrace();
                // フォルダが存在するなど作成に失敗した
                rtnStatus = false;
            }
        }

        return rtnStatus;
    }

    /**
     * Returns true only when the server returns metadata for the deleted entry. The call blocks on
     * the network.
     */
    public Boolean deleteFile(String path){

        Boolean rtnStatus = false;

        // The same root guard means the root itself is never sent for deletion, yet the call still
        // reports true.
        if (Objects.equals(path, "") || Objects.equals(path, "/")){
            // 処理せず正常終了にする
            rtnStatus = true;
        }else {
            Metadata metadata;
            try {
                metadata = dbxClient.files().delete(path);
                if (metadata != null) {
                    rtnStatus = true;
                }

            } catch (NetworkIOException nioException) {
                nioException.printStackTrace();
                // ファイルが存在しないなど失敗した
                rtnStatus = false;
            } catch (DbxException dbxException) {
                dbxException.printStackTrace();
                // ファイルが存在しないなど失敗した
                rtnStatus = false;
            } catch (Exception e) {
                e.printStackTrace();
                // ファイルが存在しないなど失敗した
                rtnStatus = false;
            }
        }


        return rtnStatus;
    }

    //インターネットの接続状態を確認
    public String isInternetConnectEnabled(){
        // Returns the active network's type name, such as "WIFI" or "MOBILE", or an empty string
        // when offline, so callers test for emptiness rather than a boolean.
        String rtnStatus = "";

        // Uses the application context, so the system service is not tied to the activity that
        // created this object.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no default network exists, for example in airplane
        // mode.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        //NULLの場合は接続なし
        if (networkInfo == null){
            rtnStatus = "";
            return rtnStatus;
        }

        //利用不可の場合は接続なし
        if(!networkInfo.isAvailable()) {
            rtnStatus = "";
            return rtnStatus;
        }

        //状態から判定
        if(!networkInfo.isConnectedOrConnecting()) {
            rtnStatus = "";
            return rtnStatus;
        }

        //接続中のネットワークタイプ名を返す
        rtnStatus = networkInfo.getTypeName();
        return rtnStatus;

    }

    //Wifiの接続状態確認
    public Boolean isWifiEnabeled(){
        // Reports whether the Wi-Fi radio is switched on, not whether it is connected to a
        // network.
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

}
