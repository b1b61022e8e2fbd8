/*
 * Routes taps on items of a MainFolderViewAdapter list according to the adapter's select mode. In
 * SELMODE_NORMAL, a folder element opens that folder in the adapter, and any other element goes to
 * the edit listener. In any other mode, the tap flips the element's selected flag, redraws the
 * list and reports the element to the selection listener. Both listeners are optional, and a null
 * listener means the tap produces no callback.
 */
package com.ixvelio.cdmanager;

import android.view.View;
import android.widget.AdapterView;

import java.util.EventListener;

public class MainFolderViewItemClickListener implements
        AdapterView.OnItemClickListener {
    private MainFolderViewAdapter folderViewAdapter = null;
    private BookEdit2ListenerInterface bookEditlistener = null;
    private BookSelected2ListenerInterface bookSelectedlistener = null;

    public MainFolderViewItemClickListener(MainFolderViewAdapter fva) {
        folderViewAdapter = fva;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The element comes straight from the adapter at the tapped position, so the adapter's
        // current contents decide what a position means.
        Element elmt = (Element) folderViewAdapter.getItem(position);
        if (folderViewAdapter.getSelectMode() == MainFolderViewAdapter.SELMODE_NORMAL) {
            if (elmt.getType() == Element.TYPE_FOLDER) {
                //フォルダ
                folderViewAdapter.moveDownFolder(elmt);
                // moveDownFolder changes what the adapter shows, so the list must be redrawn for
                // the folder's contents to appear.
                folderViewAdapter.notifyDataSetChanged();
            } else {
                //ソフトデータ
                if (bookEditlistener != null) {
                    bookEditlistener.editBookData(elmt);
                }
            }
        } else {
            Boolean sel = elmt.getSelected();
            // The flag is inverted, so tapping the same element twice returns it to its earlier
            // state.
            elmt.setSelected(!sel);
            //通知
            folderViewAdapter.notifyDataSetChanged();
            // The listener runs after the redraw and receives the element already holding its new
            // selected value.
            if (bookSelectedlistener != null) {
                bookSelectedlistener.selectedBookData(elmt);
            }
        }
    }

    //コンテキストメニューからの編集イベントを設定
    public interface BookEdit2ListenerInterface extends EventListener {
        void editBookData(Element elm);
    }

    public void setBookEdit2Listener(BookEdit2ListenerInterface lstnr) {
        bookEditlistener = lstnr;
    }

    public void removeBookEdit2Listener() {
        bookEditlistener = null;
    }

    //リスト選択イベントを設定
    public interface BookSelected2ListenerInterface extends EventListener {
        void selectedBookData(Element elm);
    }

    public void setBookSelected2Listener(BookSelected2ListenerInterface lstnr) {
        bookSelectedlistener = lstnr;
    }

    public void removeBookSelected2Listener() {
        bookSelectedlistener = null;
    }

}
