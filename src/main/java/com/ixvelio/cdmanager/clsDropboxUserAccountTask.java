/*
 * Fetches the signed-in Dropbox account on a private single-thread executor and reports the result
 * to a TaskDelegate. The account goes to onAccountReceived and a failure to onError. Neither
 * callback is posted to the main thread, so a delegate that touches views must switch threads
 * itself.
 */
package com.ixvelio.cdmanager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ネットワーク上のアカウント情報の取得を、バックグラウンドで非同期で実行
 */
public class clsDropboxUserAccountTask {
    /*
    各ネットワークオペレーションの実行による結果のコールバック
    */
    public interface TaskDelegate {
        //成功
        void onAccountReceived(FullAccount account);

        //失敗
        void onError(Exception error);
    }

    private final DbxClientV2 dbxClient;
    private final TaskDelegate delegate;
    /**
     * Each instance owns one worker thread, and shutdown stops it from taking new work.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    // コンストラクタ
    public clsDropboxUserAccountTask(DbxClientV2 dbxClient, TaskDelegate delegate) {
        this.dbxClient = dbxClient;
        this.delegate = delegate;
    }

    public void execute() {
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return dbxClient.users().getCurrentAccount();
                      } catch (DbxException exception) {
                        exception.printStackTrace();
                        // The lambda cannot throw a checked DbxException, so it is wrapped. The
                        // exceptionally stage then receives a CompletionException, and its
                        // getCause() is this RuntimeException, whose own cause is the
                        // DbxException.
                        throw new RuntimeException(exception);
                      }
                }, executorService)
                .thenAccept(
                        account -> {
                            delegate.onAccountReceived(account);
                        }
                )
                .exceptionally(
                        exception -> {
                            delegate.onError((Exception) exception.getCause());
                            return null;
                        }
                );
    }

    // バックグランドのスレッド停止
    public void shutdown(){
         // Work already submitted still runs to completion. A later execute would be rejected with
         // RejectedExecutionException, so an instance serves a single fetch.
         executorService.shutdown();
    }
}
